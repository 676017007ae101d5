/*
 * Runtime-side implementation of the remote discovery contract, delegating each call to
 * DiscoverMetadataManagerImpl. Before starting, runDiscovery reads the connection's current status
 * to refuse a second run while one is in progress, and to flag the first run. It also passes along
 * the license manager, which startDiscovering is given.
 */
package com.pb.spectrum.discovery.metadatacollector.runtime;

import com.g1.dcg.license.LicenseException;
import com.pb.spectrum.discovery.common.configuration.ProfileResultMetadata;
import com.pb.spectrum.discovery.common.constants.Constant;
import com.pb.spectrum.discovery.common.license.MetadataDiscoveryLicenseManagerProvider;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryManagementException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoverMetadataRuntimeManagerImpl implements DiscoverMetadataRuntimeProvider {

    private static final Logger logger = LoggerFactory.getLogger(DiscoverMetadataRuntimeManagerImpl.class);
    private DiscoverMetadataManagerImpl discoverMetadataManager;
    private MetadataDiscoveryLicenseManagerProvider metadataDiscoveryLicenseManager;

    public void setDiscoverMetadataManager(DiscoverMetadataManagerImpl discoverMetadataManager) {
        this.discoverMetadataManager = discoverMetadataManager;
    }

    public void setMetadataDiscoveryLicenseManager(MetadataDiscoveryLicenseManagerProvider metadataDiscoveryLicenseManager) {
        this.metadataDiscoveryLicenseManager = metadataDiscoveryLicenseManager;
    }

    @Override
    public void runDiscovery(String connectionName, String sourceType) throws DiscoveryManagementException, LicenseException {
        boolean firstDiscoveryRun = false;
        String currentDiscoveryStatus = discoverMetadataManager.getDiscoveryStatus(connectionName);

        // The status value is the receiver of equals, so a null status throws NullPointerException
        // rather than matching.
        if (currentDiscoveryStatus.equals(Constant.DISCOVERY_OVERALL_STATUS.DiscoveryInProgress.getStatus())) {
            logger.error(String.format("Discovery for connection \"%s\" is already running. Hence stopping this run.", connectionName));
            throw new DiscoveryManagementException("Discovery on this connection is already running.");
        }

        if (currentDiscoveryStatus.equals("none")) {
            // First discovery run
            firstDiscoveryRun = true;
        }

        discoverMetadataManager.startDiscovering(connectionName, sourceType, firstDiscoveryRun, metadataDiscoveryLicenseManager);
    }

    @Override
    public void cancelDiscovery(String connectionName) throws DiscoveryManagementException {
        discoverMetadataManager.cancelDiscovery(connectionName);
    }

    @Override
    public void deleteConnectionEntities(List<String> connectionList) throws DiscoveryManagementException {
        discoverMetadataManager.deleteConnectionEntities(connectionList);
    }

    /**
     * Returns true whenever the manager's update returns; a failure reaches the caller only as an
     * exception.
     */
    @Override
    public boolean updateEntity(String connection, String entityID, String valueAsJson) throws DiscoveryManagementException {
        discoverMetadataManager.updateEntity(connection, entityID, valueAsJson);
        return true;
    }

    /**
     * Unlike the other methods, this declares no checked exception and returns the manager's
     * result unchanged.
     */
    @Override
    public ProfileResultMetadata getProfileStatus(String connection, String table) {
        return discoverMetadataManager.getProfileStatus(connection, table);

    }

}
