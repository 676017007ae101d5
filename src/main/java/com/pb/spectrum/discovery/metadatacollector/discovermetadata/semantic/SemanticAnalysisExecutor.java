package com.pb.spectrum.discovery.metadatacollector.discovermetadata.semantic;

import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.discovery.common.configuration.SemanticJobDetailEntity;
import com.pb.spectrum.discovery.common.constants.Constant;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryAbortException;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryManagementException;
import com.pb.spectrum.discovery.metadatacollector.utility.EntityOperation;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StorePersistenceManager;
import com.pb.spectrum.profiling.api.ConnectionSourceConfig;
import com.pb.spectrum.profiling.api.ProfilingTaskSubmissionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Consumer loop that takes queued tasks, limits in-flight semantic jobs through the semaphore,
 * submits them, and records each job so the event listener can match its completion event.
 */
@SecuredRunnable
public class SemanticAnalysisExecutor implements Runnable {
  /**
   * Contains the list of pending tasks to be executed by the threads in this group
   */
  private LinkedBlockingQueue<SemanticAnalysisTask> semanticAnalysisTaskQueue;
  private ProfilingTaskSubmissionManager taskSubmissionManager;
  private SemanticAnalysisTaskSemaphore semanticAnalysisTaskSemaphore;
  private StorePersistenceManager storePersistenceManager;

  private Log log = LogFactory.getLog(getClass());
  private volatile boolean isRunning = true;
  private EntityOperation entityOperation;

  /**
   * Creates a SemanticAnalysisExecutor
   * 
   * @param semanticAnalysisTaskQueue -
   *          Queue from which tasks needs to be consumed.
   * @param taskSubmissionManager -
   *          Profiling task submit manager.
   * @param semanticAnalysisTaskSemaphore -
   *          Semantic task semaphore which keep track of number of task for semantic analysis in
   *          progress
   * @param storePersistenceManager -
   *          Store persistence manager
   * @param entityOperation -
   *          Entity operation
   */
  SemanticAnalysisExecutor(LinkedBlockingQueue<SemanticAnalysisTask> semanticAnalysisTaskQueue,
      ProfilingTaskSubmissionManager taskSubmissionManager,
      SemanticAnalysisTaskSemaphore semanticAnalysisTaskSemaphore,
      StorePersistenceManager storePersistenceManager, EntityOperation entityOperation) {
    this.semanticAnalysisTaskQueue = semanticAnalysisTaskQueue;
    this.taskSubmissionManager = taskSubmissionManager;
    this.semanticAnalysisTaskSemaphore = semanticAnalysisTaskSemaphore;
    this.storePersistenceManager = storePersistenceManager;
    this.entityOperation = entityOperation;
  }

  @Override
  public void run() {
    // The flag is checked only between tasks. A thread blocked in take() stays blocked until a
    // task arrives or it is interrupted.
    while (isRunning) {
      SemanticAnalysisTask semanticAnalysisTask;
      try {
        // take() blocks until a task is available, and acquire() blocks until an in-flight slot
        // frees. The permit is held until the listener accepts the job's event, or released below
        // on failure.
        semanticAnalysisTask = semanticAnalysisTaskQueue.take();
        semanticAnalysisTaskSemaphore.acquire();
      } catch (InterruptedException e) {
        continue;// May be blocking queue was shutdown
      }
      // The task's source config must be a ConnectionSourceConfig.
      String connectionName =
          ((ConnectionSourceConfig) semanticAnalysisTask.getProfilingTask().getSourceConfig())
              .getDataSourceInfo().getDataSourceName();
      String indexName = semanticAnalysisTask.getIndexName();

      // The abort check comes before submission, so an aborted discovery submits nothing and gives
      // its permit back.
      try {
        // Check if Abort event is in Queue
        entityOperation.checkIfDiscoveryAborted(indexName, connectionName);

        // Submit the task for semantic analysis
        long profilingJobId = taskSubmissionManager.submitTask(semanticAnalysisTask
            .getProfilingTask());

        // **************** persisting semantic analysis job details ********************
        SemanticJobDetailEntity semanticJobDetailEntity =
            new SemanticJobDetailEntity(Long.toString(profilingJobId), connectionName,
                Constant.SEMANTIC_ANALYSIS_INITIATOR.discovery);
        // The listener uses this id to find the table's columns when results arrive.
        semanticJobDetailEntity.setTableEntityId(semanticAnalysisTask.getTableEntityId());

        // The record is persisted before the job id goes into the map, so any event the listener
        // accepts finds its record. The key format must match the listener's lookup and delete.
        storePersistenceManager.persist("discovery_searchquery_index",
            "SemanticJobId_" + Long.toString(profilingJobId), semanticJobDetailEntity);

        // Update the Map for semantic job Ids. This is used to track the profilingEvents generated
        // for the respective table.
        semanticAnalysisTaskSemaphore.getSemanticJobIdMap().put(profilingJobId, "");
      } catch (DiscoveryAbortException e) {
        // No job was submitted, so no event will come to release this permit.
        semanticAnalysisTaskSemaphore.release();
        entityOperation.markAbortComplete(indexName, connectionName, e.getStatus());
      } catch (Throwable e) {
        // Any failure, including Errors, returns the permit. The task then counts as one asset and
        // one completion with SemanticError, as the listener does for a failed job.
        semanticAnalysisTaskSemaphore.release();
        // Check if Abort event is in Queue
        try {
          entityOperation.checkIfDiscoveryAborted(indexName, connectionName);
          Map<String, Object> discoveryProgressInfo = new HashMap<String, Object>();
          discoveryProgressInfo.put(
              Constant.DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoveredAssetCount.toString(), 1);
          discoveryProgressInfo.put(
              Constant.DISCOVERY_PROGRESS_INFO_FIELDS.SemanticCompleteCount.toString(), 1);
          // Unlike the listener, this passes the index name rather than null.
          entityOperation.updateConnectionEntity(indexName, connectionName,
              Constant.CONNECTION_UPDATE_FIELDS.ProgressInfo, discoveryProgressInfo);

          Map<String, Object> semanticStatusInfo = new HashMap<String, Object>();
          semanticStatusInfo.put(
              Constant.DISCOVERY_PROCESS_STATUS_FIELDS.SemanticProcessStatus.toString(),
              Constant.SEMANTIC_PROCESS_STATUS.SemanticError.getStatus());
          semanticStatusInfo.put(Constant.DISCOVERY_PROCESS_STATUS_FIELDS.Reason.toString(),
              e.getMessage());

          entityOperation.updateConnectionEntity(indexName, connectionName,
              Constant.CONNECTION_UPDATE_FIELDS.SemanticStatus, semanticStatusInfo);

        } catch (DiscoveryAbortException eAbort) {
          entityOperation.markAbortComplete(indexName, connectionName, eAbort.getStatus());
        } catch (DiscoveryManagementException eDiscovery) {
          // Log the exception and continue with the next task
          log.error("Error submitting task to profiler for semantic analysis\n\n"
              + eDiscovery.getMessage());
        }
      }
    }

  }

  public void shutdown() {
    this.isRunning = false;
  }
}
