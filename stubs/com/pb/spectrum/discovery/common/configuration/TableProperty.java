// Stand-in for the common module's table properties: the ids of the table's column entities.
package com.pb.spectrum.discovery.common.configuration;

import java.util.List;

public class TableProperty extends EntityProperty {
    private List<String> childIds;

    public List<String> getChildIds() {
        return childIds;
    }

    public void setChildIds(List<String> childIds) {
        this.childIds = childIds;
    }
}
