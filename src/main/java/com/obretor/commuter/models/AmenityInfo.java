package com.obretor.commuter.models;

import li.c_2;

public class AmenityInfo {

    @c_2("amenity")
    private String amenity;

    @c_2("index")
    private int index;

    @c_2("icon_url")
    private String iconUrl;

    @c_2("route_type")
    private String routeType;

    public String getAmenity() {
        return amenity;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * index is a primitive int, so it reads 0 when no value was assigned, never null.
     */
    public int getIndex() {
        return index;
    }

    public String getRouteType() {
        return routeType;
    }
}
