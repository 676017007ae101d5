// Stand-in for the profiling module's task: what to profile and which analyses to run.
package com.pb.spectrum.profiling.api;

import java.util.ArrayList;
import java.util.List;

public class ProfilingTask {
    private final List<ProfilingTaskType> types = new ArrayList<>();
    private Object sourceConfig;

    public void addType(ProfilingTaskType type) {
        types.add(type);
    }

    public Object getSourceConfig() {
        return sourceConfig;
    }

    public void setSourceConfig(Object sourceConfig) {
        this.sourceConfig = sourceConfig;
    }
}
