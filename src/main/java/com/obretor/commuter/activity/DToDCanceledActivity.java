/*
 * Shows the details of a canceled door-to-door ride. onCreate inflates the layout and finds the
 * views, then reads a JSON string from the D_TO_D_DATA extra and copies its pick-up stop, drop
 * stop, date and ETA into text views. Pressing Back first calls PassSyncer.fetchPasses and then
 * closes the screen.
 */
package com.obretor.commuter.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import app.booking3.PassSyncer;
import app.social.login.BaseActivity;

import com.obretor.commuter.R;
import com.obretor.commuter.widget.CustomTextView;

import org.json.JSONObject;

public class DToDCanceledActivity extends BaseActivity implements View.OnClickListener {

    private NestedScrollView scrollView;
    private CustomTextView pickUpLocationText, dropUpLocationText, dateText, timeRangeText, cancelDescText;

    private void initViews() {
        scrollView = findViewById(R.id.nsv_main);
        pickUpLocationText = findViewById(R.id.tv_pick_up_location);
        dropUpLocationText = findViewById(R.id.tv_drop_up_location);
        cancelDescText = findViewById(R.id.tv_cancel_desc);
        dateText = findViewById(R.id.tv_date);
        timeRangeText = findViewById(R.id.tv_time_range);
    }

    private void loadIntentData() {
        // getExtras() must be non-null here. A missing D_TO_D_DATA gives null, which the
        // JSONObject constructor rejects, and bindCancelDetails logs that failure.
        String cancelDetails = getIntent().getExtras().getString("D_TO_D_DATA");
        bindCancelDetails(cancelDetails);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_d_to_d_cancel_detail);
        // Views are looked up before loadIntentData so that bindCancelDetails has non-null targets
        // to write into.
        initViews();
        setupToolbar();
        loadIntentData();
        setToolbarTitle(null);

        attachScrollView(scrollView);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * optString yields an empty string for a missing key, so {"pickStopName":"Elm"} shows Elm and
     * leaves the other three fields blank.
     */
    public void bindCancelDetails(String response) {
        try {
            JSONObject details = new JSONObject(response);
            pickUpLocationText.setText(details.optString("pickStopName"));
            dropUpLocationText.setText(details.optString("dropStopName"));

            String dateValue = details.optString("pickUpDate");
            dateText.setText(dateValue);
            timeRangeText.setText(details.optString("eta"));
        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        PassSyncer syncer = new PassSyncer(this);
        syncer.fetchPasses();
        closeScreen();
    }
}
