// Stand-in for the common module's record that maps each connection name to its store index.
package com.pb.spectrum.discovery.common.configuration;

import java.util.HashMap;
import java.util.Map;

public class ConnectionIndexEntity {
    private Map<String, String> connectionNameIndexMap = new HashMap<>();

    public Map<String, String> getConnectionNameIndexMap() {
        return connectionNameIndexMap;
    }
}
