/*
 * Carries the refund split of one cancellation as immutable fields set in the constructor and read
 * through getters. Because it is Serializable, the whole object can travel between screens as a
 * single Intent extra.
 */
package app.util;

import java.io.Serializable;

/** The refund split of a ticket cancellation, passed to TicketCancellation as "tcd". */
public class TicketCancelData implements Serializable {

    private final long duration;
    private final String originName;
    private final int cardRefund;
    private final int walletRefund;
    private final int backToSourceRefund;
    private final double cardAmount;
    private final double walletAmount;
    private final String cardLastDigits;
    private final String currency;

    /**
     * Stores every argument as given with no checks, so nulls, zeros or negative amounts reach the
     * getters unchanged. Callers must keep the argument order, since several neighbouring
     * parameters share a type and a swapped pair still compiles.
     */
    public TicketCancelData(long duration, String originName, int cardRefund, int walletRefund,
                            int backToSourceRefund, double cardAmount, double walletAmount,
                            String cardLastDigits, String currency) {
        this.duration = duration;
        this.originName = originName;
        this.cardRefund = cardRefund;
        this.walletRefund = walletRefund;
        this.backToSourceRefund = backToSourceRefund;
        this.cardAmount = cardAmount;
        this.walletAmount = walletAmount;
        this.cardLastDigits = cardLastDigits;
        this.currency = currency;
    }

    public int getCardRefund() {
        return cardRefund;
    }

    public int getWalletRefund() {
        return walletRefund;
    }

    public int getBackToSourceRefund() {
        return backToSourceRefund;
    }

    public double getCardAmount() {
        return cardAmount;
    }

    public double getWalletAmount() {
        return walletAmount;
    }

    public String getCardLastDigits() {
        return cardLastDigits;
    }

    public String getCurrency() {
        return currency;
    }
}
