/*
 * Fetches the current Firebase instance-ID token in the background and registers it through
 * GcmRegistrar for the stored user. onHandleIntent only starts the asynchronous request. The
 * completion listener runs later, after onHandleIntent has returned, and passes the token through
 * forwardToken to sendTokenToServer. Nothing is sent if the request fails or no user id is stored.
 */
package com.obretor.commuter.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.obretor.commuter.webservices.AppController;

import app.booking3.GcmRegistrar;

public class RegistrationIntentService extends IntentService {

    private static final String[] TOPICS = { "global" };

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    /**
     * Calls sendTokenToServer on the given service; the completion listener in onHandleIntent is
     * the only caller.
     */
    static void forwardToken(RegistrationIntentService registrationIntentService, String token) {
        registrationIntentService.sendTokenToServer(token);
    }

    private void sendTokenToServer(String token) {

        // A user id of 0, the default when none is stored, skips registration.
        if (!(AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0) == 0))   {
            GcmRegistrar gcmRegistrar = new GcmRegistrar(getApplicationContext());
            gcmRegistrar.register(token,AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0));
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure the exception is logged and no token is forwarded; nothing
                        // here retries.
                        if (!task.isSuccessful()) {
                            Log.w("RegIntentService", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        RegistrationIntentService.forwardToken(RegistrationIntentService.this, token);

                    }
                });
    }
}
