/*
 * Package-private holder that SemanticAnalysisManager fills and queues, pairing the profiling task
 * with the index name and table entity id.
 */
package com.pb.spectrum.discovery.metadatacollector.discovermetadata.semantic;

import com.pb.spectrum.profiling.api.ProfilingTask;

class SemanticAnalysisTask {
    /**
     * The manager's queue filter casts this task's source config to ConnectionSourceConfig, so it
     * must carry that type.
     */
    private ProfilingTask profilingTask;
    private String indexName;
    private String tableEntityId;

    String getIndexName() {
        return indexName;
    }

    void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    void setTableEntityId(String tableEntityId) {
        this.tableEntityId = tableEntityId;
    }

    String getTableEntityId() {
        return tableEntityId;
    }

    ProfilingTask getProfilingTask() {
        return profilingTask;
    }

    void setProfilingTask(ProfilingTask profilingTask) {
        this.profilingTask = profilingTask;
    }
}
