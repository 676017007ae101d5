/*
 * Merges semantic-type results from profiling task events into the stored column entities, after
 * checking that the event belongs to a registered semantic job. handleEvent first calls
 * acceptsEvent, which consumes the run id from the map shared with SemanticAnalysisExecutor. It
 * then calls updateMetadataWithSemanticAnalysisResult. That method reads the persisted
 * "SemanticJobId_<runId>" record, resolves the table's child column ids, and persists each updated
 * column to the index mapped from its connection. Whatever the outcome, its finally step bumps the
 * connection's progress counters, deletes the job record, writes a semantic status and resets the
 * progress count. initialize registers the listener and destroy unregisters it.
 */
package com.pb.spectrum.discovery.metadatacollector.discovermetadata.semantic;

import com.g1.dcg.license.LicenseException;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.discovery.common.configuration.ColumnProperty;
import com.pb.spectrum.discovery.common.configuration.ConnectionIndexEntity;
import com.pb.spectrum.discovery.common.configuration.Entity;
import com.pb.spectrum.discovery.common.configuration.SemanticJobDetailEntity;
import com.pb.spectrum.discovery.common.configuration.SemanticValue;
import com.pb.spectrum.discovery.common.configuration.TableProperty;
import com.pb.spectrum.discovery.common.constants.Constant;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryAbortException;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryManagementException;
import com.pb.spectrum.discovery.metadatacollector.utility.EntityOperation;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.managers.SearchManager;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StoreIndexQueryManagerImpl;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StorePersistenceManager;
import com.pb.spectrum.discovery.metadatastore.restclient.configuration.SearchResult;
import com.pb.spectrum.profiling.api.ProfilingTaskEvent;
import com.pb.spectrum.profiling.api.ProfilingTaskType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Collaborators arrive through setters. initialize needs productEventManager, and handling an
 * event uses all the other fields, so they must be set before events can be delivered.
 */
public class SemanticAnalysisEventListener implements ProductEventListener {

  private ProductEventManager productEventManager;
  private SearchManager searchManager;
  private StoreIndexQueryManagerImpl storeIndexQueryManager;
  private StorePersistenceManager storePersistenceManager;
  private EntityOperation entityOperation;
  /**
   * Shared with SemanticAnalysisExecutor, which acquires a permit per task and puts the submitted
   * run id into the job id map. acceptsEvent below consumes both.
   */
  private SemanticAnalysisTaskSemaphore semanticAnalysisTaskSemaphore;

  public void setEntityOperation(EntityOperation entityOperation) {
    this.entityOperation = entityOperation;
  }

  public void setProductEventManager(ProductEventManager productEventManager) {
    this.productEventManager = productEventManager;
  }

  public void setSearchManager(SearchManager searchManager) {
    this.searchManager = searchManager;
  }

  public void setStoreIndexQueryManager(StoreIndexQueryManagerImpl storeIndexQueryManager) {
    this.storeIndexQueryManager = storeIndexQueryManager;
  }

  public void setStorePersistenceManager(StorePersistenceManager storePersistenceManager) {
    this.storePersistenceManager = storePersistenceManager;
  }

  public void setSemanticAnalysisTaskSemaphore(
      SemanticAnalysisTaskSemaphore semanticAnalysisTaskSemaphore) {
    this.semanticAnalysisTaskSemaphore = semanticAnalysisTaskSemaphore;
  }

  /**
   * Registers only for ProfilingTaskEvent. handleEvent still checks the payload type and ignores
   * anything else.
   */
  public void initialize() {
    productEventManager.registerListener(ProfilingTaskEvent.class, this);
  }

  /** {@inheritDoc} */
  public void handleEvent(Serializable serializable) {
    if (serializable instanceof ProfilingTaskEvent) {
      ProfilingTaskEvent profilingTaskEvent = (ProfilingTaskEvent) serializable;
      String index = "";
      String connectionName = "";
      try {
        /* Check if this is a valid event based on the registered jobs and proceed as needed.
        If the method returns false, you need to ignore this event */
        if (acceptsEvent(profilingTaskEvent.getDataAnalysisRunId())) {
          // This runs after acceptsEvent has already released the job's permit. A job with no
          // persisted record throws DiscoveryAbortException, and the event is then dropped without
          // updating anything. A record that cannot be read is null here.
          SemanticJobDetailEntity semanticJobDetailEntity =
              fetchSemanticJobPersistedDetails(profilingTaskEvent.getDataAnalysisRunId());
          if (semanticJobDetailEntity != null) {
            connectionName = semanticJobDetailEntity.getConnectionName();
            index = entityOperation.getConnectionEntityIndexName(connectionName);
          }

          // This method fetches the job record again on its own rather than receiving the one read
          // above.
          updateMetadataWithSemanticAnalysisResult(profilingTaskEvent);
        }
      } catch (DiscoveryAbortException e) {
      }
    }
  }

  public void destroy() {
    productEventManager.unregisterListener(ProfilingTaskEvent.class, this);
  }

  /**
   * Synchronized, so concurrent events update column entities one at a time. Each column update
   * reads the saved semantic list, edits it and writes the whole entity back, and overlapping runs
   * could overwrite each other.
   */
  private synchronized void updateMetadataWithSemanticAnalysisResult(
      ProfilingTaskEvent profilingTaskEvent) throws DiscoveryAbortException {
    // semanticFailed marks a non-success status and exceptionCaught marks a thrown exception.
    // Either one yields SemanticError in the finally block. connectionName stays "" if no job
    // record is read before a failure.
    boolean semanticFailed = false;
    String connectionName = "";
    Map<String, Object> semanticStatusInfo = new HashMap<>();
    boolean exceptionCaught = false;
    String errorMessage = "";

    try {
      // The status is lowercased before comparison, so "SUCCESS" and "Success" both pass. Any
      // other value, such as "FAILED", takes the failure branch.
      if (profilingTaskEvent.getStatus().toLowerCase().equals("success")) {
        // Nesting, as used below: table id, then profiling task type name, then column name, then
        // semantic type, then probability.
        Map<String, Map<String, Map<String, Map<String, Float>>>> semanticAnalysisResults =
            profilingTaskEvent.getDataAnalysis();

        if (semanticAnalysisResults != null && semanticAnalysisResults.size() > 0) {
          for (String tableId : semanticAnalysisResults.keySet()) {
            // The table entity id comes from the job record, not from the tableId key. That key
            // only selects which results to read.
            SemanticJobDetailEntity semanticJobDetailEntity =
                fetchSemanticJobPersistedDetails(profilingTaskEvent.getDataAnalysisRunId());
            if (semanticJobDetailEntity == null) {
              continue;
            }
            connectionName = semanticJobDetailEntity.getConnectionName();
            String tableEntityId = semanticJobDetailEntity.getTableEntityId();
            if (tableEntityId == null) {
              continue;
            }

            // An empty list, returned when the table entity is not found, skips this table's
            // results entirely.
            List<String> savedColumnIds = getColumnIds(tableEntityId);
            if (savedColumnIds.size() > 0) {
              Map<String, Map<String, Map<String, Float>>> semanticInfo =
                  semanticAnalysisResults.get(tableId);

              Map<String, Map<String, Float>> columnResultsMap =
                  semanticInfo.get(ProfilingTaskType.SemanticAnalysis.name());
              for (String columnName : columnResultsMap.keySet()) {
                if (columnResultsMap.get(columnName) == null
                    || columnResultsMap.get(columnName).equals("")) {
                  continue;
                }

                // Saved column ids are matched as "<tableEntityId>_<columnName>". For example,
                // table "T1" and column "email" look for "T1_email" among the table's children. No
                // match gives "" and skips the column.
                String savedColumnId =
                    findSavedColumnId(savedColumnIds, tableEntityId + "_" + columnName);
                if (savedColumnId.equals("")) {
                  continue;
                }

                Entity columnEntity = getEntityById(savedColumnId);
                if (columnEntity == null) {
                  continue;
                }
                // The index is looked up from the column's data source connection name through the
                // stored connection-to-index map. Null means there is no map or no entry, and the
                // column is skipped.
                String index = getConnectionIndex(columnEntity.getProperties()
                    .getDataSourceConnectionName());
                if (index == null) {
                  continue;
                }
                ColumnProperty columnProperty = (ColumnProperty) columnEntity.getProperties();
                List<SemanticValue> savedSemanticResults = columnProperty.getSemanticType();
                if (savedSemanticResults == null) {
                  savedSemanticResults = new ArrayList<SemanticValue>();
                }
                Map<String, Float> semanticActualResults = columnResultsMap.get(columnName);
                if (semanticActualResults != null) {
                  for (String semanticActualResultKey : semanticActualResults.keySet()) {
                    boolean addNewSemanticValue = true;
                    // Each incoming type overwrites the probability of the first saved entry that
                    // has the same value or is flagged manual, then stops. So once the list holds
                    // a manual entry, no new values are added to it.
                    for (SemanticValue savedSemanticResult : savedSemanticResults) {
                      if (savedSemanticResult.getValue().equals(semanticActualResultKey)
                          || ((null != savedSemanticResult.getManual())
                              && (savedSemanticResult.getManual()))) {
                        savedSemanticResult.setProbability(semanticActualResults
                            .get(semanticActualResultKey));
                        addNewSemanticValue = false;
                        break;
                      }
                    }

                    if (addNewSemanticValue) {
                      SemanticValue semanticValue = new SemanticValue();
                      semanticValue.setValue(semanticActualResultKey);
                      Float probability = semanticActualResults.get(semanticActualResultKey);
                      semanticValue.setProbability(probability);
                      // Keep the list ordered by descending probability
                      int indexToInsertAt =
                          (int) savedSemanticResults.stream()
                              .filter(v -> v.getProbability() > probability).count();
                      savedSemanticResults.add(indexToInsertAt, semanticValue);
                    }
                  }
                }
                columnProperty.setSemanticType(savedSemanticResults);
                columnEntity.setProperties(columnProperty);

                // The whole column entity, with its merged semantic list, is written under its
                // saved id into the connection's index, once per column.
                storePersistenceManager.persist(index, savedColumnId, columnEntity);
              }
            }
          }
        }
      } else {
        semanticFailed = true;
        SemanticJobDetailEntity semanticJobDetailEntity =
            fetchSemanticJobPersistedDetails(profilingTaskEvent.getDataAnalysisRunId());
        connectionName = semanticJobDetailEntity.getConnectionName();
        // The profiler's failure description goes to the audit log and also becomes the status
        // reason written in the finally block.
        registerAuditErrorLog(connectionName, "Semantic analysis failure reason: "
            + profilingTaskEvent.getDescription());
        errorMessage = profilingTaskEvent.getDescription();
      }
    } catch (LicenseException e) {
      // The finally block reports SemanticError with the license exception's message.
      e.printStackTrace();
      exceptionCaught = true;
      errorMessage = e.getMessage();
    } catch (Exception e) {
      exceptionCaught = true;
      errorMessage = e.getMessage();
    } finally {

      // Runs on success, failure and exception alike. Each event counts as one discovered asset
      // and one completed semantic task.
      Map<String, Object> discoveryProgressInfo = new HashMap<String, Object>();
      discoveryProgressInfo.put(
          Constant.DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoveredAssetCount.toString(), 1);
      discoveryProgressInfo.put(
          Constant.DISCOVERY_PROGRESS_INFO_FIELDS.SemanticCompleteCount.toString(), 1);

      try {
        // The connection is identified only by name, which is "" if no job record was read before
        // the failure.
        entityOperation.updateConnectionEntity(null, connectionName,
            Constant.CONNECTION_UPDATE_FIELDS.ProgressInfo, discoveryProgressInfo);
        List<String> semanticJobEntityIdList = new ArrayList<String>();
        semanticJobEntityIdList.add("SemanticJobId_"
            + Long.toString(profilingTaskEvent.getDataAnalysisRunId()));
        // Deleting the job record, together with acceptsEvent removing the run id, means a
        // repeated event for the same run is neither accepted nor finds a record.
        storePersistenceManager.delete("discovery_searchquery_index", semanticJobEntityIdList);
        // On success the status written is SemanticInProgress with an empty reason, not a
        // completed state.
        if (semanticFailed || exceptionCaught) {
          semanticStatusInfo.put(
              Constant.DISCOVERY_PROCESS_STATUS_FIELDS.SemanticProcessStatus.toString(),
              Constant.SEMANTIC_PROCESS_STATUS.SemanticError.getStatus());
          semanticStatusInfo.put(Constant.DISCOVERY_PROCESS_STATUS_FIELDS.Reason.toString(),
              errorMessage);
        } else {
          semanticStatusInfo.put(
              Constant.DISCOVERY_PROCESS_STATUS_FIELDS.SemanticProcessStatus.toString(),
              Constant.SEMANTIC_PROCESS_STATUS.SemanticInProgress.getStatus());
          semanticStatusInfo.put(Constant.DISCOVERY_PROCESS_STATUS_FIELDS.Reason.toString(), "");
        }
        entityOperation.updateConnectionEntity(null, connectionName,
            Constant.CONNECTION_UPDATE_FIELDS.SemanticStatus, semanticStatusInfo);

      } catch (StoreConnectionException | DiscoveryManagementException e1) {
        // Store failures here are only printed, so the progress reset below still runs.
        e1.printStackTrace();
      }

      // Outside the inner try, so it runs even when the status updates threw.
      entityOperation.resetDiscoveryProgressCount(null, connectionName);

    }
  }

  @Audit(module = "Metadata Insights Discovery", level = AuditLogger.Level.ERROR, event = "Failed", exceptionConvertsToError = true, objectId = "#connectionName", objectType = "Semantic Analysis", message = "#message")
  private void registerAuditErrorLog(String connectionName, String message) {

  }

  /**
   * Returns the table entity's child ids as given, or an empty list when no entity has that id.
   */
  private List<String> getColumnIds(String tableEntityId) throws StoreConnectionException,
      LicenseException {
    List<String> columns = new ArrayList<String>();
    Entity tableEntity = getEntityById(tableEntityId);
    if (tableEntity != null) {
      TableProperty tableProperty = (TableProperty) tableEntity.getProperties();
      columns = tableProperty.getChildIds();
    }
    return columns;
  }

  /**
   * Exact string match. Returns "" rather than null, and the caller tests for that with
   * equals("").
   */
  private String findSavedColumnId(List<String> savedColumnIds, String columnId) {
    Optional<String> savedColumnId =
        savedColumnIds.stream().filter(value -> value.equals(columnId)).findFirst();

    if (savedColumnId.isPresent()) {
      return savedColumnId.get();
    }

    return "";
  }

  /**
   * Reads one document with a fixed id from discovery_searchquery_index that holds the
   * connection-name-to-index map. A missing index is treated as no mapping and returns null. Other
   * store errors become DiscoveryManagementException.
   */
  private String getConnectionIndex(String connectionName) throws DiscoveryManagementException {
    List<ConnectionIndexEntity> queryList = null;
    try {
      queryList =
          storeIndexQueryManager.executeQuery("discovery_searchquery_index", "_id",
              "65bfde80-3606-4e81-befc-fcef0c6ce8fd", ConnectionIndexEntity.class);
    } catch (StoreConnectionException e) {
      if (e.getErrorCode() != StoreConnectionException.ERROR_CODE.IndexNotFoundException
          .getErrorCode()) {
        throw new DiscoveryManagementException(e.getMessage(), e);
      }

    }

    ConnectionIndexEntity connectionIndexEntity = null;
    if (queryList != null && queryList.size() > 0) {
      connectionIndexEntity = queryList.get(0);
    }
    if (connectionIndexEntity == null) {
      return null;
    }
    return connectionIndexEntity.getConnectionNameIndexMap().get(connectionName);
  }

  /**
   * Builds an aggregate filter with a single EQ condition on "id" and asks for offset 0 and size
   * 1. So only the first match is returned, or null when there are none.
   */
  private Entity getEntityById(String entityId) throws StoreConnectionException, LicenseException {
    String filterListJson =
        String.format(
            "{\n" + "      \"className\": \"aggregateFilter\",\n"
                + "      \"filterCriteriaList\": [\n" + "        {\n"
                + "          \"className\": \"simpleFilter\",\n"
                + "          \"primaryOperand\": {\n" + "            \"name\": \"id\"\n"
                + "          },\n" + "          \"secondaryOperand\": {\n"
                + "            \"values\": [\n" + "              \"%s\"\n" + "            ]\n"
                + "          },\n" + "          \"operator\": \"EQ\"\n" + "        }\n"
                + "      ],\n" + "      \"joinOperator\": \"AND\"\n" + "    }", entityId);

    SearchResult searchResult = searchManager.executeQuery("", 0, 1, filterListJson, null);
    List<Entity> entities = searchResult.getEntity();
    return (entities.size() > 0) ? entities.get(0) : null;
  }

  /**
   * Reads the record the executor persisted, keyed "SemanticJobId_<runId>", so run 42 is
   * "SemanticJobId_42". A null result throws DiscoveryAbortException. A store error returns null
   * and prints the stack trace unless the index does not exist.
   */
  private SemanticJobDetailEntity fetchSemanticJobPersistedDetails(long semanticAnalysisRunId) throws DiscoveryAbortException
       {
    SemanticJobDetailEntity semanticJobDetailEntity = null;
    try {
      semanticJobDetailEntity =
          storeIndexQueryManager.executeQueryById("discovery_searchquery_index",
              "SemanticJobId_" + Long.toString(semanticAnalysisRunId),
              SemanticJobDetailEntity.class);
      if (semanticJobDetailEntity == null) {
        throw new DiscoveryAbortException();
      }
    } catch (StoreConnectionException e) {
      if (e.getErrorCode() != StoreConnectionException.ERROR_CODE.IndexNotFoundException
          .getErrorCode()) {
        e.printStackTrace();
      }
    }

    return semanticJobDetailEntity;
  }

  /**
   * Because the id is removed on acceptance, a repeated event for the same run returns false, so
   * each run releases at most one permit.
   */
  private boolean acceptsEvent(long jobRunId) {
    /* Accept only events of registered semantic jobs; an accepted job is unregistered and its
    semaphore permit released */
    if (semanticAnalysisTaskSemaphore.getSemanticJobIdMap().containsKey(jobRunId)) {
      semanticAnalysisTaskSemaphore.getSemanticJobIdMap().remove(jobRunId);
      semanticAnalysisTaskSemaphore.release();
      return true;
    }
    return false;
  }
}
