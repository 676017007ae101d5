package com.pb.spectrum.discovery.metadatacollector.utility;

import com.pb.spectrum.discovery.common.configuration.ConnectionIndexEntity;
import com.pb.spectrum.discovery.common.constants.Constant;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryAbortException;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryManagementException;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StoreIndexQueryManagerImpl;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StorePersistenceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps each connection's discovery state in the store: the connection-to-index record, and in
 * the connection's index one state document with the overall status, the source type, the
 * semantic status with its reason and the progress counts.
 */
public class EntityOperation {

    private static final Logger logger = LoggerFactory.getLogger(EntityOperation.class);
    private static final String SEARCH_QUERY_INDEX = "discovery_searchquery_index";
    // The id of the connection-to-index record that SemanticAnalysisEventListener reads.
    private static final String CONNECTION_INDEX_ID = "65bfde80-3606-4e81-befc-fcef0c6ce8fd";
    private static final String STATE_ID = "DiscoveryState";
    private static final String STATUS = Constant.DISCOVERY_PROCESS_STATUS_FIELDS.DiscoveryStatus.toString();
    private static final String SEMANTIC_STATUS = Constant.DISCOVERY_PROCESS_STATUS_FIELDS.SemanticProcessStatus.toString();

    private StoreIndexQueryManagerImpl storeIndexQueryManager;
    private StorePersistenceManager storePersistenceManager;

    public void setStoreIndexQueryManager(StoreIndexQueryManagerImpl storeIndexQueryManager) {
        this.storeIndexQueryManager = storeIndexQueryManager;
    }

    public void setStorePersistenceManager(StorePersistenceManager storePersistenceManager) {
        this.storePersistenceManager = storePersistenceManager;
    }

    /**
     * The index that holds the connection's entities. A connection that has none gets a new one,
     * recorded in the connection-to-index map.
     */
    public synchronized String getConnectionEntityIndexName(String connectionName) {
        ConnectionIndexEntity connectionIndexEntity = readConnectionIndexEntity();
        String index = connectionIndexEntity.getConnectionNameIndexMap().get(connectionName);
        if (index == null) {
            index = "discovery_connection_" + UUID.randomUUID();
            connectionIndexEntity.getConnectionNameIndexMap().put(connectionName, index);
            storePersistenceManager.persist(SEARCH_QUERY_INDEX, CONNECTION_INDEX_ID, connectionIndexEntity);
        }
        return index;
    }

    /** The index that holds the connection's entities, or null when it has none. */
    public synchronized String findConnectionEntityIndexName(String connectionName) {
        return readConnectionIndexEntity().getConnectionNameIndexMap().get(connectionName);
    }

    /** "none" for a connection without discovery state, else its overall discovery status. */
    public synchronized String getDiscoveryStatus(String connectionName) {
        Map<String, Object> state = readState(findConnectionEntityIndexName(connectionName), connectionName);
        return state == null ? "none" : (String) state.get(STATUS);
    }

    /** Starts a run: in progress, no counts, semantic analysis in progress with no reason. */
    public synchronized void startDiscoveryRun(String index, String sourceType) {
        Map<String, Object> state = new HashMap<>();
        state.put(STATUS, Constant.DISCOVERY_OVERALL_STATUS.DiscoveryInProgress.getStatus());
        state.put(Constant.DISCOVERY_PROCESS_STATUS_FIELDS.SourceType.toString(), sourceType);
        state.put(SEMANTIC_STATUS, Constant.SEMANTIC_PROCESS_STATUS.SemanticInProgress.getStatus());
        state.put(Constant.DISCOVERY_PROCESS_STATUS_FIELDS.Reason.toString(), "");
        writeStateWithZeroCounts(index, state);
    }

    /**
     * ProgressInfo adds each count to the stored count of that name; the other fields set the
     * given values. A null index is resolved from the connection name.
     */
    public synchronized void updateConnectionEntity(String index, String connectionName,
            Constant.CONNECTION_UPDATE_FIELDS field, Map<String, Object> values) throws DiscoveryManagementException {
        String stateIndex = resolveIndex(index, connectionName);
        Map<String, Object> state = readState(stateIndex, connectionName);
        if (state == null) {
            throw new DiscoveryManagementException(String.format("Connection \"%s\" has no discovery state.", connectionName));
        }
        if (field == Constant.CONNECTION_UPDATE_FIELDS.ProgressInfo) {
            values.forEach((count, value) -> state.merge(count, value,
                    (saved, added) -> ((Number) saved).intValue() + ((Number) added).intValue()));
        } else {
            state.putAll(values);
        }
        storePersistenceManager.persist(stateIndex, STATE_ID, state);
    }

    public synchronized void checkIfDiscoveryAborted(String index, String connectionName) throws DiscoveryAbortException {
        String aborted = Constant.DISCOVERY_OVERALL_STATUS.DiscoveryAborted.getStatus();
        Map<String, Object> state = readState(resolveIndex(index, connectionName), connectionName);
        if (state != null && aborted.equals(state.get(STATUS))) {
            throw new DiscoveryAbortException(String.format("Discovery for connection \"%s\" was aborted.", connectionName), aborted);
        }
    }

    /** The aborted run is over: its status becomes the given one and its counts go back to zero. */
    public synchronized void markAbortComplete(String index, String connectionName, String status) {
        String stateIndex = resolveIndex(index, connectionName);
        Map<String, Object> state = readState(stateIndex, connectionName);
        if (state != null) {
            state.put(STATUS, status);
            writeStateWithZeroCounts(stateIndex, state);
        }
    }

    /**
     * Completes a run in progress once every queued table has been counted as discovered; does
     * nothing otherwise.
     */
    public synchronized void resetDiscoveryProgressCount(String index, String connectionName) {
        String stateIndex = resolveIndex(index, connectionName);
        Map<String, Object> state = readState(stateIndex, connectionName);
        if (state == null) {
            logger.error(String.format("Connection \"%s\" has no discovery state.", connectionName));
            return;
        }
        Object discovered = state.get(Constant.DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoveredAssetCount.toString());
        Object total = state.get(Constant.DISCOVERY_PROGRESS_INFO_FIELDS.TotalAssetCount.toString());
        if (Constant.DISCOVERY_OVERALL_STATUS.DiscoveryInProgress.getStatus().equals(state.get(STATUS))
                && ((Number) discovered).intValue() >= ((Number) total).intValue()) {
            state.put(STATUS, Constant.DISCOVERY_OVERALL_STATUS.DiscoveryComplete.getStatus());
            if (!Constant.SEMANTIC_PROCESS_STATUS.SemanticError.getStatus().equals(state.get(SEMANTIC_STATUS))) {
                state.put(SEMANTIC_STATUS, Constant.SEMANTIC_PROCESS_STATUS.SemanticComplete.getStatus());
            }
            writeStateWithZeroCounts(stateIndex, state);
        }
    }

    /** Drops the connection's index, entities and state alike, and its entry in the connection-to-index map. */
    public synchronized void removeConnectionEntities(String connectionName) throws StoreConnectionException {
        ConnectionIndexEntity connectionIndexEntity = readConnectionIndexEntity();
        String index = connectionIndexEntity.getConnectionNameIndexMap().remove(connectionName);
        if (index != null) {
            storePersistenceManager.persist(SEARCH_QUERY_INDEX, CONNECTION_INDEX_ID, connectionIndexEntity);
            storePersistenceManager.deleteIndex(index);
        }
    }

    private ConnectionIndexEntity readConnectionIndexEntity() {
        try {
            ConnectionIndexEntity connectionIndexEntity = storeIndexQueryManager.executeQueryById(SEARCH_QUERY_INDEX,
                    CONNECTION_INDEX_ID, ConnectionIndexEntity.class);
            return connectionIndexEntity != null ? connectionIndexEntity : new ConnectionIndexEntity();
        } catch (StoreConnectionException e) {
            if (e.getErrorCode() != StoreConnectionException.ERROR_CODE.IndexNotFoundException.getErrorCode()) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            return new ConnectionIndexEntity();
        }
    }

    private String resolveIndex(String index, String connectionName) {
        return index != null ? index : findConnectionEntityIndexName(connectionName);
    }

    /** The connection's state, or null when it has none. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> readState(String index, String connectionName) {
        try {
            return index == null ? null : storeIndexQueryManager.executeQueryById(index, STATE_ID, Map.class);
        } catch (StoreConnectionException e) {
            logger.error(String.format("Discovery state of connection \"%s\" cannot be read: %s", connectionName, e.getMessage()));
            return null;
        }
    }

    private void writeStateWithZeroCounts(String index, Map<String, Object> state) {
        for (Constant.DISCOVERY_PROGRESS_INFO_FIELDS count : Constant.DISCOVERY_PROGRESS_INFO_FIELDS.values()) {
            state.put(count.toString(), 0);
        }
        storePersistenceManager.persist(index, STATE_ID, state);
    }
}
