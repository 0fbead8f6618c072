package com.obretor.commuter.models;

import java.util.ArrayList;

import li.c_2;

public class AmenitiesResponse {

    @c_2("amenities")
    private ArrayList<AmenityInfo> amenities;

    /**
     * Returns the stored list itself; it is null until a value is assigned.
     */
    public ArrayList<AmenityInfo> getAmenities() {
        return amenities;
    }
}
