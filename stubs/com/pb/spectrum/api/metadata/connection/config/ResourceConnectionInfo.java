// Stand-in for the host platform's connection description.
package com.pb.spectrum.api.metadata.connection.config;

public class ResourceConnectionInfo {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
