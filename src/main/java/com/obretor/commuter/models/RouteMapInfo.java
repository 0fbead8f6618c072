package com.obretor.commuter.models;

import com.google.android.gms.maps.model.LatLng;

/**
 * Plain holder with no constructor. Fields are package-private, so classes in this package may set
 * them directly as well as through the setters here.
 */
public class RouteMapInfo {
    String originName, destinationName, routeId;
    boolean active;
    /**
     * startTime and endTime have getters but no setters here, so they read 0 unless assigned
     * directly.
     */
    long startTime, endTime;
    /**
     * The LatLng fields are null until set, and centerLocation and waypointLocation have no setter
     * in this class.
     */
    LatLng startLocation, centerLocation, waypointLocation, endLocation;
    /**
     * alightingStopName, routeName and stopCode have getters only here, so they stay null unless
     * assigned directly.
     */
    String stopType, stopName, alightingStopName, boardingStopName, label, iconUrl, description, routeName, stopCode, stopId;
    String subtitle, shortName,note;

    public void setBoardingStopName(String boardingStopName) {
        this.boardingStopName = boardingStopName;
    }

    public void setEndLocation(LatLng endLocation) {
        this.endLocation = endLocation;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public void setStartLocation(LatLng startLocation) {
        this.startLocation = startLocation;
    }

    public void setStopId(String stopId) {
        this.stopId = stopId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getOriginName() {
        return originName;
    }

    public LatLng getCenterLocation() {
        return centerLocation;
    }

    public String getAlightingStopName() {
        return alightingStopName;
    }

    public String getRouteName() {
        return routeName;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getStopCode() {
        return stopCode;
    }

    public LatLng getWaypointLocation() {
        return waypointLocation;
    }

    public String getStopType() {
        return stopType;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getNote() {
        return note;
    }

    public String getBoardingStopName() {
        return boardingStopName;
    }

    public LatLng getEndLocation() {
        return endLocation;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public LatLng getStartLocation() {
        return startLocation;
    }

    public String getStopId() {
        return stopId;
    }

    public String getDescription() {
        return description;
    }

    public String getStopName() {
        return stopName;
    }

    public String getRouteId() {
        return routeId;
    }

    public boolean isActive() {
        return active;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setStopType(String stopType) {
        this.stopType = stopType;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
