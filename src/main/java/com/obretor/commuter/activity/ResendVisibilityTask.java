/*
 * Makes the screen's resend-verification link visible when run; ActivateWalletScreen posts it to
 * the UI thread after one minute.
 */
package com.obretor.commuter.activity;

import android.view.View;

class ResendVisibilityTask implements Runnable {
    private final ActivateWalletScreen screen;

    ResendVisibilityTask(ActivateWalletScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        this.screen.resendVerificationTv.setVisibility(View.VISIBLE);
    }
}
