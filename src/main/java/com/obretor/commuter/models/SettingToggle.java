/*
 * Holds a label with enabled and visible flags, reached both by plain names and by guest-login
 * names. Both sets share the three fields, so setGuestLogin(true) makes isEnabled return true.
 */
package com.obretor.commuter.models;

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

    // MainActivity's names: the guest-login screen is the label, guest login is enabled and
    // logged in is visible.
    public String getGuestLoginScreen() {
        return label;
    }

    public void setGuestLoginScreen(String screen) {
        this.label = screen;
    }

    public boolean isGuestLogin() {
        return enabled;
    }

    public void setGuestLogin(boolean guestLogin) {
        this.enabled = guestLogin;
    }

    /**
     * Shares visible with setVisible; the last call wins, and no getter reads it back.
     */
    public void setLoggedIn(boolean loggedIn) {
        this.visible = loggedIn;
    }
}
