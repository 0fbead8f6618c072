/*
 * Holds the state of one booking as it moves between screens, and travels between them as a
 * Parcelable. Most fields are plain values behind getters and setters, but many are reused under
 * other names through the alias accessors further down, so one field can be written by several
 * setters and the last write wins. Two setters also write a second field: setPassengerCount
 * updates vehicleType, and setRoundTrip updates accepted. writeToParcel and the Parcel constructor
 * handle a fixed subset of fields in one shared order, and every other field comes back with its
 * declared default after a round trip.
 */
package com.obretor.commuter.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.obretor.commuter.models.LuggageAddOnModel;
import com.obretor.commuter.models.PassengerDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class OrderInfo implements Parcelable {
    StopInfo pickupStop;
    StopInfo dropoffStop;
    StopInfo finalStop;
    /**
     * viaStop and finalStop are read back as the return leg's stops through getReturnPickupStop,
     * getDownPickStop, getReturnDropoffStop and getDownDropStop.
     */
    StopInfo viaStop;
    String bookingCode;
    List<Date> departureDates;
    List<Date> returnDates;
    int adultCount;
    int childCount;
    /**
     * Defaults to 1. setPassengerCount and setVehicleType both overwrite it, and getMemberCount
     * reads it back.
     */
    Integer vehicleType = 1;
    double weight;
    double distance;
    String optionsJson;
    String paymentMethod;
    // Prices
    Double originalPrice = 0d;
    /**
     * Starts at 0 rather than null, so writeToParcel writes a presence byte of 1 and then the
     * value; only an explicit setFinalPrice(null) makes it write the single 0 byte.
     */
    Double finalPrice = 0d;
    double baseFare;
    double surcharge;
    double luggageFee;
    double serviceFee;
    double taxAmount;
    double totalPrice;
    double discountAmount;
    double insuranceFee;
    Double cancellationFee;
    Double refundAmount;
    boolean cancelled;
    /**
     * The booking step. setStatus and setStep both write it, getBookingStep and getTripType both
     * read it, and resetSelection treats 2 as the return leg.
     */
    int status = 0;
    String currency;
    String timeZone;
    String remark;

    // Contact info
    String customerName;
    String customerPhone;
    String contactEmail;

    List<String> tags;
    String note;
    List<String> attachments;
    /**
     * Null until set. These boxed ids and timestamps are parcelled behind a presence byte, so null
     * survives a round trip.
     */
    Long createdAt = null;
    Long updatedAt = null;
    Integer driverId = null;
    Integer rideId = null;
    String driverName = null;
    /**
     * Defaults to 1 and is not parcelled, so a copy read from a parcel reports 1 whatever was set.
     */
    int passengerCount = 1;
    Double rate = null;
    boolean roundTrip = false;
    /**
     * Null until setAccepted or setRoundTrip is called, and parcelled as one of three byte values
     * so that null survives.
     */
    Boolean accepted;
    /**
     * Null means not set; getApproved, isIntercity and isLongDistance all read null as false.
     */
    Boolean approved;
    Double rating = 0.0;
    Double tipAmount = 0.0;
    boolean prepaid = false;
    boolean urgent = false;

    /**
     * Reads confirmedFlag, declared just below; the flag is not parcelled, so a copy read from a
     * parcel reports false.
     */
    public boolean getConfirmed() {
        return confirmedFlag;
    }
    boolean confirmedFlag = false;
    ArrayList<PassengerDetails> passengers;
    boolean paid = false;
    Double deposit = 0.0;
    Double balance = 0.0;
    int seatCount;
    int luggageCount, childSeats;
    int vehicleCount = 1;
    boolean refundable = false;
    /**
     * setLuggageAddOns and setExtraLuggageAddOns store the given list itself, null included, in
     * place of these empty lists.
     */
    ArrayList<LuggageAddOnModel> luggageAddOns = new ArrayList<>();
    ArrayList<LuggageAddOnModel> extraLuggageAddOns = new ArrayList<>();
    Double promoDiscount = 0d;
    Double bonus = 0d;

    public void setInsuranceFee(double insuranceFee) {
        this.insuranceFee = insuranceFee;
    }

    public Integer getVehicleType() {
        return vehicleType;
    }

    public boolean getUrgent() {
        return urgent;
    }

    public void setFinalPrice(Double finalPrice) {
        this.finalPrice = finalPrice;
    }

    public StopInfo getDropoffStop() {
        return dropoffStop;
    }

    public boolean getRefundable() {
        return refundable;
    }

    public void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean getRoundTrip() {
        return roundTrip;
    }

    public void setDriverId(Integer driverId) {
        this.driverId = driverId;
    }

    public boolean getCancelled() {
        return cancelled;
    }

    public void setAccepted(Boolean accepted) {
        this.accepted = accepted;
    }

    public boolean getPaid() {
        return paid;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public Double getRating() {
        return rating;
    }

    public boolean getPrepaid() {
        return prepaid;
    }

    /**
     * Worked order: setPassengerCount(3) followed by setVehicleType(1) leaves getPassengerCount at
     * 3 but getVehicleType and getMemberCount at 1, because the later call wins for vehicleType.
     */
    public void setPassengerCount(int passengerCount) {
        this.passengerCount = passengerCount;
        // Screens read the passenger count through getVehicleType().
        this.vehicleType = passengerCount;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmedFlag = confirmed;
    }

    /**
     * Stores the text form, so later edits to the JSONObject are not reflected here. A null
     * argument clears it.
     */
    public void setOptionsJson(JSONObject optionsJson) {
        this.optionsJson = optionsJson == null ? null : optionsJson.toString();
    }

    public StopInfo getPickupStop() {
        return pickupStop;
    }

    public void setRate(Double rate) {
        this.rate = rate;
    }

    public void setDeposit(Double deposit) {
        this.deposit = deposit;
    }

    public void setLuggageCount(int luggageCount) {
        this.luggageCount = luggageCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public Double getOriginalPrice() {
        return originalPrice;
    }

    public void setDepartureDates(List<Date> departureDates) {
        this.departureDates = departureDates;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setCancellationFee(Double cancellationFee) {
        this.cancellationFee = cancellationFee;
    }

    public void setBaseFare(double baseFare) {
        this.baseFare = baseFare;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setDiscountAmount(double discountAmount) {
        this.discountAmount = discountAmount;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
    }

    public void setRefundable(boolean refundable) {
        this.refundable = refundable;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    public void setPrepaid(boolean prepaid) {
        this.prepaid = prepaid;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setApproved(Boolean approved) {
        this.approved = approved;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setLuggageAddOns(ArrayList<LuggageAddOnModel> luggageAddOns) {
        this.luggageAddOns = luggageAddOns;
    }

    public Integer getRideId() {
        return rideId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getSeatCount() {
        return seatCount;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public int getVehicleCount() {
        return vehicleCount;
    }

    public void setVehicleType(Integer vehicleType) {
        this.vehicleType = vehicleType;
    }

    public ArrayList<PassengerDetails> getPassengers() {
        return passengers;
    }

    public void setDropoffStop(StopInfo dropoffStop) {
        this.dropoffStop = dropoffStop;
    }

    public List<String> getAttachments() {
        return attachments;
    }

    public void setRating(Double rating) {
        this.rating = rating;
    }

    /**
     * Adds one to passengerCount only. Unlike setPassengerCount it leaves vehicleType alone, so
     * setPassengerCount(3) followed by this gives a count of 4 and a vehicle type still at 3.
     */
    public void incrementPassengerCount() {
        passengerCount++;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setPickupStop(StopInfo pickupStop) {
        this.pickupStop = pickupStop;
    }

    public Double getRate() {
        return rate;
    }

    public String getBookingCode() {
        return bookingCode;
    }

    public void setOriginalPrice(Double originalPrice) {
        this.originalPrice = originalPrice;
    }

    public int getLuggageCount() {
        return luggageCount;
    }

    public int getChildSeats() {
        return childSeats;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public String getCurrency() {
        return currency;
    }

    public StopInfo getFinalStop() {
        return finalStop;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public Double getTipAmount() {
        return tipAmount;
    }

    public void setRideId(Integer rideId) {
        this.rideId = rideId;
    }

    public ArrayList<LuggageAddOnModel> getExtraLuggageAddOns() {
        return extraLuggageAddOns;
    }

    public void setSeatCount(int seatCount) {
        this.seatCount = seatCount;
    }

    public StopInfo getViaStop() {
        return viaStop;
    }

    public void setVehicleCount(int vehicleCount) {
        this.vehicleCount = vehicleCount;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setPassengers(ArrayList<PassengerDetails> passengers) {
        this.passengers = passengers;
    }

    public int getStatus() {
        return status;
    }

    public Double getBalance() {
        return balance;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public int getAdultCount() {
        return adultCount;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setRefundAmount(Double refundAmount) {
        this.refundAmount = refundAmount;
    }

    public double getLuggageFee() {
        return luggageFee;
    }

    public void setBookingCode(String bookingCode) {
        this.bookingCode = bookingCode;
    }

    /**
     * Maps null to false, so the boxed result is never null. Example: before any setApproved or
     * setIntercity call, it returns false.
     */
    public Boolean getApproved() {
        return approved != null && approved;
    }

    public double getServiceFee() {
        return serviceFee;
    }

    public void setChildSeats(int childSeats) {
        this.childSeats = childSeats;
    }

    public double getSurcharge() {
        return surcharge;
    }

    public void setReturnDates(List<Date> returnDates) {
        this.returnDates = returnDates;
    }

    public Double getFinalPrice() {
        return finalPrice;
    }

    public void setFinalStop(StopInfo finalStop) {
        this.finalStop = finalStop;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public void setTipAmount(Double tipAmount) {
        this.tipAmount = tipAmount;
    }

    public ArrayList<LuggageAddOnModel> getLuggageAddOns() {
        return luggageAddOns;
    }

    public Integer getDriverId() {
        return driverId;
    }

    public void setExtraLuggageAddOns(ArrayList<LuggageAddOnModel> extraLuggageAddOns) {
        this.extraLuggageAddOns = extraLuggageAddOns;
    }

    /**
     * Unlike getApproved, this returns the stored value as it is, null included.
     */
    public Boolean getAccepted() {
        return accepted;
    }

    public void setViaStop(StopInfo viaStop) {
        this.viaStop = viaStop;
    }

    public String getNote() {
        return note;
    }

    public int getPassengerCount() {
        return passengerCount;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public Double getDeposit() {
        return deposit;
    }

    /**
     * accepted follows every later setRoundTrip call, but the reverse does not hold: setAccepted
     * changes neither roundTrip nor isRoundTrip.
     */
    public void setRoundTrip(boolean roundTrip) {
        this.roundTrip = roundTrip;
        // Screens read the round-trip flag through getAccepted().
        this.accepted = roundTrip;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public String getRemark() {
        return remark;
    }

    public void setAdultCount(int adultCount) {
        this.adultCount = adultCount;
    }

    public double getDistance() {
        return distance;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public List<String> getTags() {
        return tags;
    }

    public double getWeight() {
        return weight;
    }

    public void setLuggageFee(double luggageFee) {
        this.luggageFee = luggageFee;
    }

    public double getBaseFare() {
        return baseFare;
    }

    public void setServiceFee(double serviceFee) {
        this.serviceFee = serviceFee;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public void setSurcharge(double surcharge) {
        this.surcharge = surcharge;
    }

    // The callers' names for the fields above. The search form stores the route name in
    // customerName, the stop names in contactEmail and driverName, the travel and return dates
    // in currency and timeZone, the months in tags, the month-pass text in note, intercity in
    // approved and rescheduling in refundable. The stop screen and pricing store the leg in
    // remark, the return route name in customerPhone, the onward pass, route and price in
    // rideId, createdAt and originalPrice, and the return ones in driverId, updatedAt and
    // finalPrice. status is the booking step; paid and optionsJson are the applied voucher.
    boolean couponEnabled, returnSearch, edited, dateSelected;
    /**
     * None of these plain fields is written by writeToParcel, so a copy read from a parcel holds
     * them at their declared defaults: false, 0, null, and 0 for returnTax.
     */
    Double returnTax = 0d;
    String taxTitle, taxDescription;
    int partnerType, returnPartnerType, priceQuoteFlag, returnPriceQuoteFlag;

    public String getRouteName() {
        return customerName;
    }

    public void setRouteName(String routeName) {
        this.customerName = routeName;
    }

    /**
     * Returns whichever of setPickName, setPickStopName or setContactEmail wrote last, because all
     * three share contactEmail.
     */
    public String getSrcStopName() {
        return contactEmail;
    }

    public void setPickName(String pickName) {
        this.contactEmail = pickName;
    }

    public void setPickStopName(String pickStopName) {
        this.contactEmail = pickStopName;
    }

    /**
     * setDropName, setDropStopName and setDriverName all share driverName; the last write is what
     * this returns.
     */
    public String getDestStopName() {
        return driverName;
    }

    public void setDropName(String dropName) {
        this.driverName = dropName;
    }

    public void setDropStopName(String dropStopName) {
        this.driverName = dropStopName;
    }

    /**
     * True only when both names are non-null, and an empty string counts as present. Example:
     * after setPickName("A") alone it returns false.
     */
    public boolean hasStopNames() {
        return contactEmail != null && driverName != null;
    }

    public String getTravelDate() {
        return currency;
    }

    public void setTravelDate(String travelDate) {
        this.currency = travelDate;
    }

    public String getReturnDate() {
        return timeZone;
    }

    public void setReturnDate(String returnDate) {
        this.timeZone = returnDate;
    }

    public void setTravelDates(List<Date> travelDates) {
        this.departureDates = travelDates;
    }

    public void setMonths(List<String> months) {
        this.tags = months;
    }

    /**
     * getMonths, getTravelMonths, getTripList and getTags all return the same stored list, not a
     * copy, so a change made through one is seen by all of them and goes into the next parcel.
     */
    public List<String> getMonths() {
        return tags;
    }

    public List<String> getTravelMonths() {
        return tags;
    }

    public List<String> getTripList() {
        return tags;
    }

    public void setMonthPass(String monthPass) {
        this.note = monthPass;
    }

    public void setIntercity(boolean intercity) {
        this.approved = intercity;
    }

    public boolean isIntercity() {
        return getApproved();
    }

    public boolean isLongDistance() {
        return getApproved();
    }

    public boolean isRoundTrip() {
        return roundTrip;
    }

    /**
     * Goes through setRoundTrip, so accepted changes too.
     */
    public void setReturnTrip(boolean returnTrip) {
        setRoundTrip(returnTrip);
    }

    public void setRescheduling(boolean rescheduling) {
        this.refundable = rescheduling;
    }

    /**
     * isReschedule and isEditMode both report refundable, which setRescheduling and setRefundable
     * write; setEdited writes a separate field that neither of them reads.
     */
    public boolean isReschedule() {
        return refundable;
    }

    public boolean isEditMode() {
        return refundable;
    }

    /**
     * setVoucherAvailable and setVoucherApplicable write the same couponEnabled flag, so the later
     * call decides isCouponEnabled.
     */
    public void setVoucherAvailable(boolean available) {
        this.couponEnabled = available;
    }

    public void setVoucherApplicable(boolean applicable) {
        this.couponEnabled = applicable;
    }

    public boolean isCouponEnabled() {
        return couponEnabled;
    }

    /**
     * An intercity round trip searches its return leg last, so its results are the return search's
     * (a commuter round trip is one search).
     */
    public boolean isReturnSearch() {
        // Example: roundTrip true with approved still null gives false, because getApproved maps
        // null to false.
        return roundTrip && getApproved();
    }

    public void setDateSelected(boolean dateSelected) {
        this.dateSelected = dateSelected;
    }

    public void setPassengerDetails(ArrayList<PassengerDetails> passengerDetails) {
        this.passengers = passengerDetails;
    }

    /**
     * The names are stored in attachments, so getAttachments returns them and they are parcelled
     * as a string list.
     */
    public void setPassengerNames(List<String> passengerNames) {
        this.attachments = passengerNames;
    }

    public void setRouteType(String leg) {
        this.remark = leg;
    }

    public String getReturnRouteName() {
        return customerPhone;
    }

    public void setReturnRouteName(String returnRouteName) {
        this.customerPhone = returnRouteName;
    }

    public StopInfo getUpPickStop() {
        return pickupStop;
    }

    public StopInfo getUpDropStop() {
        return dropoffStop;
    }

    public StopInfo getDownPickStop() {
        return viaStop;
    }

    public StopInfo getDownDropStop() {
        return finalStop;
    }

    public StopInfo getReturnPickupStop() {
        return viaStop;
    }

    public StopInfo getReturnDropoffStop() {
        return finalStop;
    }

    public Double getTicketPrice() {
        return originalPrice;
    }

    public Double getReturnTicketPrice() {
        return finalPrice;
    }

    public Integer getUpPassId() {
        return rideId;
    }

    public Integer getDownPassId() {
        return driverId;
    }

    public Long getUpId() {
        return createdAt;
    }

    public Long getDownId() {
        return updatedAt;
    }

    public Integer getMemberCount() {
        return vehicleType;
    }

    public int getBookingStep() {
        return status;
    }

    /**
     * Reads the same status as getBookingStep, so setStep and setStatus change both.
     */
    public int getTripType() {
        return status;
    }

    public void setStep(int step) {
        this.status = step;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    /** The voucher fields are cleared by their setters; nothing else is derived from them. */
    public void refresh() {
    }

    /** Clears the stops of the leg being edited (status 2 is the return leg). */
    public void resetSelection() {
        // Any status other than 2, including the default 0, clears the onward pair. Example:
        // status 1 clears pickupStop and dropoffStop, and status 2 clears viaStop and finalStop.
        if (status == 2) {
            viaStop = null;
            finalStop = null;
        } else {
            pickupStop = null;
            dropoffStop = null;
        }
    }

    /**
     * Stored in paid, so getPaid reports whether a voucher was applied; paid is not parcelled.
     */
    public void setVoucherApplied(boolean applied) {
        this.paid = applied;
    }

    /**
     * Writes the same optionsJson field as setOptionsJson, as text, so the later of the two calls
     * wins and a null voucher clears it.
     */
    public void setVoucher(JSONObject voucher) {
        this.optionsJson = voucher == null ? null : voucher.toString();
    }

    /**
     * Stored in urgent, so getUrgent reports whether the voucher is shown.
     */
    public void setVoucherShown(boolean shown) {
        this.urgent = shown;
    }

    /**
     * The booking fee is rate, which stays null until setRate is called, unlike the two facility
     * fees below, which start at 0.0.
     */
    public Double getBookingFee() {
        return rate;
    }

    public Double getFacilityFee() {
        return rating;
    }

    public Double getReturnFacilityFee() {
        return tipAmount;
    }

    /**
     * getOnwardTax and getTax read the same primitive taxAmount, boxed here, so neither returns
     * null; the return leg's tax is the separate returnTax.
     */
    public Double getOnwardTax() {
        return taxAmount;
    }

    public double getTax() {
        return taxAmount;
    }

    public Double getReturnTax() {
        return returnTax;
    }

    public String getTaxTitle() {
        return taxTitle;
    }

    public String getTaxDescription() {
        return taxDescription;
    }

    public int getPartnerType() {
        return partnerType;
    }

    public int getReturnPartnerType() {
        return returnPartnerType;
    }

    public int getPriceQuoteFlag() {
        return priceQuoteFlag;
    }

    public int getReturnPriceQuoteFlag() {
        return returnPriceQuoteFlag;
    }

    public void setReturnTax(Double returnTax) {
        this.returnTax = returnTax;
    }

    public void setPartnerType(int partnerType) {
        this.partnerType = partnerType;
    }

    public void setReturnPartnerType(int returnPartnerType) {
        this.returnPartnerType = returnPartnerType;
    }

    public void setPriceQuoteFlag(int priceQuoteFlag) {
        this.priceQuoteFlag = priceQuoteFlag;
    }

    public void setReturnPriceQuoteFlag(int returnPriceQuoteFlag) {
        this.returnPriceQuoteFlag = returnPriceQuoteFlag;
    }

    /**
     * 0 declares that the parcelled content holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes a fixed sequence that the Parcel constructor reads back in the same order. Adding,
     * removing or reordering one write without the matching read shifts every later value. Fields
     * missing from this list, such as adultCount, optionsJson, paid and refundable, are not
     * carried.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A nullable Boolean takes one byte: 0 for null, 1 for true and 2 for false. Example:
        // accepted false writes 2, which the reader maps to false because only 1 means true.
        dest.writeByte((byte) (this.accepted == null ? 0 : this.accepted ? 1 : 2));
        dest.writeByte((byte) (this.approved == null ? 0 : this.approved ? 1 : 2));
        // Each nullable number is written as a presence byte, 0 for null or 1 otherwise, followed
        // by the value only when present; null writes one byte and no value.
        if (this.vehicleType == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.vehicleType);
        }
        dest.writeStringList(this.tags);
        dest.writeString(this.note);
        if (this.createdAt == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.createdAt);
        }
        if (this.updatedAt == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.updatedAt);
        }
        if (this.originalPrice == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.originalPrice);
        }
        if (this.finalPrice == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.finalPrice);
        }
        if (this.rideId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.rideId);
        }
        if (this.driverId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.driverId);
        }
        if (this.rate == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.rate);
        }
        if (this.rating == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.rating);
        }
        if (this.tipAmount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.tipAmount);
        }
        // Stops are written as nested parcelables, any of which may be null, and are read back
        // with StopInfo's class loader.
        dest.writeParcelable(this.pickupStop, flags);
        dest.writeParcelable(this.dropoffStop, flags);
        dest.writeParcelable(this.viaStop, flags);
        dest.writeParcelable(this.finalStop, flags);
        dest.writeString(this.customerName);
        dest.writeString(this.customerPhone);
        dest.writeString(this.driverName);
        dest.writeString(this.contactEmail);
        dest.writeStringList(this.attachments);
        // A primitive boolean cannot be null, so a single 1 or 0 byte is enough.
        dest.writeByte((byte) (this.cancelled ? 1 : 0));
        dest.writeString(this.remark);
        dest.writeString(this.currency);
        dest.writeString(this.timeZone);
        dest.writeInt(this.status);
        dest.writeByte((byte) (this.roundTrip ? 1 : 0));
        dest.writeByte((byte) (this.prepaid ? 1 : 0));
        dest.writeInt(this.seatCount);
        if (this.deposit == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.deposit);
        }
        if (this.balance == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.balance);
        }
        dest.writeInt(this.luggageCount);
        dest.writeInt(this.childSeats);
        // Each add-on list is written element by element through the add-on's own parcel code and
        // read back with its CREATOR.
        dest.writeTypedList(this.luggageAddOns);
        dest.writeTypedList(this.extraLuggageAddOns);
        if (this.promoDiscount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.promoDiscount);
        }
        if (this.bonus == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.bonus);
        }
    }

    /**
     * Leaves every field at its declared default: vehicleType, passengerCount and vehicleCount at
     * 1, most boxed amounts at 0, and the ids and rate at null.
     */
    public OrderInfo() {
    }

    /**
     * Field initialisers still run before this body, so any field it does not read keeps its
     * declared default.
     */
    protected OrderInfo(Parcel in) {
        // Inverse of the three-state byte: 0 gives null, 1 gives true, and any other value gives
        // false.
        byte acceptedTmp = in.readByte();
        this.accepted = acceptedTmp == 0 ? null : acceptedTmp == 1;
        byte approvedTmp = in.readByte();
        this.approved = approvedTmp == 0 ? null : approvedTmp == 1;
        // Reads the presence byte first and consumes the value only when the byte is 1, mirroring
        // writeToParcel.
        if (in.readByte() == 0) {
            this.vehicleType = null;
        } else {
            this.vehicleType = in.readInt();
        }
        this.tags = in.createStringArrayList();
        this.note = in.readString();
        if (in.readByte() == 0) {
            this.createdAt = null;
        } else {
            this.createdAt = in.readLong();
        }
        if (in.readByte() == 0) {
            this.updatedAt = null;
        } else {
            this.updatedAt = in.readLong();
        }
        if (in.readByte() == 0) {
            this.originalPrice = null;
        } else {
            this.originalPrice = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.finalPrice = null;
        } else {
            this.finalPrice = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.rideId = null;
        } else {
            this.rideId = in.readInt();
        }
        if (in.readByte() == 0) {
            this.driverId = null;
        } else {
            this.driverId = in.readInt();
        }
        if (in.readByte() == 0) {
            this.rate = null;
        } else {
            this.rate = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.rating = null;
        } else {
            this.rating = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.tipAmount = null;
        } else {
            this.tipAmount = in.readDouble();
        }
        // Each stop is rebuilt through StopInfo's CREATOR, found by way of the class loader, and a
        // null written stop reads back as null.
        this.pickupStop = in.readParcelable(StopInfo.class.getClassLoader());
        this.dropoffStop = in.readParcelable(StopInfo.class.getClassLoader());
        this.viaStop = in.readParcelable(StopInfo.class.getClassLoader());
        this.finalStop = in.readParcelable(StopInfo.class.getClassLoader());
        this.customerName = in.readString();
        this.customerPhone = in.readString();
        this.driverName = in.readString();
        this.contactEmail = in.readString();
        this.attachments = in.createStringArrayList();
        this.cancelled = in.readByte() != 0;
        this.remark = in.readString();
        this.currency = in.readString();
        this.timeZone = in.readString();
        this.status = in.readInt();
        this.roundTrip = in.readByte() != 0;
        this.prepaid = in.readByte() != 0;
        this.seatCount = in.readInt();
        if (in.readByte() == 0) {
            this.deposit = null;
        } else {
            this.deposit = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.balance = null;
        } else {
            this.balance = in.readDouble();
        }
        this.luggageCount = in.readInt();
        this.childSeats = in.readInt();
        this.luggageAddOns = in.createTypedArrayList(LuggageAddOnModel.CREATOR);
        this.extraLuggageAddOns = in.createTypedArrayList(LuggageAddOnModel.CREATOR);
        if (in.readByte() == 0) {
            this.promoDiscount = null;
        } else {
            this.promoDiscount = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.bonus = null;
        } else {
            this.bonus = in.readDouble();
        }
    }

    /**
     * Parcel readers such as readParcelable and Intent extras use this to rebuild an OrderInfo;
     * Parcelable requires it to be public, static and named CREATOR.
     */
    public static final Parcelable.Creator<OrderInfo> CREATOR = new Parcelable.Creator<OrderInfo>() {
        @Override
        public OrderInfo createFromParcel(Parcel source) {
            return new OrderInfo(source);
        }

        @Override
        public OrderInfo[] newArray(int size) {
            return new OrderInfo[size];
        }
    };
}
