/*
 * Mutable holder read and written through getters and setters. It holds two groups of values: a
 * place (address, contact, coordinates, two corner points, opening flags, rating, price level,
 * start and end times) and a saved route search with pick-up and drop-off stops for commuter and
 * intercity routes. Each method reads or writes exactly one field, so nothing in the class ties
 * one field to another or checks values.
 */
package app.places;

import com.google.android.gms.maps.model.LatLng;

public class PlaceDetails {

    /**
     * Reference fields start as null and stay null until their setters are called.
     */
    private String address;
    private String phoneNumber;
    private String name;
    private String description;
    private String placeId;
    private String iconUrl;
    /**
     * Starts false; setSelected is the only method that touches it.
     */
    private boolean selected;

    private LatLng position;
    private LatLng origin;
    /**
     * northeast and southwest are set separately, and nothing checks that they form a valid pair
     * of corners.
     */
    private LatLng northeast;
    private LatLng southwest;
    /**
     * openNow and permanentlyClosed are boxed, so null (never set) is kept apart from false.
     */
    private Boolean openNow;
    private Boolean permanentlyClosed;
    /**
     * rating and priceLevel are whole numbers and default to 0, so 0 cannot be told apart from
     * "not set".
     */
    private long rating;
    private long priceLevel;
    /**
     * startTime and endTime default to 0, and nothing checks that endTime is not before startTime.
     */
    private long startTime;
    private long endTime;

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setOpenNow(Boolean openNow) {
        this.openNow = openNow;
    }

    public void setNortheast(LatLng northeast) {
        this.northeast = northeast;
    }


    public void setAddress(String address) {
        this.address = address;
    }

    public void setPermanentlyClosed(Boolean permanentlyClosed) {
        this.permanentlyClosed = permanentlyClosed;
    }

    public String getPlaceId() {
        return placeId;
    }

    public LatLng getSouthwest() {
        return southwest;
    }

    public String getName() {
        return name;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getDescription() {
        return description;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getPriceLevel() {
        return priceLevel;
    }

    public long getRating() {
        return rating;
    }

    public LatLng getOrigin() {
        return origin;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Returns a Boolean that may be null; a caller that unboxes it into a boolean gets a
     * NullPointerException in that case.
     */
    public Boolean getOpenNow() {
        return openNow;
    }

    public LatLng getNortheast() {
        return northeast;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Same null case as getOpenNow: null until setPermanentlyClosed is called.
     */
    public Boolean getPermanentlyClosed() {
        return permanentlyClosed;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSouthwest(LatLng southwest) {
        this.southwest = southwest;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setPriceLevel(long priceLevel) {
        this.priceLevel = priceLevel;
    }

    public void setRating(long rating) {
        this.rating = rating;
    }

    public void setOrigin(LatLng origin) {
        this.origin = origin;
    }

    // The saved search form of the booking screen ("last_search"): one set of stops for each
    // route type, the route and its legs.
    private String commuterPickName;
    private String commuterDropName;
    private LatLng commuterPickLatLng;
    private LatLng commuterDropLatLng;
    /**
     * Stop ids are primitive longs, so an unset stop reads as 0 rather than null.
     */
    private long commuterPickStopId;
    private long commuterDropStopId;
    private String intercityPickName;
    private String intercityDropName;
    private LatLng intercityPickLatLng;
    private LatLng intercityDropLatLng;
    private long intercityPickStopId;
    private long intercityDropStopId;
    /**
     * All leg ids are kept in one String; this class neither splits nor checks it.
     */
    private String legIds;
    private String routeName;
    /**
     * All three flags start false; commuterSaved has a setter but no getter in this class.
     */
    private boolean intercity, roundTrip, commuterSaved;

    public String getCommuterPickName() {
        return commuterPickName;
    }

    public void setCommuterPickName(String commuterPickName) {
        this.commuterPickName = commuterPickName;
    }

    public String getCommuterDropName() {
        return commuterDropName;
    }

    public void setCommuterDropName(String commuterDropName) {
        this.commuterDropName = commuterDropName;
    }

    public LatLng getCommuterPickLatLng() {
        return commuterPickLatLng;
    }

    public void setCommuterPickLatLng(LatLng commuterPickLatLng) {
        this.commuterPickLatLng = commuterPickLatLng;
    }

    public LatLng getCommuterDropLatLng() {
        return commuterDropLatLng;
    }

    public void setCommuterDropLatLng(LatLng commuterDropLatLng) {
        this.commuterDropLatLng = commuterDropLatLng;
    }

    public long getCommuterPickStopId() {
        return commuterPickStopId;
    }

    public void setCommuterPickStopId(long commuterPickStopId) {
        this.commuterPickStopId = commuterPickStopId;
    }

    public long getCommuterDropStopId() {
        return commuterDropStopId;
    }

    public void setCommuterDropStopId(long commuterDropStopId) {
        this.commuterDropStopId = commuterDropStopId;
    }

    public String getIntercityPickName() {
        return intercityPickName;
    }

    public void setIntercityPickName(String intercityPickName) {
        this.intercityPickName = intercityPickName;
    }

    public String getIntercityDropName() {
        return intercityDropName;
    }

    public void setIntercityDropName(String intercityDropName) {
        this.intercityDropName = intercityDropName;
    }

    public LatLng getIntercityPickLatLng() {
        return intercityPickLatLng;
    }

    public void setIntercityPickLatLng(LatLng intercityPickLatLng) {
        this.intercityPickLatLng = intercityPickLatLng;
    }

    public LatLng getIntercityDropLatLng() {
        return intercityDropLatLng;
    }

    public void setIntercityDropLatLng(LatLng intercityDropLatLng) {
        this.intercityDropLatLng = intercityDropLatLng;
    }

    public long getIntercityPickStopId() {
        return intercityPickStopId;
    }

    public void setIntercityPickStopId(long intercityPickStopId) {
        this.intercityPickStopId = intercityPickStopId;
    }

    public long getIntercityDropStopId() {
        return intercityDropStopId;
    }

    public void setIntercityDropStopId(long intercityDropStopId) {
        this.intercityDropStopId = intercityDropStopId;
    }

    public String getLegIds() {
        return legIds;
    }

    public void setLegIds(String legIds) {
        this.legIds = legIds;
    }

    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    /**
     * Reports only the stored flag; it does not look at which of the commuter or intercity fields
     * are filled.
     */
    public boolean isIntercity() {
        return intercity;
    }

    public void setIntercity(boolean intercity) {
        this.intercity = intercity;
    }

    public boolean isRoundTrip() {
        return roundTrip;
    }

    public void setRoundTrip(boolean roundTrip) {
        this.roundTrip = roundTrip;
    }

    public void setCommuterSaved(boolean commuterSaved) {
        this.commuterSaved = commuterSaved;
    }
}
