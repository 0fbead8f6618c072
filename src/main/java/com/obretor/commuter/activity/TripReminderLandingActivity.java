/*
 * Shows one trip reminder built from a JSON string passed in the launching intent under PASS_DATA.
 * onCreate inflates the layout and then calls populateTripDetails. That method parses the JSON and
 * fills in the route, stop landmarks, arrival times, end date, pass reference and an optional QR
 * image. If the extra is absent or any required key is missing, the ticket and trip sections are
 * hidden and the no-data section is shown instead. The close icon finishes the activity.
 */
package com.obretor.commuter.activity;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obretor.commuter.R;

import app.support.ActivityHelper;
import app.util.AppUtils;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TripReminderLandingActivity extends AppCompatActivity {

    /**
     * Kept as a field because populateTripDetails both loads its image and toggles its visibility;
     * it is only assigned inside the PASS_DATA branch, so it stays null when that branch is
     * skipped.
     */
    SimpleDraweeView qrCodeImage;

    private void populateTripDetails() {

        // Both checks are needed because hasExtra is also true for an extra that was stored as
        // null.
        if (getIntent().hasExtra("PASS_DATA") && getIntent().getStringExtra("PASS_DATA") != null) {
            try {
                JSONObject passData = new JSONObject(getIntent().getStringExtra("PASS_DATA"));
                Log.d("#Dev_passes", "passData = " + passData.toString());
                TextView tripNameTv = findViewById(R.id.trip_name_tv);
                TextView passNameTv = findViewById(R.id.pass_name_tv);
                TextView selectedPickStopNameTv = findViewById(R.id.pick_stop_name_tv);
                TextView selectedDropStopNameTv = findViewById(R.id.drop_stop_name_tv);
                TextView selectedPickTimeTv = findViewById(R.id.pick_trip_time);
                TextView selectedDropTimeTv = findViewById(R.id.drop_trip_time);
                TextView monthtv = findViewById(R.id.trip_date_month_tv);
                TextView daytv = findViewById(R.id.trip_date_day_tv);
                TextView yeartv = findViewById(R.id.trip_date_year_tv);
                qrCodeImage = findViewById(R.id.iv_qr_code);
                // Each getString call throws JSONException when its key is absent. A single
                // missing field therefore abandons the rest of the filling and drops the screen
                // into the no-data state in the catch block.
                tripNameTv.setText(passData.getString("up_first_stop_name") + "-" + passData.getString("up_last_stop_name"));


                String endDateString = passData.getString("end_date");
                Calendar endDate = new AppUtils().parseCalendar(endDateString);

                // For type "date", the view named monthtv is shown with the day of month and daytv
                // gets the short month name, so the line reads day, month, then ", " and the year.
                // For any other type, monthtv is hidden and only the month and year remain.
                if (passData.getString("type").equalsIgnoreCase("date")) {
                    monthtv.setVisibility(View.VISIBLE);
                    monthtv.setText(" " + endDate.get(Calendar.DAY_OF_MONTH));
                    daytv.setText(" " + endDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
                    yeartv.setText(", " + endDate.get(Calendar.YEAR));
                } else {
                    monthtv.setVisibility(View.GONE);
                    daytv.setText(endDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
                    yeartv.setText(", " + endDate.get(Calendar.YEAR));
                }
                passNameTv.setText(passData.getString("pass_reference"));
                selectedPickStopNameTv.setText(passData.getString("up_first_stop_landmark"));
                selectedDropStopNameTv.setText(passData.getString("up_last_stop_landmark"));
                selectedPickTimeTv.setText(passData.getString("up_first_stop_eta"));
                selectedDropTimeTv.setText(passData.getString("up_last_stop_eta"));
                // The qrUrl key must exist, because getString throws otherwise, but its value may
                // be empty. An empty value hides both the QR label and the image instead of
                // loading anything.
                if (!passData.getString("qrUrl").isEmpty()) {
                    Uri qrImageurl = Uri.parse(passData.getString("qrUrl"));
                    qrCodeImage.setVisibility(View.VISIBLE);
                    qrCodeImage.setImageURI(qrImageurl);
                    findViewById(R.id.trip_qr_code_tv).setVisibility(View.VISIBLE);
                    findViewById(R.id.iv_qr_code).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.trip_qr_code_tv).setVisibility(View.GONE);
                    qrCodeImage.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // This is the same fallback as the missing-extra branch below: hide the ticket
                // header and trip item, and show the no-data layout.
                findViewById(R.id.ticket_header_ll).setVisibility(View.GONE);
                findViewById(R.id.trip_item_ll).setVisibility(View.GONE);
                findViewById(R.id.no_data_ll).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.ticket_header_ll).setVisibility(View.GONE);
            findViewById(R.id.trip_item_ll).setVisibility(View.GONE);
            findViewById(R.id.no_data_ll).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.setup(this);
        // The layout has to be set before populateTripDetails runs; otherwise its findViewById
        // calls would return null.
        setContentView(R.layout.activity_trip_reminder_landing);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        populateTripDetails();

        // The close icon finishes this activity without setting any result for the caller.
        findViewById(R.id.close_screen_Iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
