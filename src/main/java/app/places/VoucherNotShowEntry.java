package app.places;

/** A voucher the user asked to see later, and until when; kept as JSON in the preferences. */
public class VoucherNotShowEntry {

    private long voucherId;
    private long hideUntil;

    public VoucherNotShowEntry(long voucherId, long hideUntil) {
        this.voucherId = voucherId;
        this.hideUntil = hideUntil;
    }

    public long getVoucherId() {
        return voucherId;
    }

    public long getHideUntil() {
        return hideUntil;
    }

    public void setHideUntil(long hideUntil) {
        this.hideUntil = hideUntil;
    }
}
