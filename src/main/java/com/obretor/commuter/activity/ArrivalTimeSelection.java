/*
 * Lets the rider pick an arrival time and returns it to the caller as an "arrivalTime" extra in
 * the form hour:minute on a 24-hour clock. onCreate presets the time picker's internal hour,
 * minute and AM/PM spinners, which it finds through platform resource ids. configureMinutePicker
 * narrows the minute spinner to steps of minuteInterval. The done button turns the spinner state
 * back into a time, using the AM/PM spinner and the minute step index, logs an analytics event and
 * finishes with RESULT_OK.
 */
package com.obretor.commuter.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ArrivalTimeSelection extends AppCompatActivity{
    TimePicker timePicker;
    NumberPicker minutePicker;

    Button doneButton;
    Typeface boldTypeface,semiboldTypeface;

    int amPm, hour, minute;
    String arrivalTime, minuteString;
    private FirebaseAnalytics analytics;
    /**
     * Minutes per step of the minute spinner; 15 gives the choices 00, 15, 30 and 45, and the done
     * handler multiplies the spinner index by this value.
     */
    private int minuteInterval=15;
    /**
     * Labels shown in place of the minute spinner's indexes, one for each step in an hour.
     */
    List<String> minuteLabels;

    // Restricts the time picker's internal minute spinner to steps of minuteInterval
    @SuppressLint("NewApi")
    private void configureMinutePicker(
            TimePicker timePicker) {

        // Looks up the platform's internal "minute" view id through reflection, so if the lookup
        // or the cast fails the spinner stays at single minutes.
        try {
            Class<?> classForId = Class
                    .forName("com.android.internal.R$id");
            Field field = classForId.getField("minute");

            minutePicker = (NumberPicker) timePicker
                    .findViewById(field.getInt(null));

            // The value is set to 0 before the range shrinks, so it lies inside
            // 0..(60/minuteInterval - 1); with 15 the range is 0..3, which matches the four labels
            // built below.
            minutePicker.setValue(0);
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue((60 / minuteInterval) - 1);
            minuteLabels = new ArrayList<String>();
            for (int i = 0; i < 60; i += minuteInterval) {
                minuteLabels.add(String.format("%02d", i));
            }
            minutePicker.setDisplayedValues(minuteLabels.toArray(new String[0]));
            minutePicker.setWrapSelectorWheel(true);
            Toast.makeText(ArrivalTimeSelection.this, String.valueOf(minutePicker.getValue()), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            // Falling back to 1 keeps the done handler's index-times-interval arithmetic right
            // when the spinner was never narrowed, since the index then is the minute itself.
            minuteInterval = 1;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_picker);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final NumberPicker numberPicker;
        getResources().getDisplayMetrics();
        Drawable colorDrawable = new ColorDrawable(Color.WHITE);
        this.getWindow().setBackgroundDrawable(colorDrawable);

        timePicker = findViewById(R.id.timePicker);
        // Blocking focus for the descendants keeps the spinners from taking focus, so a value is
        // changed by scrolling the wheel.
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

        doneButton = findViewById(R.id.done);
        // Runs again after the hour and AM/PM presets below, which sets the minute spinner back to
        // its first label, 00.
        configureMinutePicker(timePicker);
        analytics = FirebaseAnalytics.getInstance(ArrivalTimeSelection.this);
        analytics.setCurrentScreen(this, "Arrival Time Selection", null);

        boldTypeface = Typeface.createFromAsset(getAssets(),
                "fonts/proxima/proxima-nova-bold.ttf");
        semiboldTypeface = Typeface.createFromAsset(getAssets(),
                "fonts/proxima/proxima-nova-semibold.ttf");

        doneButton.setTypeface(boldTypeface);

        Resources system = Resources.getSystem();
        // The spinner ids are looked up by name in the system "android" package, because the
        // TimePicker's inner spinners have no ids in this app's resources.
        int hourNumberPickerId = system.getIdentifier("hour", "id", "android");
        int minuteNumberPickerId = system.getIdentifier("minute", "id", "android");
        int ampmNumberPickerId = system.getIdentifier("amPm", "id", "android");
        numberPicker = (NumberPicker) timePicker.findViewById(hourNumberPickerId);
        // Presets 9 AM, with the AM/PM spinner at index 0, directly on the spinners, so the picker
        // itself is not told of the change.
        numberPicker.setValue(9);
        minutePicker =(NumberPicker) timePicker.findViewById(minuteNumberPickerId);
        final NumberPicker ampmPicker = (NumberPicker) timePicker.findViewById(ampmNumberPickerId);
        ampmPicker.setValue(0);
        configureMinutePicker(timePicker);

        doneButton = findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The "isRequestRoute" extra decides which of two event names goes to both
                // Firebase and CleverTap; a missing extra counts as false.
                boolean isRequestRoute = getIntent().getBooleanExtra("isRequestRoute",false);

                if(isRequestRoute) {
                    analytics.logEvent(getString(R.string.analytics_set_request_time_done),null);
                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_set_request_time_done));
                }else{
                    analytics.logEvent(getString(R.string.analytics_change_request_time_done),null);
                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_change_request_time_done));
                }
                amPm = ampmPicker.getValue();
                // The spinners were preset without notifying the picker, so its own AM/PM state may
                // differ from the AM/PM spinner: in 12-hour view the spinner decides.
                hour = timePicker.is24HourView() ? timePicker.getHour() : timePicker.getHour() % 12;
                if (!timePicker.is24HourView() && amPm == 1) {
                    hour = hour + 12;
                }
                // The picker reports the minute spinner's index, so index 2 with a 15-minute step
                // gives 30.
                minute = timePicker.getMinute() * minuteInterval;
                minuteString = String.valueOf(minute);
                // Only 0 needs padding for the 15-minute steps, so 9 AM with index 0 returns
                // "9:00".
                if(minuteString.equals("0"))minuteString = minuteString + "0";
                arrivalTime = hour + ":" + minuteString;

                // The launching intent is sent back, so its extras travel with the result.
                Intent returnIntent = getIntent();
                returnIntent.putExtra("arrivalTime", arrivalTime);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }
}
