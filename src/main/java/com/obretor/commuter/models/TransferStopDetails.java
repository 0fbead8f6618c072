/*
 * Holds one transfer stop; only its name and ETA have getters here.
 */
package com.obretor.commuter.models;

public class TransferStopDetails{
    private int transfer_stop_id;
    private String transfer_stop_name;
    private String transfer_stop_landmark;
    private String transfer_stop_eta;

    /**
     * Returns the ETA as a string, exactly as it was stored.
     */
    public String getTransferStopEta() {
        return transfer_stop_eta;
    }

    public String getTransferStopName() {
        return transfer_stop_name;
    }
}
