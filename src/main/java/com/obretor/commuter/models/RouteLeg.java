/*
 * Public-field record of one stop-to-stop leg: stop names, fare, distance in meters and duration
 * in milliseconds.
 */
package com.obretor.commuter.models;

import com.obretor.commuter.utils.StopInfo;

public class RouteLeg {
    public StopInfo fromStop;
    public StopInfo toStop;
    public double fare;
    public int distanceMeters;
    public long durationMillis;
    public String fromName;
    public String toName;
}
