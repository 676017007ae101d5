/*
 * Discovers the user tables and columns of a registered JDBC connection and stores each as an
 * entity in that connection's store index, then queues one semantic analysis per table. It also
 * serves status, cancel, delete, update and profile queries over the stored entities.
 * EntityOperation supplies index names and the discovery state document; reads go through the
 * store query manager and writes through the persistence manager. startDiscovering checks the
 * licence before calling discoverMetadata. Store and JDBC failures are rethrown as
 * DiscoveryManagementException with the original kept in getException, except in
 * removeDiscoveredConnectionEntities and getProfileStatus, which only log them.
 */
package com.pb.spectrum.discovery.metadatacollector.runtime;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.license.LicenseException;
import com.pb.spectrum.api.metadata.connection.ConnectionRegistry;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.datasourceinfo.DataSourceInfo;
import com.pb.spectrum.discovery.common.configuration.ColumnProperty;
import com.pb.spectrum.discovery.common.configuration.Entity;
import com.pb.spectrum.discovery.common.configuration.EntityProperty;
import com.pb.spectrum.discovery.common.configuration.ProfileResultMetadata;
import com.pb.spectrum.discovery.common.configuration.SemanticJobDetailEntity;
import com.pb.spectrum.discovery.common.configuration.SemanticValue;
import com.pb.spectrum.discovery.common.configuration.TableProperty;
import com.pb.spectrum.discovery.common.constants.Constant;
import com.pb.spectrum.discovery.common.license.MetadataDiscoveryLicenseManagerProvider;
import com.pb.spectrum.discovery.metadatacollector.discovermetadata.semantic.SemanticAnalysisManager;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryAbortException;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryManagementException;
import com.pb.spectrum.discovery.metadatacollector.utility.EntityOperation;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StoreIndexQueryManagerImpl;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StorePersistenceManager;
import com.pb.spectrum.profiling.api.Table;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers the tables and columns of a connection into its store index, queues a semantic
 * analysis for each table, and serves the connection's discovered entities.
 */
public class DiscoverMetadataManagerImpl implements DiscoverMetadataManagerProvider {

    private static final Logger logger = LoggerFactory.getLogger(DiscoverMetadataManagerImpl.class);
    /**
     * Used by updateEntity, which merges JSON into an existing properties object rather than
     * building a new one.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Owns the connection-to-index map and each connection's discovery state document; every
     * status read and change here goes through it.
     */
    private EntityOperation entityOperation;
    private SemanticAnalysisManager semanticAnalysisManager;
    private StoreIndexQueryManagerImpl storeIndexQueryManager;
    private StorePersistenceManager storePersistenceManager;
    /**
     * Supplies both the JDBC connection opened by discoverMetadata and the DataSourceInfo handed
     * to semantic analysis.
     */
    private ConnectionRegistry connectionRegistry;

    public void setEntityOperation(EntityOperation entityOperation) {
        this.entityOperation = entityOperation;
    }

    public void setSemanticAnalysisManager(SemanticAnalysisManager semanticAnalysisManager) {
        this.semanticAnalysisManager = semanticAnalysisManager;
    }

    public void setStoreIndexQueryManager(StoreIndexQueryManagerImpl storeIndexQueryManager) {
        this.storeIndexQueryManager = storeIndexQueryManager;
    }

    public void setStorePersistenceManager(StorePersistenceManager storePersistenceManager) {
        this.storePersistenceManager = storePersistenceManager;
    }

    public void setConnectionRegistry(ConnectionRegistry connectionRegistry) {
        this.connectionRegistry = connectionRegistry;
    }

    /** "none" for a connection never discovered, or deleted since; else its overall status. */
    public String getDiscoveryStatus(String connectionName) {
        return entityOperation.getDiscoveryStatus(connectionName);
    }

    public void startDiscovering(String connectionName, String sourceType, boolean firstDiscoveryRun,
            MetadataDiscoveryLicenseManagerProvider licenseManager) throws DiscoveryManagementException, LicenseException {
        // The licence check runs first, so a failing check throws LicenseException before any
        // connection is opened or any state is written.
        licenseManager.checkLicense();
        discoverMetadata(connectionName, sourceType, firstDiscoveryRun);
    }

    /**
     * The discovery run itself, behind the licence check of startDiscovering. Each user table and
     * each of its columns is stored as an entity; on a repeat run a stored column keeps its
     * semantic types.
     */
    public void discoverMetadata(String connectionName, String sourceType, boolean firstDiscoveryRun)
            throws DiscoveryManagementException {
        // try-with-resources closes the JDBC connection once discovery and queueing finish or
        // fail; a connection that cannot be opened surfaces as ResourceConnectionException, caught
        // below.
        try (Connection connection = connectionRegistry.getConnection(connectionName)) {
            // On the first discovery of this connection a new index is created and recorded, so
            // every later call resolves to the same index.
            String index = entityOperation.getConnectionEntityIndexName(connectionName);
            // Writes a fresh state document (in progress, zero counts) before any entity, so a
            // status read during the run sees DiscoveryInProgress.
            entityOperation.startDiscoveryRun(index, sourceType);

            // Both maps are keyed by the table entity id; LinkedHashMap keeps the driver's table
            // order, which is also the order in which analyses are queued.
            Map<String, Table> tables = new LinkedHashMap<>();
            Map<String, Entity> tableEntities = new LinkedHashMap<>();
            DatabaseMetaData metaData = connection.getMetaData();
            // Catalog and schema are not filtered; the type filter accepts drivers that report
            // ordinary tables as TABLE as well as those that report BASE TABLE.
            try (ResultSet tableRows = metaData.getTables(null, null, "%", new String[] {"TABLE", "BASE TABLE"})) {
                while (tableRows.next()) {
                    String schema = tableRows.getString("TABLE_SCHEM");
                    String table = tableRows.getString("TABLE_NAME");
                    // Some drivers list the system tables as base tables too.
                    if ("INFORMATION_SCHEMA".equalsIgnoreCase(schema)) {
                        continue;
                    }
                    // For example connection ds1, schema PUBLIC and table CUSTOMER give
                    // ds1.PUBLIC.CUSTOMER; a duplicate id replaces the earlier map entry.
                    String tableEntityId = connectionName + "." + schema + "." + table;
                    TableProperty tableProperty = new TableProperty();
                    tableProperty.setDataSourceConnectionName(connectionName);
                    // Starts empty; the column pass below appends each column id in the order the
                    // driver returns the columns.
                    tableProperty.setChildIds(new ArrayList<>());
                    tableEntities.put(tableEntityId, entity(tableEntityId, table, tableProperty));
                    tables.put(tableEntityId, new Table(schema, table));
                }
            }
            // getColumns covers every table, including the skipped system tables and views, so
            // each row is matched back to its table entity by rebuilding the same id.
            try (ResultSet columnRows = metaData.getColumns(null, null, "%", "%")) {
                while (columnRows.next()) {
                    String tableEntityId = connectionName + "." + columnRows.getString("TABLE_SCHEM") + "."
                            + columnRows.getString("TABLE_NAME");
                    Entity tableEntity = tableEntities.get(tableEntityId);
                    // Columns of tables not collected above, such as INFORMATION_SCHEMA ones, are
                    // dropped.
                    if (tableEntity == null) {
                        continue;
                    }
                    String column = columnRows.getString("COLUMN_NAME");
                    // Column ids join with an underscore, not a dot: ds1.PUBLIC.CUSTOMER plus
                    // EMAIL gives ds1.PUBLIC.CUSTOMER_EMAIL.
                    String columnEntityId = tableEntityId + "_" + column;
                    ((TableProperty) tableEntity.getProperties()).getChildIds().add(columnEntityId);
                    // A first run reads nothing back. A repeat run reads the stored column, if
                    // any, so its semantic types survive rediscovery, including values written by
                    // updateEntity; a column not yet stored gets an empty list.
                    Entity savedColumn = firstDiscoveryRun ? null
                            : storeIndexQueryManager.executeQueryById(index, columnEntityId, Entity.class);
                    ColumnProperty columnProperty = new ColumnProperty();
                    columnProperty.setDataSourceConnectionName(connectionName);
                    columnProperty.setSemanticType(savedColumn == null ? new ArrayList<SemanticValue>()
                            : ((ColumnProperty) savedColumn.getProperties()).getSemanticType());
                    // Each column is written as soon as it is read; only the semantic types are
                    // carried over from a stored copy.
                    storePersistenceManager.persist(index, columnEntityId, entity(columnEntityId, column, columnProperty));
                }
            }
            // Tables are written after the column pass, so each stored table entity already holds
            // its full child id list.
            for (Entity tableEntity : tableEntities.values()) {
                storePersistenceManager.persist(index, tableEntity.getId(), tableEntity);
            }
            // Reached only if every entity write succeeded; a failure above skips queueing and
            // leaves the state in progress.
            queueSemanticAnalysis(connectionName, index, tables);
        } catch (ResourceConnectionException e) {
            // Only the connection name goes into the message; the registry's exception stays
            // reachable through getException.
            throw new DiscoveryManagementException(String.format("Connection \"%s\" cannot be opened.", connectionName), e);
        } catch (SQLException | StoreConnectionException e) {
            // JDBC and store failures keep their own message.
            throw new DiscoveryManagementException(e.getMessage(), e);
        }
    }

    /**
     * Records the number of tables, then queues one semantic analysis for each. An aborted
     * discovery ends the run; a connection without tables completes at once.
     */
    private void queueSemanticAnalysis(String connectionName, String index, Map<String, Table> tables)
            throws DiscoveryManagementException, StoreConnectionException {
        // ProgressInfo adds to the stored count, and startDiscoveryRun has just zeroed it, so
        // TotalAssetCount becomes the number of tables, e.g. 2 for CUSTOMER and ORDERS.
        entityOperation.updateConnectionEntity(index, connectionName, Constant.CONNECTION_UPDATE_FIELDS.ProgressInfo,
                Collections.singletonMap(Constant.DISCOVERY_PROGRESS_INFO_FIELDS.TotalAssetCount.toString(), tables.size()));
        DataSourceInfo dataSourceInfo = connectionRegistry.getDataSourceInfo(connectionName);
        try {
            // Each table entry is queued as a single-table list together with its table entity id,
            // in discovery order.
            for (Map.Entry<String, Table> table : tables.entrySet()) {
                semanticAnalysisManager.triggerSemanticAnalysis(dataSourceInfo, index,
                        Collections.singletonList(table.getValue()), table.getKey());
            }
        } catch (DiscoveryAbortException e) {
            // An abort thrown while queueing skips the remaining tables; the state takes the
            // exception's status and its counts go back to zero.
            entityOperation.markAbortComplete(index, connectionName, e.getStatus());
        }
        // Completes the run only if the discovered count already reaches the total. With zero
        // tables 0 >= 0 holds, so the run completes at once; otherwise the status stays in
        // progress while the analyses run.
        entityOperation.resetDiscoveryProgressCount(index, connectionName);
    }

    public void cancelDiscovery(String connectionName) throws DiscoveryManagementException {
        String aborted = Constant.DISCOVERY_OVERALL_STATUS.DiscoveryAborted.getStatus();
        // Only a run in progress can be cancelled; a status of none, complete or aborted throws
        // before anything in the store changes.
        if (!getDiscoveryStatus(connectionName).equals(Constant.DISCOVERY_OVERALL_STATUS.DiscoveryInProgress.getStatus())) {
            throw new DiscoveryManagementException(String.format("No discovery is running on connection \"%s\".", connectionName));
        }
        // A null index lets EntityOperation resolve it from the connection name. The aborted
        // status is written before queue clearing and task cancelling, so it is already stored
        // even if either of those steps fails.
        entityOperation.updateConnectionEntity(null, connectionName, Constant.CONNECTION_UPDATE_FIELDS.DiscoveryStatus,
                Collections.singletonMap(Constant.DISCOVERY_PROCESS_STATUS_FIELDS.DiscoveryStatus.toString(), aborted));
        // Drops analyses not yet started, then cancels the submitted ones, found through the job
        // records in the shared search index by connectionName.
        semanticAnalysisManager.clearSemanticAnalysisTaskQueue(connectionName);
        try {
            for (SemanticJobDetailEntity semanticJob : storeIndexQueryManager.executeQuery("discovery_searchquery_index",
                    "connectionName", connectionName, SemanticJobDetailEntity.class)) {
                // Task ids are the job id prefixed with SemanticJobId_.
                semanticAnalysisManager.cancelSubmittedTask("SemanticJobId_" + semanticJob.getJobId());
            }
        } catch (StoreConnectionException e) {
            // A missing search index means no job was ever recorded, so there is nothing to
            // cancel; any other store error is rethrown.
            if (e.getErrorCode() != StoreConnectionException.ERROR_CODE.IndexNotFoundException.getErrorCode()) {
                throw new DiscoveryManagementException(e.getMessage(), e);
            }
        }
    }

    public void deleteConnectionEntities(List<String> connectionList) throws DiscoveryManagementException {
        // Stops at the first failing connection; connections already removed stay removed, and
        // later ones are not tried.
        for (String connectionName : connectionList) {
            try {
                entityOperation.removeConnectionEntities(connectionName);
            } catch (StoreConnectionException e) {
                throw new DiscoveryManagementException(e.getMessage(), e);
            }
        }
    }

    /**
     * The interface entry point never throws: a failure is only logged.
     */
    @Override
    public void removeDiscoveredConnectionEntities(String connectionName) {
        try {
            deleteConnectionEntities(Collections.singletonList(connectionName));
        } catch (DiscoveryManagementException e) {
            logger.error(String.format("Entities of connection \"%s\" cannot be removed: %s", connectionName, e.getMessage()));
        }
    }

    /** Applies the JSON's fields to the properties of the stored entity and writes it back. */
    public void updateEntity(String connection, String entityID, String valueAsJson) throws DiscoveryManagementException {
        // find, not get, so an unknown connection does not get a new index created for it.
        String index = entityOperation.findConnectionEntityIndexName(connection);
        try {
            // A connection without an index and an unknown entity id both end in the same
            // not-found error.
            Entity entity = index == null ? null : storeIndexQueryManager.executeQueryById(index, entityID, Entity.class);
            if (entity == null) {
                throw new DiscoveryManagementException(String.format("Connection \"%s\" has no entity \"%s\".", connection, entityID));
            }
            // readerForUpdating writes the JSON's fields into the existing properties object;
            // fields absent from the JSON keep their stored values, so {} leaves the entity
            // unchanged.
            objectMapper.readerForUpdating(entity.getProperties()).readValue(valueAsJson);
            // The whole entity is written back under the same id.
            storePersistenceManager.persist(index, entityID, entity);
        } catch (StoreConnectionException | IOException e) {
            throw new DiscoveryManagementException(e.getMessage(), e);
        }
    }

    /** Whether any column of the table entity holds semantic analysis results. */
    public ProfileResultMetadata getProfileStatus(String connection, String table) {
        // Stays false when the connection has no index, the table is not stored, it has no
        // columns, or a store read fails.
        boolean profiled = false;
        String index = entityOperation.findConnectionEntityIndexName(connection);
        try {
            Entity tableEntity = index == null ? null : storeIndexQueryManager.executeQueryById(index, table, Entity.class);
            if (tableEntity != null) {
                // Each child column is read by id; a single column with a non-empty semantic type
                // list is enough.
                for (String columnId : ((TableProperty) tableEntity.getProperties()).getChildIds()) {
                    Entity column = storeIndexQueryManager.executeQueryById(index, columnId, Entity.class);
                    List<SemanticValue> semanticTypes = ((ColumnProperty) column.getProperties()).getSemanticType();
                    // |= keeps the flag true once set; the loop still reads the remaining columns.
                    profiled |= semanticTypes != null && !semanticTypes.isEmpty();
                }
            }
        } catch (StoreConnectionException e) {
            // A store failure is logged and the result reports not profiled instead of throwing.
            logger.error(String.format("Profile status of table \"%s\" cannot be read: %s", table, e.getMessage()));
        }
        return new ProfileResultMetadata(connection, table, profiled);
    }

    /**
     * Builds the entity shape that tables and columns share: id, display name and the
     * type-specific properties.
     */
    private static Entity entity(String id, String name, EntityProperty properties) {
        Entity entity = new Entity();
        entity.setId(id);
        entity.setName(name);
        entity.setProperties(properties);
        return entity;
    }
}
