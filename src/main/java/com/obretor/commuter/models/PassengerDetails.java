/*
 * Holds one passenger's name, country code and phone number as mutable strings and parcels them in
 * that order. Several accessor pairs share fields: getName/setName use passengerName, and
 * getPhone/setPhone and getPhoneNumber/setPhoneNumber both use psgrPhnNum, so a write through any
 * one of them is seen through all.
 */
package com.obretor.commuter.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PassengerDetails implements Parcelable {
    /**
     * Package-private, so other classes in this package can read or replace these fields directly
     * without going through the setters.
     */
    String passengerName;
    String countryCode;
    String psgrPhnNum;

    /**
     * Leaves all three strings null until the setters run. writeString accepts null, so a partly
     * filled instance still parcels.
     */
    public PassengerDetails() {
    }

    /**
     * Public, and reads the strings in the order writeToParcel writes them: passengerName, then
     * countryCode, then psgrPhnNum. If the two are not kept in step, name and phone are silently
     * swapped, since all three are strings.
     */
    public PassengerDetails(Parcel in) {
        this.passengerName = in.readString();
        this.countryCode = in.readString();
        this.psgrPhnNum = in.readString();
    }


    public String getPassengerName() {
        return passengerName;
    }

    public String getPsgrPhnNum() {
        return psgrPhnNum;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setPsgrPhnNum(String psgrPhnNum) {
        this.psgrPhnNum = psgrPhnNum;
    }

    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.passengerName);
        dest.writeString(this.countryCode);
        dest.writeString(this.psgrPhnNum);
    }

    /**
     * Android uses this public static CREATOR to rebuild instances from a parcel; newArray gives
     * an array of nulls.
     */
    public static final Creator<PassengerDetails> CREATOR = new Creator<PassengerDetails>() {
        @Override
        public PassengerDetails createFromParcel(Parcel source) {
            return new PassengerDetails(source);
        }

        @Override
        public PassengerDetails[] newArray(int size) {
            return new PassengerDetails[size];
        }
    };

    public String getName() {
        return passengerName;
    }

    public void setName(String name) {
        this.passengerName = name;
    }

    public String getPhone() {
        return psgrPhnNum;
    }

    public void setPhone(String phone) {
        this.psgrPhnNum = phone;
    }

    public String getPhoneNumber() {
        return psgrPhnNum;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.psgrPhnNum = phoneNumber;
    }
}
