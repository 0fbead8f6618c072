/*
 * Mutable holder for one place: latitude and longitude as doubles plus address, city, region and
 * country text, each set and read on its own. Nothing links the coordinates to the text, so
 * callers must fill both.
 */
package com.obretor.commuter.models;

public class MapLocation {
    /**
     * Primitive doubles default to 0.0, so an unset location reads as 0, 0 rather than as missing.
     */
    private double latitude;
    private double longitude;
    private String addressLine;
    private String cityName;
    private String regionName;
    private String countryName;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddressLine() {
        return addressLine;
    }

    public String getCityName() {
        return cityName;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAddressLine(String addressLine) {
        this.addressLine = addressLine;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }
}
