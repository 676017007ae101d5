// Stand-in for the metadata store's entity search, over the in-memory store. It applies the filter
// JSON this module builds: simple filters with operator EQ on a named field, joined by AND. The
// free text and the sort are not used by this module's calls and are not applied.
package com.pb.spectrum.discovery.metadatastore.managers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.license.LicenseException;
import com.pb.spectrum.discovery.common.configuration.Entity;
import com.pb.spectrum.discovery.metadatastore.InMemoryStore;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.restclient.configuration.SearchResult;

import java.util.List;
import java.util.stream.Collectors;

public class SearchManager {
    private final InMemoryStore store;

    public SearchManager(InMemoryStore store) {
        this.store = store;
    }

    public SearchResult executeQuery(String text, int offset, int size, String filterJson, Object sort)
            throws StoreConnectionException, LicenseException {
        JsonNode filter;
        try {
            filter = new ObjectMapper().readTree(filterJson);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
        if (!"AND".equals(filter.path("joinOperator").asText())) {
            throw new IllegalArgumentException("Only AND is supported");
        }
        List<Entity> found = store.query(null, Entity.class, (id, json) -> {
            for (JsonNode criterion : filter.path("filterCriteriaList")) {
                if (!"EQ".equals(criterion.path("operator").asText())) {
                    throw new IllegalArgumentException("Only EQ is supported");
                }
                String field = json.path(criterion.path("primaryOperand").path("name").asText()).asText(null);
                boolean equal = false;
                for (JsonNode value : criterion.path("secondaryOperand").path("values")) {
                    equal |= value.asText().equals(field);
                }
                if (!equal) {
                    return false;
                }
            }
            return true;
        });
        return new SearchResult(found.stream().skip(offset).limit(size).collect(Collectors.toList()));
    }
}
