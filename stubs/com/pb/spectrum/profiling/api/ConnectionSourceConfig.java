// Stand-in for the profiling module's source of a task: a data source and its tables.
package com.pb.spectrum.profiling.api;

import com.pb.spectrum.api.metadata.datasourceinfo.DataSourceInfo;

import java.util.List;

public class ConnectionSourceConfig {
    private DataSourceInfo dataSourceInfo;
    private List<Table> tables;

    public DataSourceInfo getDataSourceInfo() {
        return dataSourceInfo;
    }

    public void setDataSourceInfo(DataSourceInfo dataSourceInfo) {
        this.dataSourceInfo = dataSourceInfo;
    }

    public void setTables(List<Table> tables) {
        this.tables = tables;
    }
}
