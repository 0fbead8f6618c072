package app.places;

import com.obretor.commuter.models.RescheduleAddOnLuggage;

import java.util.List;

import model.PassengerResponse;

/**
 * The fares of the booking being rescheduled (AppController's fare info), filled from the
 * reschedule details and read by the payment summary. The amount already paid is credited to
 * the new booking; the booking, facility and fuel fees are kept back from that credit.
 */
public class PlacesHelper {

    private double ticketAmount, paidAmount, discountAmount, facilityFee, bookingFee, fuelSurcharge, tax;
    private List<RescheduleAddOnLuggage> addOns;
    private List<PassengerResponse.Passenger> passengers;

    public void setTicketAmount(double ticketAmount) {
        this.ticketAmount = ticketAmount;
    }

    public void setPaidAmount(double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public void setDiscountAmount(double discountAmount) {
        this.discountAmount = discountAmount;
    }

    public void setFacilityFee(double facilityFee) {
        this.facilityFee = facilityFee;
    }

    public void setBookingFee(double bookingFee) {
        this.bookingFee = bookingFee;
    }

    public void setFuelSurcharge(double fuelSurcharge) {
        this.fuelSurcharge = fuelSurcharge;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public void setAddOns(List<RescheduleAddOnLuggage> addOns) {
        this.addOns = addOns;
    }

    public void setPassengers(List<PassengerResponse.Passenger> passengers) {
        this.passengers = passengers;
    }

    public double getOriginalFare() {
        return ticketAmount;
    }

    public double getTotalCreditsApplied() {
        return paidAmount;
    }

    public double getCouponDiscount() {
        return discountAmount;
    }

    /** No wallet discount is part of the reschedule details. */
    public double getCreditDiscount() {
        return 0;
    }

    public double getOtherCharges() {
        return facilityFee + bookingFee + fuelSurcharge;
    }

    /** No return claim is part of the reschedule details. */
    public double getReturnClaim() {
        return 0;
    }

    public List<RescheduleAddOnLuggage> getAddOnLuggage() {
        return addOns;
    }
}
