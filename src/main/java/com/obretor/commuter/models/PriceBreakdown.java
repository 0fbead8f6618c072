/*
 * Mutable fare summary: amounts are boxed Double and labels or codes are String, each with its own
 * setter. No method computes anything, so grandTotal is stored as given rather than derived from
 * subtotal, taxRate, tollFee or surcharge.
 */
package com.obretor.commuter.models;

public class PriceBreakdown {
    /**
     * Boxed Doubles start null, not 0.0. Unboxing an unset amount into a double throws
     * NullPointerException, so check for null first.
     */
    private Double subtotal;
    /**
     * Stored as given; nothing here applies it to subtotal.
     */
    private Double taxRate;
    private Double grandTotal;
    /**
     * minFare and maxFare are set separately; no code orders them or keeps a fare between them.
     */
    private Double maxFare;
    private Double minFare;
    private Double tollFee;
    private String fareLabel;
    private String feeLabel;
    private Double baseRate;
    private Double surcharge;
    private String discountLabel;
    /**
     * note has a setter but no getter in this class, so it cannot be read back through this class.
     */
    private String note;
    private String statusText;
    /**
     * currencyCode, like every label here, is a free string that this class never checks.
     */
    private String currencyCode;
    private String methodName;

    public void setMinFare(Double minFare) {
        this.minFare = minFare;
    }

    public void setBaseRate(Double baseRate) {
        this.baseRate = baseRate;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public Double getSubtotal() {
        return subtotal;
    }

    public Double getTaxRate() {
        return taxRate;
    }

    public String getFareLabel() {
        return fareLabel;
    }

    public Double getTollFee() {
        return tollFee;
    }

    public Double getGrandTotal() {
        return grandTotal;
    }

    public String getDiscountLabel() {
        return discountLabel;
    }

    public void setSubtotal(Double subtotal) {
        this.subtotal = subtotal;
    }

    public void setTaxRate(Double taxRate) {
        this.taxRate = taxRate;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setFareLabel(String fareLabel) {
        this.fareLabel = fareLabel;
    }

    public String getMethodName() {
        return methodName;
    }

    public Double getMaxFare() {
        return maxFare;
    }

    public Double getSurcharge() {
        return surcharge;
    }

    public void setTollFee(Double tollFee) {
        this.tollFee = tollFee;
    }

    public String getFeeLabel() {
        return feeLabel;
    }

    public Double getMinFare() {
        return minFare;
    }


    public void setGrandTotal(Double grandTotal) {
        this.grandTotal = grandTotal;
    }

    public Double getBaseRate() {
        return baseRate;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setDiscountLabel(String discountLabel) {
        this.discountLabel = discountLabel;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setMaxFare(Double maxFare) {
        this.maxFare = maxFare;
    }

    public void setSurcharge(Double surcharge) {
        this.surcharge = surcharge;
    }

    public void setFeeLabel(String feeLabel) {
        this.feeLabel = feeLabel;
    }
}
