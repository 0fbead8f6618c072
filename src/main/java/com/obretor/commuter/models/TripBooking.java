/*
 * Serializable booking record handed between the booking screens, with plain getters and setters
 * for booking, route, passenger, pricing and timestamp fields. A second group of screen-named
 * setters and getters reuses many of those same fields, so a value written under one name reads
 * back under the other. For example, setPickUpLocation("A") makes getBookingId() and
 * getDeparturePickupAddress() both return "A", and a later setBookingId replaces it. Primitive
 * fields start at 0, 0.0 or false and strings at null. Java derives the default serial version
 * from the class shape, so adding, removing or retyping fields can stop earlier serialized copies
 * from loading.
 */
package com.obretor.commuter.models;

import java.io.Serializable;

/**
 * Represents a single trip booking.
 */
public class TripBooking implements Serializable {

        // Booking details
    private String bookingId ;
    /**
     * Also holds the departure drop address: getCustomerName and getDepartureDropAddress read the
     * same value, and either setArriveLocation or setCustomerName replaces it.
     */
    private String customerName ;
    private String phoneNumber ;
    /**
     * Kept apart from setEmail, which writes routeName, so getContactEmail never sees the email
     * set by the screens.
     */
    private String contactEmail ;
    // Trip and route details
    private int routeId ;
    private String routeName ;
    private String tripType ;
    private String vehicleNumber ;
    // Passenger and origin details
    private int adultCount ;
    /**
     * Written by setChildCount and setReturnTripId, so getChildCount returns whichever was set
     * last.
     */
    private int childCount ;
    /**
     * Written by setInfantCount and setReturnStopId; getInfantCount reads it.
     */
    private int infantCount ;
    /**
     * Calling setTripId(7) and then setSeatCount(2) leaves getSeatCount() at 2, and the trip id is
     * lost.
     */
    private int seatCount ;
    private String originStop ;
    /**
     * Defaults to 0.0, so an unset position reads as 0, 0; setLatitude and setLongitude write
     * these two fields.
     */
    private double originLat ;
    private double originLng ;
    private String destinationName ;
    // Departure and Arrival and pricing
    private String travelDate ;
    private String departureTime ;
    /**
     * Written by setArrivalTime and setEta; this class has no getter for it.
     */
    private String arrivalTime ;
    private String seatNumber ;
    /**
     * Read by getFare and getAmount. Only setFare writes it, so setPrice does not change it.
     */
    private double fare;
    private double luggageFee;
    /**
     * Written by setAvailableSeats and setReturnLuggageCount; getAvailableSeats returns the last
     * value set.
     */
    private int availableSeats ;
    /**
     * insuranceFee has a setter but no getter, and no method adds it to any fare.
     */
    private double insuranceFee;
    // Pricing and timestamps
    private double baseFare;
    private double taxAmount;
    /**
     * createdAt and updatedAt are plain longs stored as given; 0 means never set.
     */
    private long createdAt ;
    private long updatedAt ;
    // Driver and vehicle info
    private String driverName;
    /**
     * operatorName has a setter but no getter in this class.
     */
    private String operatorName ;
    /**
     * Written by setMaxSeats and setReturnNoOfPassengers; getMaxSeats returns the last value set.
     */
    private int maxSeats ;
    // Booking references
    private String ticketCode ;
    /**
     * promoCode has a setter but no getter here.
     */
    private String promoCode ;
    /**
     * Also holds the return longitude through setReturnLongitude, so getDiscountRate returns that
     * coordinate once the screen setters are used.
     */
    private double discountRate;
    // Trip pricing and payment
    private double extraFee;

        public double getTaxAmount() {
        return taxAmount;
    }

        public void setAdultCount(int adultCount) {
        this.adultCount = adultCount;
    }

        public String getDriverName() {
        return driverName;
    }

        public void setInfantCount(int infantCount) {
        this.infantCount = infantCount;
    }

    /**
     * Separate from discountRate; nothing here applies either one to a fare.
     */
    private double discount;
        public int getRouteId() {
        return routeId;
    }

        public void setArrivalTime(String arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

        public int getMaxSeats() {
        return maxSeats;
    }

        public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    /**
     * getLuggageWeight returns the return latitude once setReturnLatitude has run.
     */
    private double luggageWeight;
    /**
     * Written by both setTotalFare and setPrice, and getTotalFare returns the last value. It is
     * never computed from the fare, fees or tax.
     */
    private double totalFare;
        public String getVehicleNumber() {
        return vehicleNumber;
    }
    private String currency ;
        public void setFare(double fare) {
        this.fare = fare;
    }

    /**
     * Written by setBookingStatus and setPickDropType, and read by getBookingStatus and
     * getDepartureServiceType.
     */
    private String bookingStatus;
        public String getSeatNumber() {
        return seatNumber;
    }

    private String cancelReason;
        public void setBaseFare(double baseFare) {
        this.baseFare = baseFare;
    }

    /**
     * Written by setSeatClass and setReturnPickDropType, and read by getSeatClass and
     * getReturnServiceType.
     */
    private String seatClass ;
        public int getAdultCount() {
        return adultCount;
    }

    private String remarks;
        public void setLuggageFee(double luggageFee) {
        this.luggageFee = luggageFee;
    }

    private String paymentMethod ;
        public int getInfantCount() {
        return infantCount;
    }

    private String pickupAddress ;
        public void setSeatCount(int seatCount) {
        this.seatCount = seatCount;
    }

    private String dropoffAddress ;
        public double getFare() {
        return fare;
    }

        public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    /**
     * Set only by setRoundTrip; filling in the return fields does not change it.
     */
    private boolean roundTrip ;
        public double getBaseFare() {
        return baseFare;
    }

        public void setRoundTrip(boolean isRoundTrip) {
        this.roundTrip = isRoundTrip;
    }

        public double getLuggageFee() {
        return luggageFee;
    }

        public int getSeatCount() {
        return seatCount;
    }

        public int getChildCount() {
        return childCount;
    }

        public boolean isRoundTrip() {
        return roundTrip;
    }

        /**
         * travelDate is written only here, and no getter in this class returns it.
         */
        public void setTravelDate(String travelDate) {
        this.travelDate = travelDate;
    }

            public void setDepartureTime(String departureTime) {
        this.departureTime = departureTime;
    }

                public void setOriginStop(String originStop) {
        this.originStop = originStop;
    }

                public void setTotalFare(double totalFare) {
        this.totalFare = totalFare;
    }

                    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

                    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

                            public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }

                                public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

                                    public void setTripType(String tripType) {
        this.tripType = tripType;
    }

                                        public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

                                        public void setOriginLat(double originLat) {
        this.originLat = originLat;
    }

                                        public void setLuggageWeight(double luggageWeight) {
        this.luggageWeight = luggageWeight;
    }

                                        public String getDepartureTime() {
        return departureTime;
    }

                                        public void setOriginLng(double originLng) {
        this.originLng = originLng;
    }

                                        public String getOriginStop() {
        return originStop;
    }

                                        public void setDiscountRate(double discountRate) {
        this.discountRate = discountRate;
    }

                                        public double getTotalFare() {
        return totalFare;
    }

                                        /**
                                         * stopId is declared near the end of the class; an
                                         * instance method may use a field declared below it.
                                         */
                                        public void setStopId(int stopId) {
        this.stopId = stopId;
    }

                                        public String getDestinationName() {
        return destinationName;
    }

                                        public void setAvailableSeats(int availableSeats) {
        this.availableSeats = availableSeats;
    }

                                        public String getContactEmail() {
        return contactEmail;
    }

                                        /**
                                         * setName writes this same field, so the contact name and
                                         * the drop-off address overwrite each other.
                                         */
                                        public void setDropoffAddress(String destinationStop) {
        this.dropoffAddress = destinationStop;
    }

                                        public String getCustomerName() {
        return customerName;
    }

                                        public void setCurrency(String currency) {
        this.currency = currency;
    }

                                        public String getTripType() {
        return tripType;
    }

                                        public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

                                        public String getRouteName() {
        return routeName;
    }

                                        public void setDiscount(double discount) {
        this.discount = discount;
    }

                                        public double getOriginLat() {
        return originLat;
    }

                                        /**
                                         * extraFee has a setter but no getter, and nothing adds it
                                         * into totalFare.
                                         */
                                        public void setExtraFee(double extraFee) {
        this.extraFee = extraFee;
    }

                                        public double getLuggageWeight() {
        return luggageWeight;
    }

                                        public void setInsuranceFee(double insuranceFee) {
        this.insuranceFee = insuranceFee;
    }

                                        public double getOriginLng() {
        return originLng;
    }

                                        public void setPickupAddress(String pickupAddress) {
        this.pickupAddress = pickupAddress;
    }

                                        public double getDiscountRate() {
        return discountRate;
    }

                                        public void setBookingStatus(String bookingStatus) {
        this.bookingStatus = bookingStatus;
    }

                                        public int getStopId() {
        return stopId;
    }

                                        public void setSeatClass(String seatClass) {
        this.seatClass = seatClass;
    }

                                        public int getAvailableSeats() {
        return availableSeats;
    }

                                        public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

                                        public String getDropoffAddress() {
        return dropoffAddress;
    }

                                        public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

                                        public String getCurrency() {
        return currency;
    }

                                        public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

                                        public String getPaymentMethod() {
        return paymentMethod;
    }

                                        public void setTicketCode(String ticketCode) {
        this.ticketCode = ticketCode;
    }

                                        public double getDiscount() {
        return discount;
    }

                                        public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

                                        public String getPickupAddress() {
        return pickupAddress;
    }

                                        public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

                                        public String getBookingStatus() {
        return bookingStatus;
    }

                                        public void setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
    }

            public String getSeatClass() {
        return seatClass;
    }
    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

        public String getPhoneNumber() {
        return phoneNumber;
    }

        public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

        public String getBookingId() {
        return bookingId;
    }
    public void setRouteId(int routeId) {
        this.routeId = routeId;
    }

        public String getTicketCode() {
        return ticketCode;
    }

        public void setMaxSeats(int maxSeats) {
        this.maxSeats = maxSeats;
    }

        public long getCreatedAt() {
        return createdAt;
    }

        public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

        public long getUpdatedAt() {
        return updatedAt;
    }

        public void setSeatNumber(String seatNumber) {
        this.seatNumber = seatNumber;
    }
    /**
     * Written by setStopId and setLuggageCount: setLuggageCount(2) makes getStopId() return 2
     * until setStopId runs.
     */
    private int stopId ;

    // The booking screens' names for the fields above, as the order request and the trip
    // summary read them: the outbound pick-up and arrival places are bookingId and
    // customerName (return: ticketCode and tripType), the contact name and phone are
    // dropoffAddress and pickupAddress, the email is routeName, the pass references are
    // currency and paymentMethod, the trip ids seatCount and childCount, the return stop id
    // infantCount, the passengers routeId and maxSeats, the luggage stopId and availableSeats,
    // the driver note vehicleNumber, the positions originLat/originLng and luggageWeight/
    // discountRate, the pick/drop types bookingStatus and seatClass, the times departureTime
    // and originStop, and the departure price totalFare.
    private String returnDriverInstructions, returnEta, pickStopName, dropStopName, returnPickStopName,
            returnDropStopName, masterRouteId, returnMasterRouteId, countryCode, rideOption;

    /**
     * Calling setPickUpLocation("X") and then setBookingId("Y") leaves getDeparturePickupAddress()
     * returning "Y", since both write bookingId.
     */
    public void setPickUpLocation(String value) {
        this.bookingId = value;
    }

    public void setArriveLocation(String value) {
        this.customerName = value;
    }

    /**
     * Writes ticketCode, so getTicketCode and getReturnPickupAddress return the same string.
     */
    public void setReturnPickUpLocation(String value) {
        this.ticketCode = value;
    }

    /**
     * Writes tripType, which is read back by getTripType and getReturnDropAddress.
     */
    public void setReturnArriveLocation(String value) {
        this.tripType = value;
    }

    public void setName(String value) {
        this.dropoffAddress = value;
    }

    /**
     * Writes pickupAddress, so getPickupAddress returns the phone and a later setPickupAddress
     * replaces it.
     */
    public void setPhone(String value) {
        this.pickupAddress = value;
    }

    /**
     * Writes routeName, so getRouteName returns the email and a later setRouteName replaces it.
     */
    public void setEmail(String value) {
        this.routeName = value;
    }

    /**
     * Stored in currency, so getCurrency returns the pass reference.
     */
    public void setPassReference(String value) {
        this.currency = value;
    }

    /**
     * Stored in paymentMethod, so getPaymentMethod returns the return pass reference and
     * setPaymentMethod replaces it.
     */
    public void setReturnPassReference(String value) {
        this.paymentMethod = value;
    }

    public void setTripId(int value) {
        this.seatCount = value;
    }

    public void setReturnTripId(int value) {
        this.childCount = value;
    }

    public void setReturnStopId(int value) {
        this.infantCount = value;
    }

    /**
     * setNoOfPassengers(3) makes getRouteId() return 3 until setRouteId overwrites it.
     */
    public void setNoOfPassengers(int value) {
        this.routeId = value;
    }

    public void setReturnNoOfPassengers(int value) {
        this.maxSeats = value;
    }

    public void setLuggageCount(int value) {
        this.stopId = value;
    }

    public void setReturnLuggageCount(int value) {
        this.availableSeats = value;
    }

    /**
     * Unlike its return twin, which has its own field, the departure description goes into
     * vehicleNumber and is read by getVehicleNumber.
     */
    public void setDescription(String value) {
        this.vehicleNumber = value;
    }

    public void setReturnDescription(String value) {
        this.returnDriverInstructions = value;
    }

    public void setLatitude(double value) {
        this.originLat = value;
    }

    public void setLongitude(double value) {
        this.originLng = value;
    }

    public void setReturnLatitude(double value) {
        this.luggageWeight = value;
    }

    public void setReturnLongitude(double value) {
        this.discountRate = value;
    }

    public void setPickDropType(String value) {
        this.bookingStatus = value;
    }

    public void setReturnPickDropType(String value) {
        this.seatClass = value;
    }

    /**
     * Writes departureTime, which it shares with setDepartureTime; getDepartureTime and getDate
     * both return the last value set.
     */
    public void setTime(String value) {
        this.departureTime = value;
    }

    /**
     * Writes originStop, so getOriginStop returns the return time.
     */
    public void setReturnTime(String value) {
        this.originStop = value;
    }

    public void setEta(String value) {
        this.arrivalTime = value;
    }

    /**
     * Stored in its own returnEta field, which no getter here reads.
     */
    public void setReturnEta(String value) {
        this.returnEta = value;
    }

    /**
     * Read back by getPickupCity, and dropStopName likewise by getDropCity.
     */
    public void setPickStopName(String value) {
        this.pickStopName = value;
    }

    public void setDropStopName(String value) {
        this.dropStopName = value;
    }

    /**
     * returnPickStopName and returnDropStopName are stored only; no getter here reads them.
     */
    public void setReturnPickStopName(String value) {
        this.returnPickStopName = value;
    }

    public void setReturnDropStopName(String value) {
        this.returnDropStopName = value;
    }

    /**
     * masterRouteId, returnMasterRouteId, countryCode and rideOption are stored only; this class
     * has no getter for them.
     */
    public void setMasterRouteId(String value) {
        this.masterRouteId = value;
    }

    public void setReturnMasterRouteId(String value) {
        this.returnMasterRouteId = value;
    }

    public void setCountryCode(String value) {
        this.countryCode = value;
    }

    public void setRideOption(String value) {
        this.rideOption = value;
    }

    /**
     * Writes totalFare, not fare: setPrice(12.5) makes getTotalFare() return 12.5, while
     * getAmount() stays 0.0 unless setFare was called.
     */
    public void setPrice(double value) {
        this.totalFare = value;
    }

    public String getDeparturePickupAddress() {
        return bookingId;
    }

    public String getDepartureDropAddress() {
        return customerName;
    }

    public String getReturnPickupAddress() {
        return ticketCode;
    }

    public String getReturnDropAddress() {
        return tripType;
    }

    public String getDepartureServiceType() {
        return bookingStatus;
    }

    public String getReturnServiceType() {
        return seatClass;
    }

    /**
     * Returns departureTime, not travelDate, so setTravelDate has no effect on it.
     */
    public String getDate() {
        return departureTime;
    }

    /**
     * Returns fare, which only setFare writes; it does not reflect setPrice or setTotalFare.
     */
    public double getAmount() {
        return fare;
    }

    public String getPickupCity() {
        return pickStopName;
    }

    public String getDropCity() {
        return dropStopName;
    }

    /**
     * Reads its own field, set by setReturnDescription; the departure description is read through
     * getVehicleNumber.
     */
    public String getReturnDriverInstructions() {
        return returnDriverInstructions;
    }
}
