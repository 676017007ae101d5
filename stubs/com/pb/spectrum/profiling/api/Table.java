// Stand-in for the profiling module's description of a table to profile.
package com.pb.spectrum.profiling.api;

public class Table {
    private final String schema;
    private final String name;

    public Table(String schema, String name) {
        this.schema = schema;
        this.name = name;
    }
}
