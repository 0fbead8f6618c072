/*
 * Holds one route selection, with its times, stops, seats, fares and add-ons, plus the search
 * session, and passes it between screens as a Parcelable. The Parcel constructor reads the values
 * in exactly the order writeToParcel writes them. Nullable Double fares each travel behind a
 * presence byte, booleans as single bytes, stops as nested Parcelables and add-ons as typed lists.
 * The methods at the end expose several existing fields under other names, so a setter under one
 * name changes what the matching getter under the other name returns.
 */
package com.obretor.commuter.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.obretor.commuter.utils.StopInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public class RouteSelectionData implements Parcelable {
    /**
     * Strings may be null; Parcel.writeString and readString carry a null through as null.
     */
    String originName, destinationName, routeCode, startStopName, endStopName, ticketCode, vehicleType,vehicleNumber, destinationCode;
    /**
     * These start at 0 and are parceled first, in this order; the id getters at the end read them.
     */
    long departureTime, arrivalTime, bookingTime;
    /**
     * The ints start at 0; seatNumber, stopCount and stopIndex are carried through the parcel.
     */
    int stopCount, seatLimit, seatCount, seatNumber,passengerCount,selectedIndex;
    /**
     * These are boxed so that null can stand for a fee that was never set; each parceled one is
     * written behind a presence byte so that the null survives the trip.
     */
    Double minFare, maxFare, surcharge, totalAmount, taxAmount, addOnAmount, discountAmount, serviceFee, insuranceFee,
            luggageFee, cancellationFee, convenienceFee, processingFee, seatFee, extraFee, originLatitude, originLongitude;
    /**
     * Each stop is written as a nested Parcelable and read back through the StopInfo class loader.
     */
    StopInfo boardingStop, alightingStop;
    /**
     * Each boolean is written as one byte, 1 or 0.
     */
    boolean refundable,returnTrip, oneWay;
    String boardingStopName,remark;
    int stopIndex, luggageLimit;
    /**
     * These start as empty lists so that callers can add to them at once; a setter or unparceling
     * can later replace them.
     */
    ArrayList<LuggageAddOnModel> luggageAddOns=new ArrayList<>(), returnLuggageAddOns=new ArrayList<>();
    JSONObject rawJson;

    /**
     * Makes an empty selection: the Doubles are null, the numbers are 0 and the two luggage lists
     * are empty.
     */
    public RouteSelectionData() {
    }

    /**
     * Every read uses up bytes from the stream, so if this order differs from writeToParcel by
     * even one field, each later field reads the wrong bytes.
     */
    protected RouteSelectionData(Parcel in) {
        departureTime = in.readLong();
        arrivalTime = in.readLong();
        bookingTime = in.readLong();
        // A presence byte of 0 means null and no double follows. For example, if the byte is 1 and
        // the double is 2.5, minFare becomes 2.5; if the byte is 0, the next read is already
        // maxFare's presence byte.
        if (in.readByte() == 0) {
            minFare = null;
        } else {
            minFare = in.readDouble();
        }
        if (in.readByte() == 0) {
            maxFare = null;
        } else {
            maxFare = in.readDouble();
        }
        if (in.readByte() == 0) {
            surcharge = null;
        } else {
            surcharge = in.readDouble();
        }
        // The plain ints and strings come next and have no presence byte.
        stopCount = in.readInt();
        startStopName = in.readString();
        endStopName = in.readString();
        seatNumber = in.readInt();
        // The class loader lets the Parcel find the CREATOR of StopInfo; a stop that was written
        // as null comes back as null.
        boardingStop = in.readParcelable(StopInfo.class.getClassLoader());
        alightingStop = in.readParcelable(StopInfo.class.getClassLoader());
        routeCode = in.readString();
        // Any non-zero byte reads as true, which matches the 1 that the writer uses for true.
        refundable = in.readByte() != 0;
        vehicleType = in.readString();
        vehicleNumber = in.readString();
        returnTrip = in.readByte() != 0;
        oneWay = in.readByte() != 0;
        remark = in.readString();
        stopIndex = in.readInt();
        // The fee block uses the same presence-byte pattern, in the same order the writer uses,
        // from totalAmount through extraFee.
        if (in.readByte() == 0) {
            totalAmount = null;
        } else {
            totalAmount = in.readDouble();
        }
        if (in.readByte() == 0) {
            taxAmount = null;
        } else {
            taxAmount = in.readDouble();
        }
        if (in.readByte() == 0) {
            addOnAmount = null;
        } else {
            addOnAmount = in.readDouble();
        }
        if (in.readByte() == 0) {
            discountAmount = null;
        } else {
            discountAmount = in.readDouble();
        }
        if (in.readByte() == 0) {
            serviceFee = null;
        } else {
            serviceFee = in.readDouble();
        }
        if (in.readByte() == 0) {
            insuranceFee = null;
        } else {
            insuranceFee = in.readDouble();
        }
        if (in.readByte() == 0) {
            luggageFee = null;
        } else {
            luggageFee = in.readDouble();
        }
        if (in.readByte() == 0) {
            cancellationFee = null;
        } else {
            cancellationFee = in.readDouble();
        }
        if (in.readByte() == 0) {
            convenienceFee = null;
        } else {
            convenienceFee = in.readDouble();
        }
        if (in.readByte() == 0) {
            processingFee = null;
        } else {
            processingFee = in.readDouble();
        }
        if (in.readByte() == 0) {
            seatFee = null;
        } else {
            seatFee = in.readDouble();
        }
        if (in.readByte() == 0) {
            extraFee = null;
        } else {
            extraFee = in.readDouble();
        }
        // Each list is rebuilt with LuggageAddOnModel.CREATOR; a list that was written as null
        // comes back as null, not as an empty list.
        luggageAddOns = in.createTypedArrayList(LuggageAddOnModel.CREATOR);
        returnLuggageAddOns = in.createTypedArrayList(LuggageAddOnModel.CREATOR);
        // These four primitive doubles are read last and have no presence byte, so a value that
        // was never set comes back as 0.0.
        ticketPrice = in.readDouble();
        facilityFee = in.readDouble();
        bookingFee = in.readDouble();
        taxRate = in.readDouble();
    }

    public void setOriginLongitude(Double originLongitude) {
        this.originLongitude = originLongitude;
    }

    public int getStopIndex() {
        return stopIndex;
    }

    public void setBoardingStopName(String boardingStopName) {
        this.boardingStopName = boardingStopName;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSurcharge(Double surcharge) {
        this.surcharge = surcharge;
    }

    public void setRawJson(JSONObject rawJson) {
        this.rawJson = rawJson;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show up here.
     */
    public void setLuggageAddOns(ArrayList<LuggageAddOnModel> luggageAddOns) {
        this.luggageAddOns = luggageAddOns;
    }

    public int getStopCount() {
        return stopCount;
    }

    public void setStopIndex(int stopIndex) {
        this.stopIndex = stopIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public StopInfo getBoardingStop() {
        return boardingStop;
    }

    public void setStopCount(int stopCount) {
        this.stopCount = stopCount;
    }

    public void setBoardingStop(StopInfo boardingStop) {
        this.boardingStop = boardingStop;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public void setOriginLatitude(Double originLatitude) {
        this.originLatitude = originLatitude;
    }

    public Double getOriginLatitude() {
        return originLatitude;
    }

    public void setOriginName(String originName) {
        this.originName = originName;
    }

    public void setTicketCode(String ticketCode) {
        this.ticketCode = ticketCode;
    }

    public void setMinFare(Double minFare) {
        this.minFare = minFare;
    }

    public void setRouteCode(String routeCode) {
        this.routeCode = routeCode;
    }

    public void setPassengerCount(int passengerCount) {
        this.passengerCount = passengerCount;
    }

    /**
     * Like setLuggageAddOns, this keeps the caller's list itself for the return leg.
     */
    public void setReturnLuggageAddOns(ArrayList<LuggageAddOnModel> returnLuggageAddOns) {
        this.returnLuggageAddOns = returnLuggageAddOns;
    }

    public void setTaxAmount(Double taxAmount) {
        this.taxAmount = taxAmount;
    }

    public void setLuggageLimit(int luggageLimit) {
        this.luggageLimit = luggageLimit;
    }

    public String getOriginName() {
        return originName;
    }

    public void setCancellationFee(Double cancellationFee) {
        this.cancellationFee = cancellationFee;
    }

    public Double getMinFare() {
        return minFare;
    }

    public void setConvenienceFee(Double convenienceFee) {
        this.convenienceFee = convenienceFee;
    }

    public String getRouteCode() {
        return routeCode;
    }

    public void setProcessingFee(Double processingFee) {
        this.processingFee = processingFee;
    }

    public int getPassengerCount() {
        return passengerCount;
    }

    public void setExtraFee(Double extraFee) {
        this.extraFee = extraFee;
    }

    public Double getTaxAmount() {
        return taxAmount;
    }

    public void setSeatFee(Double seatFee) {
        this.seatFee = seatFee;
    }

    public int getLuggageLimit() {
        return luggageLimit;
    }

    public void setDepartureTime(long departureTime) {
        this.departureTime = departureTime;
    }

    public int getSeatNumber() {
        return seatNumber;
    }

    public Double getCancellationFee() {
        return cancellationFee;
    }

    public void setStartStopName(String startStopName) {
        this.startStopName = startStopName;
    }

    public Double getMaxFare() {
        return maxFare;
    }

    public Double getConvenienceFee() {
        return convenienceFee;
    }

    public void setOneWay(boolean oneWay) {
        this.oneWay = oneWay;
    }

    public int getSeatCount() {
        return seatCount;
    }

    public Double getProcessingFee() {
        return processingFee;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public long getBookingTime() {
        return bookingTime;
    }

    public Double getExtraFee() {
        return extraFee;
    }

    public void setReturnTrip(boolean returnTrip) {
        this.returnTrip = returnTrip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public StopInfo getAlightingStop() {
        return alightingStop;
    }

    public Double getSeatFee() {
        return seatFee;
    }

    public void setArrivalTime(long arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public long getDepartureTime() {
        return departureTime;
    }

    public void setTotalAmount(Double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getStartStopName() {
        return startStopName;
    }

    public void setSeatLimit(int seatLimit) {
        this.seatLimit = seatLimit;
    }

    public String getDestinationCode() {
        return destinationCode;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Double getOriginLongitude() {
        return originLongitude;
    }

    public long getArrivalTime() {
        return arrivalTime;
    }

    public void setEndStopName(String endStopName) {
        this.endStopName = endStopName;
    }

    public String getBoardingStopName() {
        return boardingStopName;
    }

    public Double getTotalAmount() {
        return totalAmount;
    }

    public void setAddOnAmount(Double addOnAmount) {
        this.addOnAmount = addOnAmount;
    }

    public int getSeatLimit() {
        return seatLimit;
    }

    public void setDiscountAmount(Double discountAmount) {
        this.discountAmount = discountAmount;
    }

    public String getEndStopName() {
        return endStopName;
    }

    public void setServiceFee(Double serviceFee) {
        this.serviceFee = serviceFee;
    }

    public Double getSurcharge() {
        return surcharge;
    }

    public Double getAddOnAmount() {
        return addOnAmount;
    }

    public void setLuggageFee(Double luggageFee) {
        this.luggageFee = luggageFee;
    }

    public Double getDiscountAmount() {
        return discountAmount;
    }

    public void setInsuranceFee(Double insuranceFee) {
        this.insuranceFee = insuranceFee;
    }

    public Double getServiceFee() {
        return serviceFee;
    }

    public Double getLuggageFee() {
        return luggageFee;
    }

    public JSONObject getRawJson() {
        return rawJson;
    }

    public Double getInsuranceFee() {
        return insuranceFee;
    }

    public boolean isOneWay() {
        return oneWay;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public boolean isReturnTrip() {
        return returnTrip;
    }

    public void setSeatNumber(int seatNumber) {
        this.seatNumber = seatNumber;
    }

    public void setMaxFare(Double maxFare) {
        this.maxFare = maxFare;
    }

    public void setRefundable(boolean refundable) {
        this.refundable = refundable;
    }

    public void setSeatCount(int seatCount) {
        this.seatCount = seatCount;
    }

    public ArrayList<LuggageAddOnModel> getLuggageAddOns() {
        return luggageAddOns;
    }

    public void setBookingTime(long bookingTime) {
        this.bookingTime = bookingTime;
    }

    public void setAlightingStop(StopInfo alightingStop) {
        this.alightingStop = alightingStop;
    }

    public void setDestinationCode(String destinationCode) {
        this.destinationCode = destinationCode;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(departureTime);
        parcel.writeLong(arrivalTime);
        parcel.writeLong(bookingTime);
        // A null fare writes only the byte 0. A set fare writes the byte 1 and then the value; for
        // example, 2.5 becomes the bytes for 1 followed by 2.5.
        if (minFare == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(minFare);
        }
        if (maxFare == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(maxFare);
        }
        if (surcharge == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(surcharge);
        }
        parcel.writeInt(stopCount);
        parcel.writeString(startStopName);
        parcel.writeString(endStopName);
        parcel.writeInt(seatNumber);
        // The flags i are passed on to the nested stops; a null stop is written as null, and the
        // reader turns it back into null.
        parcel.writeParcelable(boardingStop, i);
        parcel.writeParcelable(alightingStop, i);
        parcel.writeString(routeCode);
        // true becomes 1 and false becomes 0, which the reader turns back with a != 0 test.
        parcel.writeByte((byte) (refundable ? 1 : 0));
        parcel.writeString(vehicleType);
        parcel.writeString(vehicleNumber);
        parcel.writeByte((byte) (returnTrip ? 1 : 0));
        parcel.writeByte((byte) (oneWay ? 1 : 0));
        parcel.writeString(remark);
        parcel.writeInt(stopIndex);
        // The same presence-byte pattern repeats for each fee, in the reader's order from
        // totalAmount through extraFee.
        if (totalAmount == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(totalAmount);
        }
        if (taxAmount == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(taxAmount);
        }
        if (addOnAmount == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(addOnAmount);
        }
        if (discountAmount == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(discountAmount);
        }
        if (serviceFee == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(serviceFee);
        }
        if (insuranceFee == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(insuranceFee);
        }
        if (luggageFee == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(luggageFee);
        }
        if (cancellationFee == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(cancellationFee);
        }
        if (convenienceFee == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(convenienceFee);
        }
        if (processingFee == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(processingFee);
        }
        if (seatFee == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(seatFee);
        }
        if (extraFee == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(extraFee);
        }
        // Each add-on is written with its own writeToParcel, and the list's length is written
        // first so that the reader knows how many to rebuild.
        parcel.writeTypedList(luggageAddOns);
        parcel.writeTypedList(returnLuggageAddOns);
        // These are written last as plain doubles, matching the last four reads in the
        // constructor.
        parcel.writeDouble(ticketPrice);
        parcel.writeDouble(facilityFee);
        parcel.writeDouble(bookingFee);
        parcel.writeDouble(taxRate);
    }

    /**
     * Android looks up this static field by name to rebuild a selection from a Parcel, and it uses
     * newArray when it needs an array of them.
     */
    public static final Creator<RouteSelectionData> CREATOR = new Creator<RouteSelectionData>() {
        @Override
        public RouteSelectionData createFromParcel(Parcel in) {
            return new RouteSelectionData(in);
        }

        @Override
        public RouteSelectionData[] newArray(int size) {
            return new RouteSelectionData[size];
        }
    };

    // The screens' names: the selected route id and its source and destination stop ids are
    // departureTime, arrivalTime and bookingTime, the travel date is vehicleType, and the search
    // session keeps the departure search response in rawJson and the search payloads below.
    // The route's prices are filled by the route list.
    boolean seatsFull;
    /**
     * These primitive prices start at 0.0 and are parceled at the end, so an unset price reads as
     * 0.0 and never as null.
     */
    double ticketPrice, facilityFee, bookingFee, taxRate;

    /**
     * Reads departureTime, which setDepartureTime fills; because that long is parceled first, the
     * route id survives the trip between screens.
     */
    public long getRouteId() {
        return departureTime;
    }

    /**
     * Reads arrivalTime, which setArrivalTime fills.
     */
    public long getSrcStopId() {
        return arrivalTime;
    }

    /**
     * Reads bookingTime, which setBookingTime fills.
     */
    public long getDestStopId() {
        return bookingTime;
    }

    /**
     * Reads vehicleType, so setVehicleType is the call that stores the travel date.
     */
    public String getTravelDate() {
        return vehicleType;
    }

    /**
     * getDepartureResponse, getRawJson, setRawJson and updateSearchResult all share rawJson; an
     * update replaces the whole object, and nothing merges the old and new values.
     */
    public JSONObject getDepartureResponse() {
        return rawJson;
    }

    public void updateSearchResult(JSONObject searchResult) {
        this.rawJson = searchResult;
    }

    // The departure search payload is also read as getRouteCode() and the return one as
    // getVehicleNumber() (route sorting, the return tab, pricing's retry).
    public void setApiData(String apiData) {
        // setApiData, setSearchJson and setRouteCode all overwrite routeCode, so whichever runs
        // last decides what getSearchJson and getRouteCode return.
        this.routeCode = apiData;
    }

    public String getSearchJson() {
        return routeCode;
    }

    public void setSearchJson(String searchJson) {
        this.routeCode = searchJson;
    }

    /**
     * setReturnQuery, setReturnSearchJson and setVehicleNumber all write vehicleNumber, and the
     * value is carried through the parcel as a string.
     */
    public void setReturnQuery(String returnQuery) {
        this.vehicleNumber = returnQuery;
    }

    public String getReturnSearchJson() {
        return vehicleNumber;
    }

    public void setReturnSearchJson(String returnSearchJson) {
        this.vehicleNumber = returnSearchJson;
    }

    /**
     * seatsFull has a setter in this class but no getter.
     */
    public void setSeatsFull(boolean seatsFull) {
        this.seatsFull = seatsFull;
    }

    public double getTicketPrice() {
        return ticketPrice;
    }

    /**
     * The price is stored as given, and no other amount here is worked out from it.
     */
    public void setTicketPrice(double ticketPrice) {
        this.ticketPrice = ticketPrice;
    }

    public double getFacilityFee() {
        return facilityFee;
    }

    public void setFacilityFee(double facilityFee) {
        this.facilityFee = facilityFee;
    }

    public double getBookingFee() {
        return bookingFee;
    }

    public void setBookingFee(double bookingFee) {
        this.bookingFee = bookingFee;
    }

    public double getTaxRate() {
        return taxRate;
    }

    /**
     * The rate is stored as given, and nothing here applies it to the price.
     */
    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }
}
