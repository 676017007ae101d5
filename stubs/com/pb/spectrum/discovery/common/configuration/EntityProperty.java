// Stand-in for the common module's base of entity properties.
package com.pb.spectrum.discovery.common.configuration;

public class EntityProperty {
    private String dataSourceConnectionName;

    public String getDataSourceConnectionName() {
        return dataSourceConnectionName;
    }

    public void setDataSourceConnectionName(String dataSourceConnectionName) {
        this.dataSourceConnectionName = dataSourceConnectionName;
    }
}
