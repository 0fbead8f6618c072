/*
 * Holds the data for one route or stop entry on a map, plus the values that a deep link brings in.
 * Callers fill the fields with setters and read them with getters, and several pairs of methods
 * with different names read or write the same field, so a value set under one name shows up under
 * the other. The objects are plain and mutable, and nothing here checks or converts the values.
 */
package com.obretor.commuter.models;

import com.google.android.gms.maps.model.LatLng;

public class RouteMapInfo {
    /**
     * The String and LatLng fields start as null, and each getter returns null until its matching
     * setter runs.
     */
    String originName, destinationName, routeId;
    /**
     * Starts false; isActive and isRoundTrip both read it.
     */
    boolean active;
    /**
     * Start at 0; this class has getters for them but no setters.
     */
    long startTime, endTime;
    LatLng startLocation, centerLocation, waypointLocation, endLocation;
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

    // The callers' names for the fields above. A deep link keeps its target screen in routeId,
    // the route type ("C" or "L") in stopName, round trip in active, the source stop in
    // destinationName/endLocation, the destination stop in boardingStopName/startLocation, the
    // departure date in iconUrl and the email-booking token in label.
    String endLocationText, deepLinkValue, legIds = "";
    /**
     * Start at 0 and are read back through getPickStopId and getDropStopId.
     */
    long pickStopId, dropStopId;

    /**
     * getTargetScreen and getRouteId read the same field, and setTargetScreen and setRouteId both
     * overwrite it, so the last one called wins.
     */
    public String getTargetScreen() {
        return routeId;
    }

    public void setTargetScreen(String targetScreen) {
        this.routeId = targetScreen;
    }

    /**
     * Reads stopName, so a call to setStopName also changes the route type.
     */
    public String getRouteType() {
        return stopName;
    }

    public boolean isRoundTrip() {
        return active;
    }

    /**
     * The commuter and intercity pick names are the same field, which setDestinationName fills.
     */
    public String getCommuterPickName() {
        return destinationName;
    }

    public String getIntercityPickName() {
        return destinationName;
    }

    /**
     * Both drop-name getters read the field that setBoardingStopName fills.
     */
    public String getCommuterDropName() {
        return boardingStopName;
    }

    public String getIntercityDropName() {
        return boardingStopName;
    }

    /**
     * Both pick-location getters read the field that setEndLocation fills.
     */
    public LatLng getCommuterPickLatLng() {
        return endLocation;
    }

    public LatLng getIntercityPickLatLng() {
        return endLocation;
    }

    /**
     * Both drop-location getters read the field that setStartLocation fills.
     */
    public LatLng getCommuterDropLatLng() {
        return startLocation;
    }

    public LatLng getIntercityDropLatLng() {
        return startLocation;
    }

    /**
     * Starts as an empty string, so it returns "" and not null unless the field is reassigned.
     */
    public String getLegIds() {
        return legIds;
    }

    public long getPickStopId() {
        return pickStopId;
    }

    public long getDropStopId() {
        return dropStopId;
    }

    /**
     * Returns whatever setIconUrl last stored.
     */
    public String getDepartureDate() {
        return iconUrl;
    }

    public void setEndLocationText(String endLocationText) {
        this.endLocationText = endLocationText;
    }

    /**
     * Returns the text stored by setEndLocationText.
     */
    public String getReturnDate() {
        return endLocationText;
    }

    public void setDeepLinkValue(String deepLinkValue) {
        this.deepLinkValue = deepLinkValue;
    }

    /**
     * Returns the value stored by setLabel.
     */
    public String getEmail() {
        return label;
    }
}
