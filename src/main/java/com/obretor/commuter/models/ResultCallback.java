/*
 * One-method callback that hands a PassModel result back to its caller.
 */
package com.obretor.commuter.models;

public interface ResultCallback {
    void onResult(PassModel result);
}
