// Stand-in for the common module's semantic type of a column, found by analysis or set by hand.
package com.pb.spectrum.discovery.common.configuration;

public class SemanticValue {
    private String value;
    private Float probability;
    private Boolean manual;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Float getProbability() {
        return probability;
    }

    public void setProbability(Float probability) {
        this.probability = probability;
    }

    public Boolean getManual() {
        return manual;
    }
}
