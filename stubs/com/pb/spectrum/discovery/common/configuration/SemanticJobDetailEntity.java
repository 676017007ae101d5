// Stand-in for the common module's record of a submitted semantic analysis job.
package com.pb.spectrum.discovery.common.configuration;

import com.pb.spectrum.discovery.common.constants.Constant;

public class SemanticJobDetailEntity {
    private String jobId;
    private String connectionName;
    private Constant.SEMANTIC_ANALYSIS_INITIATOR initiator;
    private String tableEntityId;

    private SemanticJobDetailEntity() {
    }

    public SemanticJobDetailEntity(String jobId, String connectionName,
            Constant.SEMANTIC_ANALYSIS_INITIATOR initiator) {
        this.jobId = jobId;
        this.connectionName = connectionName;
        this.initiator = initiator;
    }

    public String getJobId() {
        return jobId;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public String getTableEntityId() {
        return tableEntityId;
    }

    public void setTableEntityId(String tableEntityId) {
        this.tableEntityId = tableEntityId;
    }
}
