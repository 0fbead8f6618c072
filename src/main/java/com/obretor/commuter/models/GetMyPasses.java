/*
 * Models one pass booking, with Gson annotations for mapping from JSON and a Parcelable form for
 * passing between Android components. Most fields come in an "up" and a "down" set, each with
 * first and last stop ETA text, timestamp, offset, timezone, id, landmark, coordinates, name, path
 * and zip, next to order, price, cancellation, link and add-on data. No setters exist: fields are
 * filled by JSON mapping or by the parcel constructor, and only the two public fields can be
 * assigned directly. writeToParcel and the parcel constructor together define one byte layout, so
 * they must change in lockstep.
 */
package com.obretor.commuter.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetMyPasses implements Parcelable {

    @Expose
    private Long adult;

    /**
     * Has no annotation, so default Gson naming looks for the key "addOns". It is parcelled as a
     * typed list of AcquiredLuggage.
     */
    private List<AcquiredLuggage> addOns;


    /**
     * As a primitive it reads false whenever the value is missing from the JSON, and it travels in
     * the parcel as a single 0/1 byte.
     */
    private boolean addOnsApplicableOnTrip;

    /**
     * Boxed so that a missing amount stays null instead of 0.0. The parcel keeps that null through
     * a flag byte written before the value.
     */
    @SerializedName("amount_in_usd")
    private Double amountInUsd;

    @SerializedName("cab_available")
    private String cabAvailable;

    @Expose
    private Double credits;

    /**
     * Starts as the empty string, so getCurrency returns "" rather than null unless another value
     * is assigned. Unparcelling restores the value that was written.
     */
    @Expose
    private String currency = "";
    @Expose
    private String description;

    @SerializedName("discount_amount")
    private Double discountAmount;

    /**
     * Declared as Object, so Gson stores whatever JSON shape arrives: a String, a Double, a
     * Boolean, a list or a map. It is parcelled with writeValue/readValue, which write and read a
     * type tag, rather than as a string.
     */
    @SerializedName("down_first_stop_eta")
    private Object downFirstStopEta;

    @SerializedName("down_first_stop_eta_offset")
    private String downFirstStopEtaOffset;

    @SerializedName("down_first_stop_eta_timestamp")
    private Long downFirstStopEtaTimestamp;

    @SerializedName("down_first_stop_eta_timezone")
    private String downFirstStopEtaTimezone;

    /**
     * Down-leg stop ids are strings, while the up-leg ids upFirstStopId and upLastStopId are Long.
     * The two kinds are therefore parcelled differently: writeString here, and a flag byte plus a
     * long for the up-leg ids.
     */
    @SerializedName("down_first_stop_id")
    private String downFirstStopId;

    @SerializedName("down_first_stop_landmark")
    private String downFirstStopLandmark;

    @SerializedName("down_first_stop_lat_long")
    private String downFirstStopLatLong;

    @SerializedName("down_first_stop_name")
    private String downFirstStopName;

    @SerializedName("down_first_stop_path")
    private String downFirstStopPath;

    @SerializedName("down_first_stop_zip")
    private String downFirstStopZip;

    @SerializedName("down_id")
    private String downId;

    @SerializedName("down_last_stop_eta")
    private String downLastStopEta;

    @SerializedName("down_last_stop_eta_offset")
    private String downLastStopEtaOffset;

    @SerializedName("down_last_stop_eta_timestamp")
    private Long downLastStopEtaTimestamp;

    @SerializedName("down_last_stop_eta_timezone")
    private String downLastStopEtaTimezone;

    @SerializedName("down_last_stop_id")
    private String downLastStopId;

    @SerializedName("down_last_stop_landmark")
    private String downLastStopLandmark;

    @SerializedName("down_last_stop_lat_long")
    private String downLastStopLatLong;

    @SerializedName("down_last_stop_name")
    private String downLastStopName;

    @SerializedName("down_last_stop_path")
    private String downLastStopPath;

    @SerializedName("down_last_stop_zip")
    private String downLastStopZip;

    @SerializedName("down_route_name")
    private String downRouteName;

    @SerializedName("drop_booking_id")
    private String dropBookingId;

    /**
     * Three states, null, true and false, which the parcel encodes as the bytes 0, 1 and 2 so that
     * null survives the round trip.
     */
    @SerializedName("drop_cab_cancelled")
    private Boolean dropCabCancelled;

    @SerializedName("end_date")
    private String endDate;

    /**
     * Held as a Long rather than a boolean, and returned unchanged by getIsCancelled, so callers
     * see null when the key is absent.
     */
    @SerializedName("is_cancelled")
    private Long isCancelled;

    @SerializedName("is_expired")
    private String isExpired;


    /**
     * Like downFirstStopEta, typed Object and parcelled through writeValue/readValue, so its
     * runtime type depends on the JSON it came from.
     */
    @SerializedName("coupon_code")
    private Object couponCode;

    @SerializedName("order_id")
    private Long orderId;

    @SerializedName("order_time")
    private String orderTime;

    public List<TransferStopDetails> bus_transfer_details;

    /**
     * Public primitive, false when absent, and written to the parcel as one 0/1 byte after
     * orderTime.
     */
    public boolean partner;

    @SerializedName("pass_reference")
    private String passReference;

    /**
     * Not carried by the parcel, so an unparcelled copy has null here and getPassengerList returns
     * null.
     */
    @Expose
    private List<PassengerInfo> passengerList;

    @SerializedName("pick_booking_id")
    private String pickBookingId;

    @SerializedName("pick_cab_cancelled")
    private Boolean pickCabCancelled;

    private List<BannerItem> policies;

    @Expose
    private String qrUrl;

    /**
     * Has no annotation, so default Gson naming matches the key "reschUrl" in camel case, unlike
     * the snake_case keys around it.
     */
    private String reschUrl;

    @SerializedName("return_date")
    private String returnDate;

    @SerializedName("route_name")
    private String routeName;

    @SerializedName("route_type")
    private String routeType;

    @SerializedName("time_zone")
    private String timeZone;

    @SerializedName("track_url")
    private String trackUrl;

    @SerializedName("transport_provider")
    private String transportProvider;

    @Expose
    private String type;

    @SerializedName("up_first_stop_eta")
    private String upFirstStopEta;

    @SerializedName("up_first_stop_eta_offset")
    private String upFirstStopEtaOffset;

    @SerializedName("up_first_stop_eta_timestamp")
    private Long upFirstStopEtaTimestamp;

    @SerializedName("up_first_stop_eta_timezone")
    private String upFirstStopEtaTimezone;

    /**
     * Boxed Long with a flag byte in the parcel, the same pattern as upId and upLastStopId.
     */
    @SerializedName("up_first_stop_id")
    private Long upFirstStopId;

    @SerializedName("up_first_stop_landmark")
    private String upFirstStopLandmark;

    @SerializedName("up_first_stop_lat_long")
    private String upFirstStopLatLong;

    @SerializedName("up_first_stop_name")
    private String upFirstStopName;

    @SerializedName("up_first_stop_path")
    private String upFirstStopPath;

    @SerializedName("up_first_stop_zip")
    private String upFirstStopZip;

    @SerializedName("up_id")
    private Long upId;

    @SerializedName("up_last_stop_eta")
    private String upLastStopEta;

    @SerializedName("up_last_stop_eta_offset")
    private String upLastStopEtaOffset;

    @SerializedName("up_last_stop_eta_timestamp")
    private Long upLastStopEtaTimestamp;

    @SerializedName("up_last_stop_eta_timezone")
    private String upLastStopEtaTimezone;

    @SerializedName("up_last_stop_id")
    private Long upLastStopId;

    @SerializedName("up_last_stop_landmark")
    private String upLastStopLandmark;

    @SerializedName("up_last_stop_lat_long")
    private String upLastStopLatLong;

    @SerializedName("up_last_stop_name")
    private String upLastStopName;

    @SerializedName("up_last_stop_path")
    private String upLastStopPath;

    @SerializedName("up_last_stop_zip")
    private String upLastStopZip;

    @SerializedName("up_route_name")
    private String upRouteName;


    public String getUpLastStopEtaTimezone() {
        return upLastStopEtaTimezone;
    }

    public String getDownFirstStopZip() {
        return downFirstStopZip;
    }
    public Long getUpLastStopId() {
        return upLastStopId;
    }
    public String getDownId() {
        return downId;
    }
    public String getUpLastStopLandmark() {
        return upLastStopLandmark;
    }
    public String getUpLastStopLatLong() {
        return upLastStopLatLong;
    }
    public String getUpLastStopName() {
        return upLastStopName;
    }
    public String getUpLastStopPath() {
        return upLastStopPath;
    }
    public Long getDownLastStopEtaTimestamp() {
        return downLastStopEtaTimestamp;
    }
    public String getUpLastStopZip() {
        return upLastStopZip;
    }
    public String getUpRouteName() {
        return upRouteName;
    }
    public String getDownLastStopEtaTimezone() {
        return downLastStopEtaTimezone;
    }
    public boolean isAddOnsApplicableOnTrip() {
        return addOnsApplicableOnTrip;
    }
    public boolean isPartner() {
        return partner;
    }
    public Object getDownLastStopId() {
        return downLastStopId;
    }
    public String getDownLastStopLatLong() {
        return downLastStopLatLong;
    }
    public String getDownLastStopName() {
        return downLastStopName;
    }
    public String getDownLastStopZip() {
        return downLastStopZip;
    }
    public String getDownRouteName() {
        return downRouteName;
    }
    public String getDropBookingId() {
        return dropBookingId;
    }
    public String getEndDate() {
        return endDate;
    }
    public Long getIsCancelled() {
        return isCancelled;
    }
    /**
     * Returns the stored list itself, not a copy, so changes a caller makes to it are seen through
     * this object. It is null when neither JSON nor the parcel supplied a list.
     */
    public List<AcquiredLuggage> getAddOns() {
        return addOns;
    }
    public String getIsExpired() {
        return isExpired;
    }
    public Long getAdult() {
        return adult;
    }
    public Long getOrderId() {
        return orderId;
    }
    public Double getAmountInUsd() {
        return amountInUsd;
    }
    public String getOrderTime() {
        return orderTime;
    }
    /**
     * Returns the same list object held in the public bus_transfer_details field.
     */
    public List<TransferStopDetails> getBusTransferDetails() {
        return bus_transfer_details;
    }
    public String getPassReference() {
        return passReference;
    }
    /**
     * 0 tells Android the flattened form holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
    public String getCabAvailable() {
        return cabAvailable;
    }
    public List<PassengerInfo> getPassengerList() {
        return passengerList;
    }
    public String getPickBookingId() {
        return pickBookingId;
    }
    public List<BannerItem> getPolicies() {
        return policies;
    }
    public String getType() {
        return type;
    }
    public Double getCredits() {
        return credits;
    }
    public String getQrUrl() {
        return qrUrl;
    }
    public String getCurrency() {
        return currency;
    }
    public String getReschUrl() {
        return reschUrl;
    }
    public Double getDiscountAmount() {
        return discountAmount;
    }
    public String getReturnDate() {
        return returnDate;
    }
    public String getRouteName() {
        return routeName;
    }
    public String getRouteType() {
        return routeType;
    }
    public Long getDownFirstStopEtaTimestamp() {
        return downFirstStopEtaTimestamp;
    }
    public String getTrackUrl() {
        return trackUrl;
    }
    public String getTransportProvider() {
        return transportProvider;
    }
    public String getUpFirstStopEta() {
        return upFirstStopEta;
    }
    public Long getUpFirstStopEtaTimestamp() {
        return upFirstStopEtaTimestamp;
    }
    public String getDownFirstStopEtaTimezone() {
        return downFirstStopEtaTimezone;
    }
    public String getUpFirstStopEtaTimezone() {
        return upFirstStopEtaTimezone;
    }
    public Long getUpFirstStopId() {
        return upFirstStopId;
    }
    public String getDownFirstStopLatLong() {
        return downFirstStopLatLong;
    }
    public String getUpFirstStopLandmark() {
        return upFirstStopLandmark;
    }
    public String getUpFirstStopLatLong() {
        return upFirstStopLatLong;
    }
    public String getUpFirstStopName() {
        return upFirstStopName;
    }
    public String getUpFirstStopPath() {
        return upFirstStopPath;
    }
    public String getUpFirstStopZip() {
        return upFirstStopZip;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout rule for every boxed number: one flag byte, then the value only if the flag is 1.
        // For example, adult = 3 writes byte 1 and then long 3, while adult = null writes only
        // byte 0, and the reader consumes no long.
        dest.writeByte((byte) (adult == null ? 0 : 1));
        if (adult != null) {
            dest.writeLong(adult);
        }
        dest.writeByte((byte) (amountInUsd == null ? 0 : 1));
        if (amountInUsd != null) {
            dest.writeDouble(amountInUsd);
        }
        // Parcel.writeString accepts null itself, and readString hands back null, so String fields
        // need no flag byte.
        dest.writeString(cabAvailable);
        dest.writeByte((byte) (credits == null ? 0 : 1));
        if (credits != null) {
            dest.writeDouble(credits);
        }
        dest.writeString(description);
        dest.writeByte((byte) (discountAmount == null ? 0 : 1));
        if (discountAmount != null) {
            dest.writeDouble(discountAmount);
        }
        dest.writeString(downFirstStopEtaOffset);
        dest.writeByte((byte) (downFirstStopEtaTimestamp == null ? 0 : 1));
        if (downFirstStopEtaTimestamp != null) {
            dest.writeLong(downFirstStopEtaTimestamp);
        }
        dest.writeString(downFirstStopEtaTimezone);
        dest.writeString(downFirstStopId);
        dest.writeString(downFirstStopLandmark);
        dest.writeString(downFirstStopLatLong);
        dest.writeString(downFirstStopName);
        dest.writeString(downFirstStopPath);
        dest.writeString(downFirstStopZip);
        dest.writeString(downId);
        dest.writeString(downLastStopEta);
        dest.writeString(downLastStopEtaOffset);
        dest.writeByte((byte) (downLastStopEtaTimestamp == null ? 0 : 1));
        if (downLastStopEtaTimestamp != null) {
            dest.writeLong(downLastStopEtaTimestamp);
        }
        dest.writeString(downLastStopEtaTimezone);
        dest.writeString(downLastStopId);
        dest.writeString(downLastStopLandmark);
        dest.writeString(downLastStopLatLong);
        dest.writeString(downLastStopName);
        dest.writeString(downLastStopPath);
        dest.writeString(downLastStopZip);
        dest.writeString(downRouteName);
        // passengerList, policies and bus_transfer_details are not written: their element types are
        // not Parcelable.
        dest.writeTypedList(addOns);
        dest.writeByte((byte) (addOnsApplicableOnTrip ? 1 : 0));
        dest.writeString(currency);
        // writeValue writes a type tag before the value, so any Parcel-supported type found in
        // this Object field can be read back. readValue in the constructor uses that tag.
        dest.writeValue(downFirstStopEta);
        dest.writeString(dropBookingId);
        // Tri-state encoding: null becomes 0, true becomes 1 and false becomes 2. The reader maps
        // 0 to null and everything else to (byte == 1), so 2 yields false.
        dest.writeByte((byte) (dropCabCancelled == null ? 0 : dropCabCancelled ? 1 : 2));
        dest.writeString(endDate);
        dest.writeByte((byte) (isCancelled == null ? 0 : 1));
        if (isCancelled != null) {
            dest.writeLong(isCancelled);
        }
        dest.writeString(isExpired);
        dest.writeValue(couponCode);
        dest.writeByte((byte) (orderId == null ? 0 : 1));
        if (orderId != null) {
            dest.writeLong(orderId);
        }
        dest.writeString(orderTime);
        // The primitive partner has no null state, so a plain 1/0 byte is enough.
        dest.writeByte((byte) (partner ? 1 : 0));
        dest.writeString(passReference);
        dest.writeString(pickBookingId);
        dest.writeByte((byte) (pickCabCancelled == null ? 0 : pickCabCancelled ? 1 : 2));
        dest.writeString(qrUrl);
        dest.writeString(reschUrl);
        dest.writeString(returnDate);
        dest.writeString(routeName);
        dest.writeString(routeType);
        dest.writeString(timeZone);
        dest.writeString(trackUrl);
        dest.writeString(transportProvider);
        dest.writeString(type);
        dest.writeString(upFirstStopEta);
        dest.writeString(upFirstStopEtaOffset);
        dest.writeByte((byte) (upFirstStopEtaTimestamp == null ? 0 : 1));
        if (upFirstStopEtaTimestamp != null) {
            dest.writeLong(upFirstStopEtaTimestamp);
        }
        dest.writeString(upFirstStopEtaTimezone);
        dest.writeByte((byte) (upFirstStopId == null ? 0 : 1));
        if (upFirstStopId != null) {
            dest.writeLong(upFirstStopId);
        }
        dest.writeString(upFirstStopLandmark);
        dest.writeString(upFirstStopLatLong);
        dest.writeString(upFirstStopName);
        dest.writeString(upFirstStopPath);
        dest.writeString(upFirstStopZip);
        dest.writeByte((byte) (upId == null ? 0 : 1));
        if (upId != null) {
            dest.writeLong(upId);
        }
        dest.writeString(upLastStopEta);
        dest.writeString(upLastStopEtaOffset);
        dest.writeByte((byte) (upLastStopEtaTimestamp == null ? 0 : 1));
        if (upLastStopEtaTimestamp != null) {
            dest.writeLong(upLastStopEtaTimestamp);
        }
        dest.writeString(upLastStopEtaTimezone);
        dest.writeByte((byte) (upLastStopId == null ? 0 : 1));
        if (upLastStopId != null) {
            dest.writeLong(upLastStopId);
        }
        dest.writeString(upLastStopLandmark);
        dest.writeString(upLastStopLatLong);
        dest.writeString(upLastStopName);
        dest.writeString(upLastStopPath);
        dest.writeString(upLastStopZip);
        dest.writeString(upRouteName);
    }
    /**
     * Reads each value in exactly the order writeToParcel wrote it, and every flag byte is
     * consumed before its value. Dropping or reordering one read shifts all later fields, for
     * example making a string read start inside a long.
     */
    protected GetMyPasses(Parcel in) {
        // Flag 0 means the writer skipped the long, so nothing more is read for adult.
        if (in.readByte() == 0) {
            adult = null;
        } else {
            adult = in.readLong();
        }
        if (in.readByte() == 0) {
            amountInUsd = null;
        } else {
            amountInUsd = in.readDouble();
        }
        cabAvailable = in.readString();
        if (in.readByte() == 0) {
            credits = null;
        } else {
            credits = in.readDouble();
        }
        description = in.readString();
        if (in.readByte() == 0) {
            discountAmount = null;
        } else {
            discountAmount = in.readDouble();
        }
        downFirstStopEtaOffset = in.readString();
        if (in.readByte() == 0) {
            downFirstStopEtaTimestamp = null;
        } else {
            downFirstStopEtaTimestamp = in.readLong();
        }
        downFirstStopEtaTimezone = in.readString();
        downFirstStopId = in.readString();
        downFirstStopLandmark = in.readString();
        downFirstStopLatLong = in.readString();
        downFirstStopName = in.readString();
        downFirstStopPath = in.readString();
        downFirstStopZip = in.readString();
        downId = in.readString();
        downLastStopEta = in.readString();
        downLastStopEtaOffset = in.readString();
        if (in.readByte() == 0) {
            downLastStopEtaTimestamp = null;
        } else {
            downLastStopEtaTimestamp = in.readLong();
        }
        downLastStopEtaTimezone = in.readString();
        downLastStopId = in.readString();
        downLastStopLandmark = in.readString();
        downLastStopLatLong = in.readString();
        downLastStopName = in.readString();
        downLastStopPath = in.readString();
        downLastStopZip = in.readString();
        downRouteName = in.readString();
        // Rebuilds each element through AcquiredLuggage.CREATOR, and returns null if the writer
        // marked the list as null.
        addOns = in.createTypedArrayList(AcquiredLuggage.CREATOR);
        addOnsApplicableOnTrip = in.readByte() != 0;
        currency = in.readString();
        // This class's loader is passed so readValue can resolve any class named in the tag that
        // writeValue stored.
        downFirstStopEta = in.readValue(getClass().getClassLoader());
        dropBookingId = in.readString();
        byte dropCabCancelledByte = in.readByte();
        // For example, byte 2 gives false, byte 1 gives true, and byte 0 gives null.
        dropCabCancelled = dropCabCancelledByte == 0 ? null : dropCabCancelledByte == 1;
        endDate = in.readString();
        if (in.readByte() == 0) {
            isCancelled = null;
        } else {
            isCancelled = in.readLong();
        }
        isExpired = in.readString();
        // Reads the tagged value written for couponCode, in the same position it was written,
        // between isExpired and the orderId flag.
        couponCode = in.readValue(getClass().getClassLoader());
        if (in.readByte() == 0) {
            orderId = null;
        } else {
            orderId = in.readLong();
        }
        orderTime = in.readString();
        // Any nonzero byte reads as true, matching the 1 written for true.
        partner = in.readByte() != 0;
        passReference = in.readString();
        pickBookingId = in.readString();
        byte pickCabCancelledByte = in.readByte();
        // Same 0/1/2 decoding as dropCabCancelled.
        pickCabCancelled = pickCabCancelledByte == 0 ? null : pickCabCancelledByte == 1;
        qrUrl = in.readString();
        reschUrl = in.readString();
        returnDate = in.readString();
        routeName = in.readString();
        routeType = in.readString();
        timeZone = in.readString();
        trackUrl = in.readString();
        transportProvider = in.readString();
        type = in.readString();
        upFirstStopEta = in.readString();
        upFirstStopEtaOffset = in.readString();
        // Each up-leg Long uses the flag-then-value pattern, read in the same sequence as written:
        // upFirstStopEtaTimestamp, upFirstStopId, upId, upLastStopEtaTimestamp, upLastStopId.
        if (in.readByte() == 0) {
            upFirstStopEtaTimestamp = null;
        } else {
            upFirstStopEtaTimestamp = in.readLong();
        }
        upFirstStopEtaTimezone = in.readString();
        if (in.readByte() == 0) {
            upFirstStopId = null;
        } else {
            upFirstStopId = in.readLong();
        }
        upFirstStopLandmark = in.readString();
        upFirstStopLatLong = in.readString();
        upFirstStopName = in.readString();
        upFirstStopPath = in.readString();
        upFirstStopZip = in.readString();
        if (in.readByte() == 0) {
            upId = null;
        } else {
            upId = in.readLong();
        }
        upLastStopEta = in.readString();
        upLastStopEtaOffset = in.readString();
        if (in.readByte() == 0) {
            upLastStopEtaTimestamp = null;
        } else {
            upLastStopEtaTimestamp = in.readLong();
        }
        upLastStopEtaTimezone = in.readString();
        if (in.readByte() == 0) {
            upLastStopId = null;
        } else {
            upLastStopId = in.readLong();
        }
        upLastStopLandmark = in.readString();
        upLastStopLatLong = in.readString();
        upLastStopName = in.readString();
        upLastStopPath = in.readString();
        upLastStopZip = in.readString();
        upRouteName = in.readString();
    }
    /**
     * Android finds this public static CREATOR to rebuild instances. newArray returns an array of
     * nulls of the requested size.
     */
    public static final Creator<GetMyPasses> CREATOR = new Creator<GetMyPasses>() {
        @Override
        public GetMyPasses createFromParcel(Parcel in) {
            return new GetMyPasses(in);
        }
        @Override
        public GetMyPasses[] newArray(int size) {
            return new GetMyPasses[size];
        }
    };
    public String getDownFirstStopName() {
        return downFirstStopName;
    }
    public Long getUpId() {
        return upId;
    }
    public String getUpLastStopEta() {
        return upLastStopEta;
    }
    public Long getUpLastStopEtaTimestamp() {
        return upLastStopEtaTimestamp;
    }
}
