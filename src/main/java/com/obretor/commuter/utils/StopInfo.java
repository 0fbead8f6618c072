/*
 * Holds one stop's id, names, city, place id, notes and map coordinates, and parcels every field
 * so that it can travel inside OrderInfo. writeToParcel and the Parcel constructor use the same
 * order, with a presence byte before the nullable id.
 */
package com.obretor.commuter.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class StopInfo implements Parcelable {

    public String address;
    public String stopName;
    public Long stopId;
    public String city;
    public LatLng coordinates;
    public String placeId;
    public String notes;


    /**
     * The parameters come in a different order from the fields: id first, then name, address,
     * city, coordinates, place id and notes.
     */
    public StopInfo(Long stopId, String stopName, String address, String city, LatLng coordinates, String placeId, String notes) {
        this.stopName = stopName;
        this.stopId = stopId;
        this.address = address;
        this.city = city;
        this.coordinates = coordinates;
        this.placeId = placeId;
        this.notes = notes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field is written, so a stop read from a parcel keeps its notes.
        if (this.stopId == null) {
            // Presence byte for the boxed id: 0 alone for null, otherwise 1 followed by the long.
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.stopId);
        }
        dest.writeString(this.stopName);
        dest.writeString(this.address);
        dest.writeString(this.city);
        // LatLng is itself Parcelable, so it is nested and read back with its own class loader.
        dest.writeParcelable(this.coordinates, flags);
        dest.writeString(this.placeId);
        dest.writeString(this.notes);
    }

    /**
     * Reads in exactly the write order; swapping two string reads would silently swap, for
     * example, stopName and address.
     */
    protected StopInfo(Parcel in) {
        if (in.readByte() == 0) {
            this.stopId = null;
        } else {
            this.stopId = in.readLong();
        }
        this.stopName = in.readString();
        this.address = in.readString();
        this.city = in.readString();
        this.coordinates = in.readParcelable(LatLng.class.getClassLoader());
        this.placeId = in.readString();
        this.notes = in.readString();
    }

    /**
     * OrderInfo's readParcelable uses this to rebuild stops, so it must stay public, static and
     * named CREATOR.
     */
    public static final Parcelable.Creator<StopInfo> CREATOR = new Parcelable.Creator<StopInfo>() {
        @Override
        public StopInfo createFromParcel(Parcel source) {
            return new StopInfo(source);
        }

        @Override
        public StopInfo[] newArray(int size) {
            return new StopInfo[size];
        }
    };
}
