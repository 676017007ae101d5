/*
 * Remote manager contract for the bean DiscoverMetadataRuntimeManager, sent point-to-point to
 * runtime nodes and synchronous by default. Of its methods, only runDiscovery is marked async.
 */
package com.pb.spectrum.discovery.metadatacollector.runtime;

import com.g1.dcg.license.LicenseException;
import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.api.remoting.RemoteManagerMethod;
import com.pb.spectrum.discovery.common.configuration.ProfileResultMetadata;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryManagementException;

import java.util.List;

@RemoteManager (beanName = "DiscoverMetadataRuntimeManager",
        destinationType = MessageType.PointToPoint,
        nodeType = NodeFilter.Runtime,
        async = false)
public interface DiscoverMetadataRuntimeProvider {

    // The method-level async true overrides the interface's async false.
    @RemoteManagerMethod(async = true)
    void runDiscovery(String connectionName, String sourceType) throws DiscoveryManagementException, LicenseException;

    void cancelDiscovery(String connectionName) throws DiscoveryManagementException;

    void deleteConnectionEntities(List<String> connectionList) throws DiscoveryManagementException;

    // The shown implementation always returns true when no exception is thrown.
    boolean updateEntity(String connection, String entityID, String valueAsJson) throws DiscoveryManagementException;

    ProfileResultMetadata getProfileStatus(String connection, String table);
    
}
