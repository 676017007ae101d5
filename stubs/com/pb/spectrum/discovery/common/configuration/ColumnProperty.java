// Stand-in for the common module's column properties: the column's semantic types.
package com.pb.spectrum.discovery.common.configuration;

import java.util.List;

public class ColumnProperty extends EntityProperty {
    private List<SemanticValue> semanticType;

    public List<SemanticValue> getSemanticType() {
        return semanticType;
    }

    public void setSemanticType(List<SemanticValue> semanticType) {
        this.semanticType = semanticType;
    }
}
