// Stand-in for the host platform's data source description.
package com.pb.spectrum.api.metadata.datasourceinfo;

public class DataSourceInfo {
    private String dataSourceName;

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }
}
