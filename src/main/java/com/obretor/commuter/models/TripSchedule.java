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
}
