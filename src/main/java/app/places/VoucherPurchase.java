/*
 * An immutable voucher offer: five values set once in the constructor and exposed under several
 * getter names.
 */
package app.places;

/** A membership voucher the user is about to buy. */
public class VoucherPurchase {

    private final long voucherId;
    private final double amount;
    private final int durationDays;
    private final double perTripPrice;
    private final String description;

    public VoucherPurchase(long voucherId, double amount, int durationDays, double perTripPrice, String description) {
        this.voucherId = voucherId;
        this.amount = amount;
        this.durationDays = durationDays;
        this.perTripPrice = perTripPrice;
        this.description = description;
    }

    public long getVoucherId() {
        return voucherId;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * getPrice, getAmount and getTotalAmount all return the same amount.
     */
    public double getPrice() {
        return amount;
    }

    public double getTotalAmount() {
        return amount;
    }

    public int getDuration() {
        return durationDays;
    }

    /**
     * Same value as getDuration.
     */
    public int getDurationInDays() {
        return durationDays;
    }

    /**
     * getDiscountedPrice and getPerTripAmount both return perTripPrice.
     */
    public double getDiscountedPrice() {
        return perTripPrice;
    }

    public double getPerTripAmount() {
        return perTripPrice;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the description.
     */
    public String getTnc() {
        return description;
    }
}
