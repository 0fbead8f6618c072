/*
 * Keeps seven of the constructor's values as immutable fields and exposes them through getters.
 * Several getters are second names for the same field: price, benefit percent and ride count each
 * have two.
 */
package com.obretor.commuter.models;

import java.util.ArrayList;

/** A super-saver pass offered in the pass list, built from one voucher_info entry. */
public class PassModel {

    private final int voucherId;
    private final String voucherName;
    private final int valuePerTrip;
    private final int voucherPrice;
    private final int allowedConsumption;
    private final int benefitPerc;
    private final int duration;

    /**
     * Arguments are matched by position, and most are ints or Strings, so a swapped pair compiles
     * silently. Only voucherId, voucherName, valuePerTrip, voucherPrice, allowedConsumption,
     * duration and benefitPerc are kept.
     */
    public PassModel(int voucherId, String voucherCode, String voucherName, int valuePerTrip,
                     int minPurchase, int voucherPrice, String discountType, int allowedConsumption,
                     int duration, String tnc, int shownOnWeb, int shownOnIos, int shownOnAndroid,
                     int shownOnListingPage, int shownOnTripSummaryPage, int position,
                     ArrayList<?> routes, boolean isPurchased, Double tax, int durationInMonth,
                     int benefitPerc) {
        this.voucherId = voucherId;
        this.voucherName = voucherName;
        this.valuePerTrip = valuePerTrip;
        this.voucherPrice = voucherPrice;
        this.allowedConsumption = allowedConsumption;
        this.benefitPerc = benefitPerc;
        this.duration = duration;
    }

    public String getName() {
        return voucherName;
    }

    public int getBenefitPercent() {
        return benefitPerc;
    }

    public int getRideCount() {
        return allowedConsumption;
    }

    public int getPricePerRide() {
        return valuePerTrip;
    }

    public int getPrice() {
        return voucherPrice;
    }

    public int getVoucherId() {
        return voucherId;
    }

    /**
     * Same field as getPrice.
     */
    public int getVoucherPrice() {
        return voucherPrice;
    }

    /**
     * Same field as getBenefitPercent.
     */
    public int getDiscountValue() {
        return benefitPerc;
    }

    /**
     * Same field as getRideCount.
     */
    public int getTripCount() {
        return allowedConsumption;
    }

    /** How long the pass stays valid, in days. */
    public String getDeadlineDate() {
        // Turns the day count into text, so duration 30 returns "30"; no date is computed.
        return String.valueOf(duration);
    }
}
