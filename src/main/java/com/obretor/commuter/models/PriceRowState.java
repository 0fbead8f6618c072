/*
 * Keeps one price row's state: whether it is checked, the View that shows it and the JSON row
 * behind it. Its fields are package-private, so classes in the same package can use them directly.
 */
package com.obretor.commuter.models;

import android.view.View;

import org.json.JSONObject;

public class PriceRowState {
    boolean checked;
    View view;
    JSONObject json;
    /**
     * Defaults to "$" until setCurrencySymbol replaces it.
     */
    String currencySymbol="$";

    public JSONObject getJson() {
        return json;
    }

    public View getView() {
        return view;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setView(View view) {
        this.view = view;
    }
}
