// Stand-in for the common module's discovered entity: a table or a column of a connection.
package com.pb.spectrum.discovery.common.configuration;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

public class Entity {
    private String id;
    private String name;
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
    private EntityProperty properties;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EntityProperty getProperties() {
        return properties;
    }

    public void setProperties(EntityProperty properties) {
        this.properties = properties;
    }
}
