// Stand-in for the metadata store's writer, over the in-memory store.
package com.pb.spectrum.discovery.metadatastore.managers.storemanager;

import com.pb.spectrum.discovery.metadatastore.InMemoryStore;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;

import java.util.List;

public class StorePersistenceManager {
    private final InMemoryStore store;

    public StorePersistenceManager(InMemoryStore store) {
        this.store = store;
    }

    /** Writes the document under its id, creating the index when needed. */
    public void persist(String index, String id, Object document) {
        store.put(index, id, document);
    }

    public void delete(String index, List<String> ids) throws StoreConnectionException {
        store.delete(index, ids);
    }

    public void deleteIndex(String index) throws StoreConnectionException {
        store.dropIndex(index);
    }
}
