// Stand-in for the host platform's connection registry: each connection name maps to a JDBC URL
// in a properties file, read at every lookup.
package com.pb.spectrum.api.metadata.connection;

import com.pb.spectrum.api.metadata.datasourceinfo.DataSourceInfo;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class ConnectionRegistry {
    private final String settingsFile;

    public ConnectionRegistry(String settingsFile) {
        this.settingsFile = settingsFile;
    }

    public DataSourceInfo getDataSourceInfo(String connectionName) {
        DataSourceInfo dataSourceInfo = new DataSourceInfo();
        dataSourceInfo.setDataSourceName(connectionName);
        return dataSourceInfo;
    }

    public Connection getConnection(String connectionName) throws ResourceConnectionException {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(settingsFile))) {
            settings.load(reader);
            return DriverManager.getConnection(settings.getProperty(connectionName));
        } catch (IOException | SQLException e) {
            throw new ResourceConnectionException("Cannot connect to \"" + connectionName + "\"", e);
        }
    }
}
