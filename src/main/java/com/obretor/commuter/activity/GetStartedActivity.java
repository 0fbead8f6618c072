/*
 * Shows the onboarding screen and, when the user taps continue, forwards them to the next screen
 * chosen by the extras that launched it. onCreate copies those extras into fields, and the click
 * listener reads the fields later. With no launch type, the user goes to the main screen as a
 * guest. Otherwise launchRoute picks the trip map, the deep-link handler or the main screen. Both
 * analytics services record the tap first, and the screen finishes after the hand-off.
 */
package com.obretor.commuter.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import app.social.login.BaseActivity;
import app.util.DeepLinkHandler;

public class GetStartedActivity extends BaseActivity {



    /**
     * Notification key passed on to the trip map; it stays 0 when the "key" extra is absent.
     */
    long notificationKey;
    String passReference, launchType, deeplinkValue;

    private FirebaseAnalytics analytics;


    static {
        // Lets vector drawables be inflated from resources through the compat layer; this runs
        // once, when the class loads, before any instance exists.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getting_started);
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "Slider Screen", null);



     TextView continueButton = findViewById(R.id.submit);


        try {
            Bundle i = getIntent().getExtras();
            if(i != null) {

                launchType = i.getString("type", null);
                deeplinkValue = i.getString("deeplinkValue", null);
                notificationKey = i.getLong("key", 0);
                passReference = i.getString("passReference", null);
            }
        } catch (Exception e) {
            // A failure while reading the extras ends the screen, but onCreate still goes on to
            // attach the click listener.
            finish();
            e.printStackTrace();
        }


        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_continue_after_onboarding));
                    analytics.logEvent(getString(R.string.analytics_continue_after_onboarding), null);

                    // A null launchType means a plain launch with no notification or deep link
                    // behind it.
                    if(launchType != null){
                        launchRoute();
                    }else {

                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        // CLEAR_TOP removes any activities stacked above an existing main screen
                        // instance.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            intent.putExtra("guestLoginFlow", true);
                        startActivity(intent);
                    }
                    // Runs after either branch, including the deep-link case with no value, where
                    // launchRoute starts nothing new.
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

    }






    /*
     * Launch route screen according to the passed request from intent
     */
    private void launchRoute() {

        try {
            // Matching ignores case, so "ETA" and "eta" both open the trip map.
            if(launchType.equalsIgnoreCase("eta")) {
                Intent intent = new Intent(GetStartedActivity.this, TripMap.class);
                // These flags bring an existing instance forward instead of stacking a second
                // copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("key", notificationKey);
                intent.putExtra("passReference", passReference);
                intent.putExtra("isFromNotification", true);
                startActivity(intent);

            } else if(launchType.equalsIgnoreCase("DeeplinkFlow")) {

                // The spinner cannot be cancelled, so it blocks input until it is dismissed; it is
                // handed to DeepLinkHandler together with the link value.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Please Wait...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Without a value, nothing can be resolved, so the spinner is removed at once.
                if (deeplinkValue == null) {
                    progressDialog.dismiss();
                    return;
                }

                new DeepLinkHandler(GetStartedActivity.this).handleDeepLink(deeplinkValue, progressDialog);

            } else {

                Intent intent1 = new Intent(GetStartedActivity.this, MainActivity.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Example: type "drop_reminder" with a non-null deeplinkValue adds both reminder
                // extras, while type "promo" opens the main screen with no extras.
                if (deeplinkValue != null && (launchType.equalsIgnoreCase("pick_reminder") || launchType.equalsIgnoreCase("drop_reminder"))) {
                    intent1.putExtra("isUberDeeplinkNotification", true);
                    intent1.putExtra("uberDeeplink", deeplinkValue);
                }
                startActivity(intent1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
