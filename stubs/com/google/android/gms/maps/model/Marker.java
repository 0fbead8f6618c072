// Stand-in for Google Maps' Marker: a marker that a stand-in GoogleMap holds.
package com.google.android.gms.maps.model;

public final class Marker {
    public final String title;
    public final BitmapDescriptor icon;
    private LatLng position;
    public boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
