/*
 * Gson maps the JSON "amenities" array into this wrapper, and getAmenities hands back the parsed
 * list.
 */
package com.obretor.commuter.models;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class AmenitiesResponse {

    @SerializedName("amenities")
    private ArrayList<AmenityInfo> amenities;

    /**
     * Returns the list exactly as Gson filled it, so it is null when the response had no
     * "amenities" key.
     */
    public ArrayList<AmenityInfo> getAmenities() {
        return amenities;
    }
}
