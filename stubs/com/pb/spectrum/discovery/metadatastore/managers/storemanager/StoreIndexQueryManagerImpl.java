// Stand-in for the metadata store's index queries, over the in-memory store.
package com.pb.spectrum.discovery.metadatastore.managers.storemanager;

import com.pb.spectrum.discovery.metadatastore.InMemoryStore;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;

import java.util.List;

public class StoreIndexQueryManagerImpl {
    private final InMemoryStore store;

    public StoreIndexQueryManagerImpl(InMemoryStore store) {
        this.store = store;
    }

    /** The document of that type stored under the id, or null. */
    public <T> T executeQueryById(String index, String id, Class<T> type) throws StoreConnectionException {
        List<T> found = store.query(index, type, (documentId, json) -> documentId.equals(id));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The documents of that type whose field equals the value; the field "_id" is the document id. */
    public <T> List<T> executeQuery(String index, String field, String value, Class<T> type) throws StoreConnectionException {
        return store.query(index, type, (documentId, json) ->
                value.equals("_id".equals(field) ? documentId : json.path(field).asText(null)));
    }
}
