/*
 * Registered through the annotation as the persister for ResourceConnectionInfo; removing a
 * connection forwards its name to the remote discovery manager so that entities discovered for it
 * are deleted.
 */
package com.pb.spectrum.discovery.metadatacollector.persistence;

import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.connection.config.ResourceConnectionInfo;
import com.pb.spectrum.discovery.metadatacollector.runtime.DiscoverMetadataManagerProvider;

@EntityMetadataPersister(entityClass = ResourceConnectionInfo.class)
public class DiscoveryMetadataPersister implements MetadataPersister<ResourceConnectionInfo> {

    private DiscoverMetadataManagerProvider discoverMetadataManagerProvider;

    @Override
    public void persist(ResourceConnectionInfo resourceConnectionInfo) {
    }

    @Override
    public void remove(ResourceConnectionInfo resourceConnectionInfo) {
        // Only the connection name crosses the remote call; the provider must be injected first,
        // or this throws NullPointerException.
        this.discoverMetadataManagerProvider.removeDiscoveredConnectionEntities(resourceConnectionInfo.getName());
    }

    public void setDiscoverMetadataManagerProvider(DiscoverMetadataManagerProvider discoverMetadataManagerProvider) {
        this.discoverMetadataManagerProvider = discoverMetadataManagerProvider;
    }

}
