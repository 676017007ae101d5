/*
 * Remote manager contract bound to the bean DiscoverMetadataManagerImpl, sent point-to-point to
 * runtime nodes with async false.
 */
package com.pb.spectrum.discovery.metadatacollector.runtime;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

@RemoteManager(beanName = "DiscoverMetadataManagerImpl",
        destinationType = MessageType.PointToPoint,
        nodeType = NodeFilter.Runtime,
        async = false)
public interface DiscoverMetadataManagerProvider {
    // Method to trigger removal of discovered entities of a connection
    void removeDiscoveredConnectionEntities(String connectionName);
    
}
