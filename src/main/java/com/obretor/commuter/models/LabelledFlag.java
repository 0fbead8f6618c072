/*
 * Pairs a label with a highlighted flag, both fixed by the constructor; only the label has a
 * getter.
 */
package com.obretor.commuter.models;

public class LabelledFlag {
    private String label;
    private boolean highlighted;

    public LabelledFlag(String label, boolean highlighted) {
        this.label = label;
        this.highlighted = highlighted;
    }
    public String getLabel() {
        return label;
    }
}
