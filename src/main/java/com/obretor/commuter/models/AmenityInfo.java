/*
 * Holds one amenity entry that Gson parses from the JSON keys named in the annotations, such as
 * "icon_url" for iconUrl; the getters only read the parsed fields.
 */
package com.obretor.commuter.models;

import com.google.gson.annotations.SerializedName;

public class AmenityInfo {

    @SerializedName("amenity")
    private String amenity;

    /**
     * A primitive int, so it reads 0 when the JSON leaves out "index".
     */
    @SerializedName("index")
    private int index;

    @SerializedName("icon_url")
    private String iconUrl;

    @SerializedName("route_type")
    private String routeType;

    public String getAmenity() {
        return amenity;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getIndex() {
        return index;
    }

    public String getRouteType() {
        return routeType;
    }
}
