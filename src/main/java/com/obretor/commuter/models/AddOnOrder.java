/*
 * Records a request for some quantity of one add-on on one trip as three immutable ints. The same
 * order, addOnId, tripId and quantity, is used by the constructor, writeToParcel and the parcel
 * constructor.
 */
package com.obretor.commuter.models;

import android.os.Parcel;
import android.os.Parcelable;

public class AddOnOrder implements Parcelable {
    private int addOnId;
    private int tripId;
    private int quantity;

    /**
     * Arguments come as (addOnId, tripId, quantity), the parcel order below and the callers' order.
     */
    public AddOnOrder(int addOnId, int tripId, int quantity) {
        this.addOnId = addOnId;
        this.quantity = quantity;
        this.tripId = tripId;
    }

    public int getAddOnId() {
        return addOnId;
    }

    public int getTripId() {
        return tripId;
    }

    public int getQuantity() {
        return quantity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The reading constructor takes the three ints in this same order. Since all three are
        // ints, a swap would not fail at runtime; it would silently exchange ids and quantity.
        dest.writeInt(this.addOnId);
        dest.writeInt(this.tripId);
        dest.writeInt(this.quantity);
    }

    protected AddOnOrder(Parcel in) {
        this.addOnId = in.readInt();
        this.tripId = in.readInt();
        this.quantity = in.readInt();
    }

    public static final Parcelable.Creator<AddOnOrder> CREATOR = new Parcelable.Creator<AddOnOrder>() {
        @Override
        public AddOnOrder createFromParcel(Parcel source) {
            return new AddOnOrder(source);
        }

        @Override
        public AddOnOrder[] newArray(int size) {
            return new AddOnOrder[size];
        }
    };

    /**
     * Returns addOnId, the same value as getAddOnId. The class has no separate order id.
     */
    public int getId() {
        return addOnId;
    }
}
