/*
 * Describes one add-on offered for a trip (identity, description, validity strings, price,
 * discount and tax figures, a per-passenger cap, auto-select and deleted flags, quantity and
 * currency) and carries it between components as a Parcelable. Outside the three-argument
 * constructor and the parcel constructor, values change only through setters for price, discounted
 * price, tax, quantity, cap and the original price/tax pair. The alias accessors at the end read
 * and write these same fields under other names, so a write through one name is visible through
 * all names for that field.
 */
package com.obretor.commuter.models;

import android.os.Parcel;
import android.os.Parcelable;

public class LuggageAddOnModel implements Parcelable {

    private boolean autoSelect;
    private boolean deleted;
    private double discount;
    private double discountedPrice;
    private double discountPercentage;
    private double price;
    private double tax;
    private int maxPerPax;
    private int id;
    private int requiredSeatSpace;
    /**
     * Starts at 1 for an instance made by the three-argument constructor. The parcel constructor
     * overwrites it with whatever quantity was written, which may be 0.
     */
    private int quantity = 1;
    private String description;
    private String iconUrl;
    private String name;
    private String validFrom;
    private String validFromEst;
    private String validTill;
    private String validTillEst;

    private String currency;
    private double originalDiscountedPrice;
    private double originalTax;


    public boolean isAutoSelect() {
        return autoSelect;
    }

    public void setDiscountedPrice(double discountedPrice) {
        this.discountedPrice = discountedPrice;
    }

    public void setMaxPerPax(int maxPerPax) {
        this.maxPerPax = maxPerPax;
    }

    public void setOriginalDiscountedPrice(double originalDiscountedPrice) {
        this.originalDiscountedPrice = originalDiscountedPrice;
    }

    public void setOriginalTax(double originalTax) {
        this.originalTax = originalTax;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    /**
     * Sets only id, name and iconUrl. Every price, discount and tax figure stays 0.0, maxPerPax
     * stays 0, both flags stay false, and description, currency and the validity strings stay null
     * until set. discount, discountPercentage, description, currency, the validity strings,
     * requiredSeatSpace, deleted and autoSelect have no setters.
     */
    public LuggageAddOnModel(int id, String name, String iconUrl) {
        this.id = id;
        this.name = name;
        this.iconUrl = iconUrl;
    }

    public double getDiscount() {
        return discount;
    }

    public double getDiscountPercentage() {
        return discountPercentage;
    }

    public double getDiscountedPrice() {
        return discountedPrice;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public int getMaxPerPax() {
        return maxPerPax;
    }

    public String getName() {
        return name;
    }

    public double getOriginalDiscountedPrice() {
        return originalDiscountedPrice;
    }

    public double getOriginalTax() {
        return originalTax;
    }

    public double getPrice() {
        return price;
    }

    public int getQuantity() {
        return quantity;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.validTill);
        dest.writeString(this.validFrom);
        dest.writeDouble(this.price);
        dest.writeDouble(this.discountedPrice);
        dest.writeInt(this.requiredSeatSpace);
        dest.writeInt(this.maxPerPax);
        // true is written as 1 and false as 0; the reader treats any nonzero byte as true.
        dest.writeByte(this.autoSelect ? (byte) 1 : (byte) 0);
        dest.writeString(this.validTillEst);
        dest.writeString(this.validFromEst);
        dest.writeDouble(this.discount);
        dest.writeDouble(this.discountPercentage);
        dest.writeDouble(this.tax);
        dest.writeByte(this.deleted ? (byte) 1 : (byte) 0);
        dest.writeString(this.iconUrl);
        dest.writeString(this.currency);
        dest.writeInt(this.quantity);
        dest.writeDouble(this.originalDiscountedPrice);
        dest.writeDouble(this.originalTax);
    }

    public double getTax() {
        return tax;
    }

    /**
     * Must mirror writeToParcel one value at a time. For example, the tenth value is the
     * autoSelect byte, read right after the two ints requiredSeatSpace and maxPerPax; misplacing
     * it would shift the reading of every later string and double.
     */
    protected LuggageAddOnModel(android.os.Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.description = in.readString();
        this.validTill = in.readString();
        this.validFrom = in.readString();
        this.price = in.readDouble();
        this.discountedPrice = in.readDouble();
        this.requiredSeatSpace = in.readInt();
        this.maxPerPax = in.readInt();
        this.autoSelect = in.readByte() != 0;
        this.validTillEst = in.readString();
        this.validFromEst = in.readString();
        this.discount = in.readDouble();
        this.discountPercentage = in.readDouble();
        this.tax = in.readDouble();
        this.deleted = in.readByte() != 0;
        this.iconUrl = in.readString();
        this.currency = in.readString();
        this.quantity = in.readInt();
        this.originalDiscountedPrice = in.readDouble();
        this.originalTax = in.readDouble();
    }

    /**
     * Android looks up this public static CREATOR to unparcel. newArray returns an array of nulls.
     */
    public static final Parcelable.Creator<LuggageAddOnModel> CREATOR = new Parcelable.Creator<LuggageAddOnModel>() {
        @Override
        public LuggageAddOnModel createFromParcel(android.os.Parcel source) {
            return new LuggageAddOnModel(source);
        }

        @Override
        public LuggageAddOnModel[] newArray(int size) {
            return new LuggageAddOnModel[size];
        }
    };

    // The screens' names: an add-on is matched by its name, its per-passenger maximum is the
    // allowed and included quantity, the auto-selected add-ons are the free (prebooked) ones,
    // and the unit price and tax are kept in the original pair while price and tax change.
    public int getAddOnId() {
        return id;
    }

    public String getAddOnType() {
        return name;
    }

    public int getMaxQuantity() {
        return maxPerPax;
    }

    /**
     * Writes maxPerPax, so the new value also comes back from getMaxPerPax, getIncludedQuantity
     * and getMaxQuantity.
     */
    public void setMaxQuantity(int maxQuantity) {
        this.maxPerPax = maxQuantity;
    }

    public int getIncludedQuantity() {
        return maxPerPax;
    }

    public int getSelectedQuantity() {
        return quantity;
    }

    /**
     * Writes the same field as setQuantity and overrides the starting value of 1.
     */
    public void setSelectedQuantity(int selectedQuantity) {
        this.quantity = selectedQuantity;
    }

    public boolean isFree() {
        return autoSelect;
    }

    public boolean isPrebooked() {
        return autoSelect;
    }

    public double getUnitPrice() {
        return originalDiscountedPrice;
    }

    /**
     * Writes originalDiscountedPrice only; discountedPrice and price are left unchanged.
     */
    public void setUnitPrice(double unitPrice) {
        this.originalDiscountedPrice = unitPrice;
    }

    public double getUnitTax() {
        return originalTax;
    }

    /**
     * Writes originalTax, the value getOriginalTax returns; the tax field set by setTax stays as
     * it was.
     */
    public void setUnitTax(double unitTax) {
        this.originalTax = unitTax;
    }

    /**
     * Replaces price alone. No other figure is recalculated from it.
     */
    public void setPrice(double price) {
        this.price = price;
    }
}
