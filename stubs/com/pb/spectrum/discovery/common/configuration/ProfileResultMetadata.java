// Stand-in for the common module's answer to a table's profile status.
package com.pb.spectrum.discovery.common.configuration;

public class ProfileResultMetadata {
    private final String connectionName;
    private final String tableName;
    private final boolean profiled;

    public ProfileResultMetadata(String connectionName, String tableName, boolean profiled) {
        this.connectionName = connectionName;
        this.tableName = tableName;
        this.profiled = profiled;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isProfiled() {
        return profiled;
    }
}
