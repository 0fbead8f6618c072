package com.obretor.commuter.models;

public class PassengerInfo {
    /**
     * No setter or constructor assigns passengerName, so a plain new instance returns null.
     */
    @li.c_2("passenger_name")
    private String passengerName;

    public String getPassengerName() {
        return passengerName;
    }
}
