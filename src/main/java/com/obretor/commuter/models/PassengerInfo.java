/*
 * Holds one passenger name, which Gson fills from the JSON key passenger_name.
 */
package com.obretor.commuter.models;

import com.google.gson.annotations.SerializedName;

public class PassengerInfo {
    @SerializedName("passenger_name")
    private String passengerName;

    public String getPassengerName() {
        return passengerName;
    }
}
