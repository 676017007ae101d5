// Stand-in for the profiling module's event that ends a run: its status and, on success, the
// results by table, task type name, column and semantic type, each with its probability.
package com.pb.spectrum.profiling.api;

import java.io.Serializable;
import java.util.Map;

public class ProfilingTaskEvent implements Serializable {
    private final long dataAnalysisRunId;
    private final String status;
    private final String description;
    private final Map<String, Map<String, Map<String, Map<String, Float>>>> dataAnalysis;

    public ProfilingTaskEvent(long dataAnalysisRunId, String status, String description,
            Map<String, Map<String, Map<String, Map<String, Float>>>> dataAnalysis) {
        this.dataAnalysisRunId = dataAnalysisRunId;
        this.status = status;
        this.description = description;
        this.dataAnalysis = dataAnalysis;
    }

    public long getDataAnalysisRunId() {
        return dataAnalysisRunId;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, Map<String, Map<String, Map<String, Float>>>> getDataAnalysis() {
        return dataAnalysis;
    }
}
