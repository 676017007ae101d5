/*
 * Builds semantic analysis tasks for a data source's tables and puts them on an unbounded queue
 * that is shared with a SemanticAnalysisExecutor running on a single-thread executor service. The
 * setters must run before initialize, because initialize passes the injected collaborators and the
 * queue into the executor once and then submits it. Before each task is queued,
 * triggerSemanticAnalysis checks whether discovery has been aborted. Pending tasks for one
 * connection can be dropped from the queue, and a profiling run that has already been submitted
 * can be cancelled by its semantic job id.
 */
package com.pb.spectrum.discovery.metadatacollector.discovermetadata.semantic;

import com.pb.spectrum.api.metadata.datasourceinfo.DataSourceInfo;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryAbortException;
import com.pb.spectrum.discovery.metadatacollector.utility.EntityOperation;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StorePersistenceManager;
import com.pb.spectrum.profiling.api.ConnectionSourceConfig;
import com.pb.spectrum.profiling.api.ProfilingTask;
import com.pb.spectrum.profiling.api.ProfilingTaskSubmissionManager;
import com.pb.spectrum.profiling.api.ProfilingTaskType;
import com.pb.spectrum.profiling.api.Table;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.StringUtils;

public class SemanticAnalysisManager {

    private ProfilingTaskSubmissionManager profilingTaskSubmissionManager;
    private StorePersistenceManager storePersistenceManager;
    /**
     * The executor receives this same queue instance, so tasks offered later are visible to it;
     * being unbounded, offer does not fail for lack of capacity.
     */
    private LinkedBlockingQueue<SemanticAnalysisTask> semanticAnalysisTaskQueue = new LinkedBlockingQueue<SemanticAnalysisTask>();
    /**
     * Created with the instance, so one thread runs whatever initialize submits.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private SemanticAnalysisTaskSemaphore semanticAnalysisTaskSemaphore;
    private SemanticAnalysisExecutor analysisExecutor;
    private EntityOperation entityOperation;

    public void setEntityOperation(EntityOperation entityOperation) {
        this.entityOperation = entityOperation;
    }

    public void setProfilingTaskSubmissionManager(ProfilingTaskSubmissionManager profilingTaskSubmissionManager) {
        this.profilingTaskSubmissionManager = profilingTaskSubmissionManager;
    }

    public void setStorePersistenceManager(StorePersistenceManager storePersistenceManager) {
        this.storePersistenceManager = storePersistenceManager;
    }

    public void setSemanticAnalysisTaskSemaphore(SemanticAnalysisTaskSemaphore semanticAnalysisTaskSemaphore) {
        this.semanticAnalysisTaskSemaphore = semanticAnalysisTaskSemaphore;
    }

    /**
     * The collaborators are read at this moment, so a setter called afterwards does not reach the
     * executor that is already running.
     */
    public void initialize() {
        analysisExecutor = new SemanticAnalysisExecutor(semanticAnalysisTaskQueue, profilingTaskSubmissionManager, semanticAnalysisTaskSemaphore, storePersistenceManager, entityOperation);
        executorService.submit(analysisExecutor);
    }

    /**
     * Requires initialize to have run first; otherwise analysisExecutor is null and this throws
     * NullPointerException. The executor's thread is interrupted, so it leaves a take() that waits
     * on an empty queue.
     */
    public void terminate() {
        analysisExecutor.shutdown();
        executorService.shutdownNow();
    }

    /**
     * Wraps the data source and tables in a ConnectionSourceConfig inside a ProfilingTask typed
     * only as SemanticAnalysis, then adds the index name and table entity id the executor needs.
     */
    public void triggerSemanticAnalysis(DataSourceInfo dataSourceInfo, String indexName, List<Table> tablesList, String tableEntityId) throws DiscoveryAbortException, StoreConnectionException {
        ConnectionSourceConfig connectionSourceConfig = new ConnectionSourceConfig();
        connectionSourceConfig.setDataSourceInfo(dataSourceInfo);
        connectionSourceConfig.setTables(tablesList);

        ProfilingTask profilingTask = new ProfilingTask();
        profilingTask.addType(ProfilingTaskType.SemanticAnalysis);
        profilingTask.setSourceConfig(connectionSourceConfig);

        SemanticAnalysisTask semanticAnalysisTask = new SemanticAnalysisTask();
        semanticAnalysisTask.setProfilingTask(profilingTask);
        semanticAnalysisTask.setIndexName(indexName);
        semanticAnalysisTask.setTableEntityId(tableEntityId);


        // The abort check runs before the offer, so when it throws, nothing is queued for an
        // aborted discovery.
        entityOperation.checkIfDiscoveryAborted(indexName, dataSourceInfo.getDataSourceName());

        semanticAnalysisTaskQueue.offer(semanticAnalysisTask);
    }

    /**
     * Only tasks still waiting in the queue are removed, and a name is removed only when it
     * matches exactly; the cast holds because triggerSemanticAnalysis always sets a
     * ConnectionSourceConfig.
     */
    public void clearSemanticAnalysisTaskQueue(String connectionName) {
        semanticAnalysisTaskQueue.removeIf(semanticAnalysisTask -> 
                        ((ConnectionSourceConfig) semanticAnalysisTask.getProfilingTask().getSourceConfig()).getDataSourceInfo().getDataSourceName().equals(connectionName));
    }

    /**
     * Takes the text after the prefix as the run id, so "SemanticJobId_42" cancels run 42; an id
     * without the prefix or without digits after it makes Long.valueOf throw
     * NumberFormatException.
     */
    public void cancelSubmittedTask(String semanticJobId) {
        String profileRunId = StringUtils.substringAfter(semanticJobId, "SemanticJobId_");
        profilingTaskSubmissionManager.cancelTask(Long.valueOf(profileRunId));
    }
}
