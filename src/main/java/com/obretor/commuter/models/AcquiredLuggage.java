/*
 * Holds one add-on item bought with a pass (name, icon link, id, count, amount, tax and an
 * auto-select int) and carries it between Android components as a Parcelable. Values are set once,
 * either by the public constructor or from a parcel, and afterwards are only read through getters.
 */
package com.obretor.commuter.models;

import android.os.Parcel;
import android.os.Parcelable;

public class AcquiredLuggage implements Parcelable {

    private double amt;
    private String iconUrl;
    private int id;
    private String name;
    private int quantity;
    private int autoSelect;
    private double tax;

    public AcquiredLuggage(String name, String iconUrl, int id, int quantity, double amt, int autoSelect,
                           double tax) {
        this.name = name;
        this.iconUrl = iconUrl;
        this.id = id;
        this.quantity = quantity;
        this.amt = amt;
        this.autoSelect = autoSelect;
        this.tax = tax;
    }

    public double getAmt() {
        return amt;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getTax() {
        return tax;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.autoSelect);
        dest.writeString(this.iconUrl);
        dest.writeInt(this.quantity);
        dest.writeDouble(this.amt);
        dest.writeDouble(this.tax);
    }

    /**
     * Reached through CREATOR, for example when GetMyPasses rebuilds its addOns list from a
     * parcel.
     */
    protected AcquiredLuggage(android.os.Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.autoSelect = in.readInt();
        this.iconUrl = in.readString();
        this.quantity = in.readInt();
        this.amt = in.readDouble();
        this.tax = in.readDouble();
    }

    public static final Parcelable.Creator<AcquiredLuggage> CREATOR = new Parcelable.Creator<AcquiredLuggage>() {
        @Override
        public AcquiredLuggage createFromParcel(android.os.Parcel source) {
            return new AcquiredLuggage(source);
        }

        @Override
        public AcquiredLuggage[] newArray(int size) {
            return new AcquiredLuggage[size];
        }
    };
}
