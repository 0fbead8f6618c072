package com.obretor.commuter.models;

/**
 * enabled and visible both start false, and label starts null.
 */
public class SettingToggle {
    String label;
    boolean enabled;
    boolean visible;

    public String getLabel() {
        return label;
    }



    public boolean isEnabled() {
        return enabled;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setVisible(boolean visible) {

        this.visible = visible;
    }

    public void setEnabled(boolean b) {
        this.enabled = b;
    }
}
