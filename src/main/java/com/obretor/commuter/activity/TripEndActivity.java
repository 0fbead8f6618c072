/*
 * Shows the trip-ended screen. On first creation it starts ReviewRide right away with the route
 * id, driver id, route name and time taken from its own intent. A tap on the status view or the
 * back button returns to MainActivity with an "activity" extra naming this screen and then
 * finishes; only the back path adds FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.obretor.commuter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;

public class TripEndActivity extends AppCompatActivity {
    private FirebaseAnalytics analytics;
    private TextView statusView;

    /**
     * Back goes to MainActivity instead of the previous screen; CLEAR_TOP removes any activities
     * above an existing MainActivity in the task before it is shown.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("activity", "TripEndActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_end);
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "Trip End Screen", null);
        // A missing id defaults to 0 and a missing string to null; these values are forwarded
        // unchanged to ReviewRide.
        Long routeId = getIntent().getLongExtra("routeId", 0);
        Long driverId = getIntent().getLongExtra("driverId", 0);
        String time = getIntent().getStringExtra("time");
        String routeName = getIntent().getStringExtra("routeName");
        statusView = findViewById(R.id.chk_status);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tv_Toolbar = findViewById(R.id.title);
        tv_Toolbar.setText("Trip Ended");
        setSupportActionBar(toolbar);
        // The action bar title is turned off, so the "Trip Ended" text set on the toolbar's title
        // view is what shows; up and home are enabled.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Unlike the back button, this tap starts MainActivity without CLEAR_TOP.
        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("activity", "TripEndActivity");
                    startActivity(intent);
                    finish();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // The review screen is launched only on first creation, not when the activity is
        // recreated.
        if (savedInstanceState == null) {
            Intent intent = new Intent(this, ReviewRide.class);
            intent.putExtra("routeId",routeId);
            intent.putExtra("driverId",driverId);
            intent.putExtra("routeName",routeName);
            intent.putExtra("time",time);
            startActivity(intent);
        }
    }
}
