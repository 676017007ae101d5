// Stand-in for the search server behind the metadata store: named indices of JSON documents by id,
// kept in memory. Documents are stored as JSON with their class and read back as new copies.
package com.pb.spectrum.discovery.metadatastore;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

public class InMemoryStore {

    private static final class Document {
        private final Class<?> type;
        private final JsonNode json;

        private Document(Class<?> type, JsonNode json) {
            this.type = type;
            this.json = json;
        }
    }

    private final ObjectMapper mapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    private final Map<String, Map<String, Document>> indices = new LinkedHashMap<>();

    public synchronized void put(String index, String id, Object document) {
        indices.computeIfAbsent(index, name -> new LinkedHashMap<>())
                .put(id, new Document(document.getClass(), mapper.valueToTree(document)));
    }

    public synchronized void delete(String index, Collection<String> ids) throws StoreConnectionException {
        index(index).keySet().removeAll(ids);
    }

    public synchronized void dropIndex(String index) throws StoreConnectionException {
        index(index);
        indices.remove(index);
    }

    /**
     * The documents of the given type, in one index or, when index is null, in all of them, that
     * the filter accepts by id and JSON.
     */
    public synchronized <T> List<T> query(String index, Class<T> type, BiPredicate<String, JsonNode> filter)
            throws StoreConnectionException {
        Collection<Map<String, Document>> searched = index == null ? indices.values() : Collections.singleton(index(index));
        List<T> found = new ArrayList<>();
        for (Map<String, Document> documents : searched) {
            for (Map.Entry<String, Document> document : documents.entrySet()) {
                if (type.isAssignableFrom(document.getValue().type) && filter.test(document.getKey(), document.getValue().json)) {
                    found.add(mapper.convertValue(document.getValue().json, type));
                }
            }
        }
        return found;
    }

    private Map<String, Document> index(String index) throws StoreConnectionException {
        Map<String, Document> documents = indices.get(index);
        if (documents == null) {
            throw new StoreConnectionException("no such index [" + index + "]",
                    StoreConnectionException.ERROR_CODE.IndexNotFoundException);
        }
        return documents;
    }
}
