package com.obretor.commuter.models;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Serialization works only while every field type is serializable; Calendar and the boxed Boolean
 * are.
 */
public class TripSchedule implements Serializable {

    String originName,destinationName, routeId, status, vehicleCode;
    long duration;
    /**
     * Boxed Boolean, so null stays distinct from false, while the primitive active defaults to
     * false.
     */
    Boolean favorite;
    boolean active;
    Calendar startDate, endDate;

    public Calendar getStartDate() {
        return startDate;
    }

    public long getDuration() {
        return duration;
    }

    public String getOriginName() {
        return originName;
    }

    public String getVehicleCode() {
        return vehicleCode;
    }

    public String getRouteId() {
        return routeId;
    }

    public String getStatus() {
        return status;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Stores the caller's Calendar itself, not a copy, so mutating it afterwards changes this
     * schedule.
     */
    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setOriginName(String originName) {
        this.originName = originName;
    }

    public void setVehicleCode(String vehicleCode) {
        this.vehicleCode = vehicleCode;
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    // The pass screen's names for the fields above, as the pass list fills them: the route type
    // is the status, the pass id the duration, a booked cab active, the route name the route
    // id, the end date the start date, the pass reference the origin name, the pass type
    // ("date" or "month") the destination name and a round trip favorite.
    public void setRouteType(String routeType) {
        this.status = routeType;
    }

    public void setPassId(long passId) {
        this.duration = passId;
    }

    public void setCabBooked(boolean cabBooked) {
        this.active = cabBooked;
    }

    public void setRouteName(String routeName) {
        this.routeId = routeName;
    }

    public void setDate(Calendar date) {
        this.startDate = date;
    }

    public void setPassReference(String passReference) {
        this.originName = passReference;
    }

    public void setPassType(String passType) {
        this.destinationName = passType;
    }

    public void setRoundTrip(Boolean roundTrip) {
        this.favorite = roundTrip;
    }
}
