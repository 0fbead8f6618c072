/*
 * Lets the holder of a monthly commuter pass cancel travel on a single day, for the up route and,
 * when the pass has a down route, for either route or both. onCreate reads the pass details from
 * the intent extras and queries the cancel-pass content provider for days already cancelled on
 * this order. It keeps them as two-digit day-of-month strings per route, plus a list of the days
 * both routes share, and these lists drive which calendar dates can be picked and which route
 * checkboxes stay locked. The cancel button calls validateForm, which sets isFormValid, and then
 * submitCancellation, which reads it, so that order is required. A valid form builds a JSON
 * request and shows a confirmation dialog, and only its yes button hands the request to
 * CancelPassRequest.
 */
package com.obretor.commuter.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.squareup.timessquare.CalendarPickerView;

import app.social.login.BaseActivity;
import app.booking3.CancelPassRequest;
import network.NetworkChecker;
import app.data.CommuterContract;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CancelDatePass extends BaseActivity{

    String upRouteName, downRouteName, passReference;
    /**
     * A downRouteId of 0 marks a pass with only the up route; every route-dependent branch below
     * tests for it.
     */
    long downRouteId = 0, upRouteId = 0;
    CalendarPickerView calendarView;
    CheckBox upRouteCheckBox, downRouteCheckBox;
    LinearLayout checkboxLayout;
    /**
     * Day-of-month strings such as "05" parsed from the stored cancel dates; commonCancelDays
     * holds the days found in both route lists and stays null when no day is shared.
     */
    String[] upCancelDays, downCancelDays, commonCancelDays;
    Calendar calendar = Calendar.getInstance();
    Date selectedDate;
    /**
     * isSubmitting stops a second cancellation request from being sent from the dialog until
     * resetSubmitting clears it.
     */
    boolean isFormValid = false,isSubmitting = false;
    int month, year;
    private FirebaseAnalytics analytics;

    /**
     * Clears the in-flight guard so that the next confirmation can send a request again.
     */
    public void resetSubmitting(){
        this.isSubmitting = false;
    }

    /**
     * Sets isFormValid from the current selection and shows a toast for each missing part;
     * submitCancellation does nothing unless this ran first and passed.
     */
    public void validateForm(){
        boolean isDateSelected = false, isCheckboxChecked = false;
        if(selectedDate!=null){
            isDateSelected = true;
        }else{
            Toast.makeText(CancelDatePass.this,getResources().getString(R.string.cancel_date_select_toast),Toast.LENGTH_SHORT).show();
        }
        // A route must be ticked only on two-route passes; a box that is checked and disabled for
        // an already cancelled day still counts as ticked here, and submitCancellation filters it
        // out later.
        if(downRouteId!=0&&selectedDate!=null&&!upRouteCheckBox.isChecked()&&!downRouteCheckBox.isChecked()){
            isCheckboxChecked = false;
            Toast.makeText(CancelDatePass.this,getResources().getString(R.string.cancel_select_route_toast),Toast.LENGTH_SHORT).show();
        }else {
            isCheckboxChecked = true;
        }
        this.isFormValid = (isDateSelected&&isCheckboxChecked);
    }

    /**
     * Builds and shows a yes/no dialog naming the routes and the day, and sends the prepared
     * request only on yes; the shared calendar field is moved to the given time.
     */
    public void showConfirmation(final JSONObject request, long time){
        try {
            final Dialog dialog = new Dialog(CancelDatePass.this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.cancel_ticket_confirmation);
            Button yesButton = dialog.findViewById(R.id.yes);
            final Button noButton = dialog.findViewById(R.id.no);
            final TextView cancelText = dialog.findViewById(R.id.cancel_text);

            calendar.setTimeInMillis(time);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            String month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
            String date = day+" "+month+"'"+calendar.get(Calendar.YEAR);
            // date ends in the four-digit year, so its last two characters give the short year,
            // and day 5 of July shows as "5 Jul'18" when the year is 2018.
            String date2 = day+" "+month+"'"+date.substring(date.length() - 2);

            if(downRouteId!=0) {
                // A checkbox counts only when it is both enabled and checked, because disabled
                // boxes mark routes already cancelled for that day; if both count, both names
                // appear, joined by "&".
                if (upRouteCheckBox.isEnabled() && downRouteCheckBox.isEnabled() && upRouteCheckBox.isChecked() && downRouteCheckBox.isChecked()) {
                    cancelText.setText(Html.fromHtml(getResources().getString(R.string.cancel_toast_first_text) + "<b>" + upRouteName + "</b> & <b>" + downRouteName + "</b>" + getResources().getString(R.string.cancel_toast_second_text) + "<b>" + date2 + "</b> ?"));
                } else {
                    if (upRouteCheckBox.isEnabled() && upRouteCheckBox.isChecked()) {
                        cancelText.setText(Html.fromHtml(getResources().getString(R.string.cancel_toast_first_text) + "<b>" + upRouteName + "</b>" + getResources().getString(R.string.cancel_toast_second_text) + "<b>" + date2 + "</b> ?"));
                    }
                    if (downRouteCheckBox.isEnabled() && downRouteCheckBox.isChecked()) {
                        cancelText.setText(Html.fromHtml(getResources().getString(R.string.cancel_toast_first_text) + "<b>" + downRouteName + "</b>" + getResources().getString(R.string.cancel_toast_second_text) + "<b>" + date2 + "</b> ?"));
                    }
                }
            }else{
                cancelText.setText(Html.fromHtml(getResources().getString(R.string.cancel_toast_first_text) + "<b>" + upRouteName + "</b>" + getResources().getString(R.string.cancel_toast_second_text) + "<b>" + date2 + "</b> ?"));
            }
            yesButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The dialog is dismissed on every yes tap, but the request goes out only when
                    // no earlier one is still marked as submitting.
                    if (!isSubmitting) {
                        isSubmitting = true;
                        new CancelPassRequest(CancelDatePass.this).requestCancellation(request);
                    }
                    dialog.dismiss();
                }
            });

            noButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }

            });
            dialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Intersects the two routes' cancelled days with a nested scan, so with up {"05","12"} and
     * down {"12","19"} the result is {"12"}.
     */
    public void findCommonCancelDays(){
        try{
            String common = "";
            if(upCancelDays!=null&&downCancelDays!=null){
                for(int i=0;i<upCancelDays.length;i++){
                    for (int j=0;j<downCancelDays.length;j++){
                        if(upCancelDays[i].equals(downCancelDays[j])){
                            if(common.equalsIgnoreCase("")){
                                common = upCancelDays[i];
                            }else{
                                common = common + "," + upCancelDays[i];
                            }
                            // Stopping at the first match keeps a day that repeats in the down
                            // list from being added more than once for one up entry.
                            break;
                        }
                    }
                }
            }
            // With no shared day the field keeps its earlier value, which is null on first use.
            if(!common.equalsIgnoreCase("")) {
                commonCancelDays = common.split(",");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Converts the selected date and the ticked routes into a month-pass cancellation request with
     * a "dates" array, then asks for confirmation; it has no effect unless validateForm marked the
     * form valid.
     */
    public void submitCancellation(){
        if(isFormValid) {

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "StopSelection1");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Select Stop");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Page Switch");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            try {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("full_ticket_cancel", 0);
                jsonRequest.put("pass_reference", passReference);
                jsonRequest.put("reason", "");
                jsonRequest.put("ticket_type", "month");
                jsonRequest.put("route_type", "C");
                long time = selectedDate.getTime();
                calendar.setTimeInMillis(time);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // Calendar months are zero-based, so one is added to get the calendar month for
                // the request.
                int month = calendar.get(Calendar.MONTH)+1;
                int year = calendar.get(Calendar.YEAR);
                // The parts are not zero-padded, so day 5 of July is sent as year-7-5.
                String datePicked = year+"-"+month+"-"+day;
                JSONObject dateObject1 = new JSONObject();
                JSONObject dateObject2 = new JSONObject();
                JSONArray dates = new JSONArray();
                // On a two-route pass the down entry is added first and each route only when its
                // box is enabled and ticked; a one-route pass always sends the up route.
                if(downRouteId!=0){
                    if(downRouteCheckBox.isEnabled()&&downRouteCheckBox.isChecked()) {
                        dateObject2.put("route_id", downRouteId);
                        dateObject2.put("cancel_date", datePicked);
                        dates.put(dateObject2);
                    }
                    if(upRouteCheckBox.isEnabled()&&upRouteCheckBox.isChecked()) {
                        dateObject1.put("route_id", upRouteId);
                        dateObject1.put("cancel_date", datePicked);
                        dates.put(dateObject1);
                    }
                }else{
                    dateObject1.put("route_id", upRouteId);
                    dateObject1.put("cancel_date", datePicked);
                    dates.put(dateObject1);
                }
                // An empty array means every ticked box was a disabled, already cancelled route,
                // so the user is asked to pick a route again.
                if(dates.length()!=0) {
                    jsonRequest.put("dates", dates);
                    showConfirmation(jsonRequest,time);
                }else{
                    Toast.makeText(CancelDatePass.this,getResources().getString(R.string.cancel_select_route_toast),Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes this screen when an activity started with request code 1 returns RESULT_OK.
        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                CancelDatePass.this.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_cancel_date_pass);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            super.setupToolbar(toolbar, "");
            toolbar.setNavigationIcon(R.drawable.arrow_green);

            analytics = FirebaseAnalytics.getInstance(CancelDatePass.this);
            analytics.setCurrentScreen(this, "Cancel Date Pass", null);

            upRouteCheckBox = findViewById(R.id.checkbox1);
            downRouteCheckBox = findViewById(R.id.checkbox2);
            checkboxLayout = findViewById(R.id.checkbox_layout);

            Bundle bundle = getIntent().getExtras();
            long orderId=0;
            if(bundle!=null){
                passReference = bundle.getString("passReference","");
                upRouteName = bundle.getString("upRouteName","");
                downRouteName = bundle.getString("downRouteName","");
                downRouteId = bundle.getLong("downRouteId",0);
                upRouteId = bundle.getLong("upRouteId",0);
                month = bundle.getInt("month",0);
                year = bundle.getInt("year",2018);
                orderId = bundle.getLong("orderId",0);
            }
            // Without extras orderId stays 0, so the query matches order id 0.
            String selection = "_id=" + orderId;
            Cursor orderCursor = getContentResolver().query(CommuterContract.CANCEL_PASS_URI, new String[]{"route_id","cancel_date"}, selection, null, null);
            String down = "";
            String up = "";
            // Collect the already cancelled days of month (last two characters of each date) per route
            if(orderCursor!=null) {
                while (orderCursor.moveToNext()) {
                    long tempRouteId = orderCursor.getLong(orderCursor.getColumnIndexOrThrow("route_id"));
                    // Any row whose route id is not the up route is counted as a down-route row.
                    if (tempRouteId==upRouteId) {
                        String cancelDates = orderCursor.getString(orderCursor.getColumnIndexOrThrow("cancel_date"));
                        String[] temp = cancelDates.split(",");
                        for (int i = 0; i < temp.length; i++) {
                            int len = temp[i].length();
                            if (up.equalsIgnoreCase("")) {
                                // The last two characters of each stored date are kept as the day,
                                // so "2018-07-05" yields "05".
                                up = temp[i].substring(len - 2, len);
                            } else {
                                up = up + "," + temp[i].substring(len - 2, len);
                            }
                        }
                        // up grows across rows, so this array is rebuilt each time and ends up
                        // holding the days from every row of the up route.
                        upCancelDays = up.split(",");
                    } else {
                        String cancelDates = orderCursor.getString(orderCursor.getColumnIndexOrThrow("cancel_date"));
                        String[] temp = cancelDates.split(",");
                        for (int i = 0; i < temp.length; i++) {
                            int len = temp[i].length();
                            if (down.equalsIgnoreCase("")) {
                                down = temp[i].substring(len - 2, len);
                            } else {
                                down = down + "," + temp[i].substring(len - 2, len);
                            }
                        }
                        downCancelDays = down.split(",");
                    }
                }
                orderCursor.close();
            }
            // Shared days are needed only on two-route passes, where the calendar blocks a day
            // only if both routes are already cancelled on it.
            if(downRouteId!=0){
                findCommonCancelDays();
            }

            if(downRouteId!=0){
                checkboxLayout.setVisibility(View.VISIBLE);
                if(upRouteName!=null&&downRouteName!=null) {
                    upRouteCheckBox.setText(upRouteName);
                    downRouteCheckBox.setText(downRouteName);
                }
            }else{
                checkboxLayout.setVisibility(View.GONE);
            }

            calendarView = findViewById(R.id.calendar_view);
            calendarView.setOnInvalidDateSelectedListener(null);
            calendarView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
                @Override
                public void onDateSelected(Date date) {
                    try{
                        selectedDate = new Date();
                        selectedDate = calendarView.getSelectedDate();
                        // Each new date first resets both boxes to unchecked and enabled, then
                        // checks and locks a route that is already cancelled on that day, so only
                        // the other route can still be chosen.
                        if(downRouteId!=0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            int day = calendar.get(calendar.DAY_OF_MONTH);
                            upRouteCheckBox.setChecked(false);
                            downRouteCheckBox.setChecked(false);
                            upRouteCheckBox.setEnabled(true);
                            downRouteCheckBox.setEnabled(true);
                            for (int i = 0;upCancelDays!=null && i < upCancelDays.length; i++) {
                                if (Integer.parseInt(upCancelDays[i]) == day) {
                                    upRouteCheckBox.setChecked(true);
                                    upRouteCheckBox.setEnabled(false);
                                }
                            }
                            for (int j = 0; downCancelDays!=null&&j < downCancelDays.length; j++) {
                                if (Integer.parseInt(downCancelDays[j]) == day) {
                                    downRouteCheckBox.setChecked(true);
                                    downRouteCheckBox.setEnabled(false);
                                }
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDateUnselected(Date date) {
                }
            });
            // Weekends and days already cancelled cannot be selected
            calendarView.setDateSelectableFilter(new CalendarPickerView.DateSelectableFilter(){
                @Override
                public boolean isDateSelectable(Date date) {
                    boolean isDisabled = true;
                    try {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        int dow = calendar.get(calendar.DAY_OF_WEEK);
                        int day = calendar.get(calendar.DAY_OF_MONTH);
                        // A true return lets the date be picked, and any match below sets it to
                        // false: on a two-route pass only days in the shared list are blocked,
                        // otherwise days in the up list.
                        if(downRouteId!=0){
                            for (int i = 0; commonCancelDays!=null&&i < commonCancelDays.length; i++) {
                                if (Integer.parseInt(commonCancelDays[i]) == day) {
                                    isDisabled = false;
                                }
                            }
                        }else{
                            for (int i = 0; upCancelDays!=null&&i < upCancelDays.length; i++) {
                                if (Integer.parseInt(upCancelDays[i]) == day) {
                                    isDisabled = false;
                                }
                            }
                        }
                        // Saturdays and Sundays are blocked whatever the cancel lists hold.
                        if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) {
                            isDisabled = false;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // If a day string fails to parse, the value set up to that point is returned.
                    return isDisabled;
                }
            });
            try {
                Calendar calendar = Calendar.getInstance();
                int monthNow = calendar.get(Calendar.MONTH);
                int yearNow = calendar.get(Calendar.YEAR);
                // The month and year from the extras are applied to today's date, and the day is
                // moved to 1 only when the target month or year is ahead of today; in the current
                // month the range starts at today's day.
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.YEAR, year);
                if (yearNow < year) calendar.set(Calendar.DAY_OF_MONTH, 1);
                if (monthNow < month) calendar.set(Calendar.DAY_OF_MONTH, 1);
                Date minDate = calendar.getTime();

                // The upper bound is the first day of the month after the target month.
                calendar.add(Calendar.MONTH, 1);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                if (yearNow < year) calendar.set(Calendar.YEAR, year);
                Date maxDate = calendar.getTime();

                CalendarPickerView.FluentInitializer init = calendarView.init(minDate, maxDate);
                // Single mode means the selected-date listener above always receives one date.
                init.inMode(CalendarPickerView.SelectionMode.SINGLE);
            }catch (Exception e){
                e.printStackTrace();
            }

            findViewById(R.id.cancel_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Validation and submission run only with a network connection; otherwise a
                    // toast is shown and nothing is validated.
                    if(NetworkChecker.isConnected(getApplicationContext())){
                        CancelDatePass.this.validateForm();
                        CancelDatePass.this.submitCancellation();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch (Exception e) {}
    }

}
