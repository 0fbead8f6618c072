/*
 * Carries one luggage add-on between Android components as a Parcelable. The protected constructor
 * reads the fields back in a fixed order, writeToParcel writes them in that same order, and
 * CREATOR is how Android calls the constructor. The getters at the end read the same fields under
 * other names.
 */
package com.obretor.commuter.models;

import android.os.Parcel;
import android.os.Parcelable;

public class RescheduleAddOnLuggage  implements Parcelable{

    /**
     * The fields are public, so code can set them directly; no setters are defined here.
     */
    public int id;
    public int addOnId;
    public int reqdSpace, orderId, qty;
    public double amt, addOnAmt, totalAmtInUsd, totalAmt, tax;
    public String name, currency, addOnDesc, iconUrl;

    /**
     * The reads must follow writeToParcel field for field, with the ints first, then the strings,
     * then the doubles, because a Parcel holds no field names.
     */
    protected RescheduleAddOnLuggage(Parcel in) {
        id = in.readInt();
        addOnId = in.readInt();
        reqdSpace = in.readInt();
        orderId = in.readInt();
        qty = in.readInt();
        name = in.readString();
        iconUrl = in.readString();
        currency = in.readString();
        addOnDesc = in.readString();
        amt = in.readDouble();
        addOnAmt = in.readDouble();
        totalAmtInUsd = in.readDouble();
        totalAmt = in.readDouble();
        tax = in.readDouble();
    }

    /**
     * Android finds this static field by its name when it rebuilds instances from a Parcel or
     * makes arrays of them.
     */
    public static final Creator<RescheduleAddOnLuggage> CREATOR = new Creator<RescheduleAddOnLuggage>() {
        @Override
        public RescheduleAddOnLuggage createFromParcel(Parcel in) {
            return new RescheduleAddOnLuggage(in);
        }

        @Override
        public RescheduleAddOnLuggage[] newArray(int size) {
            return new RescheduleAddOnLuggage[size];
        }
    };

    public int getAddOnId() {
        return addOnId;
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

    public int getQty() {
        return qty;
    }

    public double getTax() {
        return tax;
    }

    public double getTotalAmt() {
        return totalAmt;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Same order as the Parcel constructor reads
        parcel.writeInt(id);
        parcel.writeInt(addOnId);
        parcel.writeInt(reqdSpace);
        parcel.writeInt(orderId);
        parcel.writeInt(qty);
        parcel.writeString(name);
        parcel.writeString(iconUrl);
        parcel.writeString(currency);
        parcel.writeString(addOnDesc);
        parcel.writeDouble(amt);
        parcel.writeDouble(addOnAmt);
        parcel.writeDouble(totalAmtInUsd);
        parcel.writeDouble(totalAmt);
        parcel.writeDouble(tax);
    }

    // The screens' names for the fields above: an add-on is matched and shown by its name, amt
    // is the unit price.
    public String getAddOnType() {
        return name;
    }

    /**
     * Returns the same name as getName and getAddOnType.
     */
    public String getDisplayName() {
        return name;
    }

    public int getQuantity() {
        return qty;
    }

    /**
     * getPrice and getAmount both return amt unchanged; for example, amt 12.5 with qty 3 still
     * gives 12.5, because nothing here multiplies by qty.
     */
    public double getPrice() {
        return amt;
    }

    public double getAmount() {
        return amt;
    }

    /**
     * Returns the same tax value as getTax.
     */
    public double getTaxAmount() {
        return tax;
    }
}
