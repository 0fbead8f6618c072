/*
 * Lets the user pick a departure time on a TimePicker whose minute spinner offers only quarter
 * hours, and returns that time as the departureTime extra. onCreate presets the hour and AM/PM
 * spinners, which it finds through platform ids. The Done button logs an analytics event, converts
 * the picker state to a 24-hour H:MM string and finishes with RESULT_OK.
 */
package com.obretor.commuter.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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

import java.util.ArrayList;
import java.util.List;

public class DepartureTimeSelection extends AppCompatActivity{

	Typeface boldTypeface, semiboldTypeface;
	TimePicker timePicker;
	int selectedHour, selectedAmPm, selectedMinute;
	String selectedMinuteText, departureTimeText;
	Button doneButton;
	List<String> minuteLabels;
	NumberPicker minutePicker;
	private FirebaseAnalytics analytics;
	/**
	 * This is the number of minutes between spinner entries. The maximum of 3 set in
	 * configureMinutePicker assumes four entries, which holds only for 15.
	 */
	private int minuteStep = 15;

	
	/**
	 * Limits the spinner to values 0 to 3, shown with the labels 00, 15, 30 and 45. The picker's
	 * minute reading is therefore an index, not a count of minutes.
	 */
	@SuppressLint("NewApi")
	private void configureMinutePicker(final TimePicker timePicker) {
		try {
			// The minute spinner is located through the platform's "minute" resource id. Any
			// failure is printed, and the picker is left unchanged.
			minutePicker = (NumberPicker) timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
		
			minutePicker.setValue(0);
		    minutePicker.setMinValue(0);
		    minutePicker.setMaxValue(3);
		    minuteLabels = new ArrayList<String>();
			for (int i = 0; i < 60; i+= minuteStep)
				minuteLabels.add(String.format("%02d", i));
			minutePicker.setDisplayedValues(minuteLabels.toArray(new String[minuteLabels.size()]));
		    minutePicker.setWrapSelectorWheel(true);
		    
		    // Shows the current spinner index, which is 0 after the reset above.
		    Toast.makeText(DepartureTimeSelection.this, String.valueOf(minutePicker.getValue()), Toast.LENGTH_SHORT).show();
		    
		}catch (Exception e) {e.printStackTrace();}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_departure_time_selection);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		getResources().getDisplayMetrics();
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		// Blocking descendant focus keeps the spinners' text fields from taking focus for typed
		// input.
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		
		doneButton = (Button)findViewById(R.id.done);
		
   		configureMinutePicker(timePicker);
   		
   		analytics = FirebaseAnalytics.getInstance(this);
		analytics.setCurrentScreen(this, "Departure Time Selection", null/*class override*/);
   		
   		boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/proxima/proxima-nova-bold.ttf");  
        semiboldTypeface = Typeface.createFromAsset(getAssets(), "fonts/proxima/proxima-nova-semibold.ttf"); 
        
        doneButton.setTypeface(boldTypeface);
        
        /**Default hour and AM/PM selection*/
        Resources systemResources = Resources.getSystem();
		int hourNumberPickerId = systemResources.getIdentifier("hour", "id", "android");
		int ampmNumberPickerId = systemResources.getIdentifier("amPm", "id", "android");

		// The hour spinner is looked up in this activity's view tree by the platform's "hour" id.
		NumberPicker hourNumberPicker = (NumberPicker) findViewById(hourNumberPickerId);

		// Hour
		hourNumberPicker.setValue(6);
		
		// AM/PM value 1 is the one the Done handler treats as afternoon and adds 12 hours for.
		NumberPicker ampmNumberPicker = (NumberPicker) findViewById(ampmNumberPickerId);

		// AM/PM
		ampmNumberPicker.setValue(1);
		
		configureMinutePicker(timePicker);
		
		doneButton = (Button)findViewById(R.id.done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				if(getIntent().getBooleanExtra("isRequestRoute", false))
				{
					analytics.logEvent(getString(R.string.analytics_set_request_time_done), null);
					AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_set_request_time_done));
				}
				else
				{
					analytics.logEvent(getString(R.string.analytics_change_request_time_done), null);
					AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_change_request_time_done));
				}

				selectedAmPm = ampmNumberPicker.getValue();
				// In 12-hour view the AM/PM spinner decides, as the picker's own AM/PM state is not told of presets.
				selectedHour = timePicker.is24HourView() ? timePicker.getHour() : timePicker.getHour() % 12;
				// Example: spinner hour 6 with AM/PM 1 gives 6 % 12 + 12 = 18, and hour 12 with
				// AM/PM 0 gives 0.
				if(!timePicker.is24HourView() && selectedAmPm==1)
				selectedHour += 12;
				
				// getMinute returns the spinner index, so index 2 times 15 gives 30.
				selectedMinute = timePicker.getMinute() * minuteStep;
				
				selectedMinuteText = String.valueOf(selectedMinute);
				
				// Only 0 needs padding, because every other step of 15 already has two digits. The
				// hour is not padded, so 6 AM gives 6:00.
				if(selectedMinuteText.equals("0"))
					selectedMinuteText = selectedMinuteText+"0";
				
				departureTimeText = selectedHour+":"+selectedMinuteText;
				// The launching intent is reused as the result, so its other extras go back with
				// departureTime.
				Intent departureTimeIntent = getIntent();
				departureTimeIntent.putExtra("departureTime", departureTimeText);
				setResult(RESULT_OK, departureTimeIntent);
				finish();	
			}
		
		});
		
	}
}
