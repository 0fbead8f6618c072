/*
 * Lets the user choose how many minutes ahead to be notified, from four radio buttons, and saves
 * the choice on the server. onCreate preselects the button whose tag matches the text currently in
 * SettingsFragment.etaTimeView. Tapping submit checks the network, logs an analytics event to
 * Firebase and to the cleverTap client, then posts a JSON body through Volley. The response
 * handler writes the returned value to AppController's shared preferences and copies it back into
 * that same static view. The settings screen must therefore have created etaTimeView before this
 * dialog is created or answered.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import network.NetworkChecker;

import app.booking2.SettingsFragment;

import app.booking3.QueryBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTimeDialog extends Dialog implements
        View.OnClickListener {

    public Activity activity;
    public RadioButton fiveButton, tenButton, fifteenButton, twentyButton;
    public TextView submitButton;
    /**
     * Set only by submitSelectedTime: selectedValue holds the checked button's raw tag, and
     * selectedMinutes holds its parsed int.
     */
    public String selectedValue;
    public RadioGroup timeGroup;
    public int selectedMinutes;

    public NotificationTimeDialog(Activity a) {
        super(a);
        this.activity = a;
    }



    /**
     * Volley socket timeout for the settings POST, 30 seconds.
     */
    public static final Integer TIMEOUT_MILLIS = 30000;

    /**
     * Shows a progress dialog that cannot be cancelled, then queues a POST of json to url on the
     * shared AppController request queue. The success path and the error path each dismiss the
     * progress dialog themselves.
     */
    private void postSettings(String url, final JSONObject json, final Context context) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Volley delivers this listener on the main thread, so handleSettingsResult can update
        // views and show toasts directly.
        Request jsonObjReq = new JsonObjectRequest(1 /* POST */, url, (JSONObject) json, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                handleSettingsResult(response);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Order matters here. NoConnectionError is a kind of NetworkError, so the
                    // first test excludes it and leaves it for the next branch, which shows the
                    // connection toast. Any error that carries a network response, or is a server,
                    // auth or parse error, ends with no message.
                    if (error.networkResponse != null || (error instanceof com.android.volley.NetworkError && !(error instanceof NoConnectionError)) || (error instanceof ServerError) || (error instanceof AuthFailureError) || (error instanceof ParseError)) {
                        // no message is shown for these errors
                    } else if ((error instanceof com.android.volley.NetworkError) || (error instanceof NoConnectionError)) {
                        Toast toast = Toast.makeText(getContext(), getContext().getString(R.string.internet_connection_error), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else if (error instanceof TimeoutError) {
                    }

                    // Reached after every error branch, so the progress dialog is closed however
                    // the request failed.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        // Zero retries with a backoff multiplier of 1.0, so the request is tried once and gives up
        // after TIMEOUT_MILLIS.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MILLIS, 0, 1.0f));

        AppController.getInstance().addToRequestQueue(jsonObjReq, "tag_json_obj");
    }

    /**
     * Only a statusCode of 200 that comes with a settings object changes state. A 200 without
     * settings does nothing, 409 shows a specific toast, and any other code or a missing
     * statusCode shows the generic server error. A JSON error, such as settings lacking
     * eta_pick_time_in_min, is caught and printed before the editor is applied, so the preferences
     * stay unchanged.
     */
    private void handleSettingsResult(JSONObject response) {
        try {

            if (response.has("statusCode") && response.getInt("statusCode") == 200) {

                if (response.has("settings")) {
                    JSONObject settings = response.getJSONObject("settings");

                    SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                    editor.putInt("eta_pick_time_in_min", settings.getInt("eta_pick_time_in_min"));
                    editor.apply();
                    editor.commit();

                    // Reads the value back with a default of 5 and shows it in the settings
                    // screen. For example, a returned 15 makes the view read "15", which the next
                    // onCreate matches against the button tags.
                    int minutes = AppController.getInstance().prefs.getInt("eta_pick_time_in_min", 5);
                    SettingsFragment.etaTimeView.setText("" + minutes);
                }
            } else if (response.has("statusCode") && (response.getInt("statusCode") == 409)) {
                Toast toast = Toast.makeText(activity, activity.getString(R.string.setting_409_toast), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                Toast toast = Toast.makeText(activity, activity.getString(R.string.server_error), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The checked radio button's tag must be a numeric string, e.g. "10" becomes 10. With nothing
     * checked, the id is -1 and nothing is sent.
     */
    private void submitSelectedTime() {
        // The group is looked up here rather than in onCreate, so timeGroup stays null until the
        // first submit.
        timeGroup = (RadioGroup) findViewById(R.id.time_group);
        int selectedId = timeGroup.getCheckedRadioButtonId();
        if (selectedId == -1) {
            return;
        }

        RadioButton radioButton = (RadioButton) timeGroup.findViewById(selectedId);
        selectedValue = (String) radioButton.getTag();
        selectedMinutes = Integer.parseInt(selectedValue);

        // The path ends with the stored user id, or 0 when none is saved; the session query from
        // QueryBuilder is appended after it.
        String userSettingUrl = "https://api.transit.example/transit/wsapi/commuter/settings/" + AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0);
        QueryBuilder queryBuilder = new QueryBuilder();
        String url = userSettingUrl + queryBuilder.sessionQuery();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("eta_pick_time_in_min", selectedMinutes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postSettings(url, jsonObject, getContext());
    }

    @Override
    public void onClick(View v) {
        // The network check comes first, so the analytics event is logged only when a submit is
        // actually attempted. If no button is checked, submitSelectedTime returns early but the
        // dialog is still dismissed. Without a network, a toast is shown and the dialog also
        // closes.
        if (v.getId() == R.id.submit_time) {

            if (NetworkChecker.isNetworkAvailable(getContext())) {

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                firebaseAnalytics.logEvent(activity.getString(R.string.analytics_submit_notification_setting), null);
                AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_submit_notification_setting));

                submitSelectedTime();
                dismiss();
            } else {
                Toast.makeText(getContext(), R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
            }
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notifications_popup);
        fiveButton = (RadioButton) findViewById(R.id.five);
        tenButton = (RadioButton) findViewById(R.id.ten);
        fifteenButton = (RadioButton) findViewById(R.id.fifteen);
        twentyButton = (RadioButton) findViewById(R.id.twenty);

        // Compares the trimmed view text to each button's trimmed tag. If none matches, no button
        // is checked, and submitting then sends nothing.
        String time = SettingsFragment.etaTimeView.getText().toString().trim();
        if (time.equals(fiveButton.getTag().toString().trim()))
            fiveButton.setChecked(true);
        else if (time.equals(tenButton.getTag().toString().trim()))
            tenButton.setChecked(true);
        else if (time.equals(fifteenButton.getTag().toString().trim()))
            fifteenButton.setChecked(true);
        else if (time.equals(twentyButton.getTag().toString().trim()))
            twentyButton.setChecked(true);

        submitButton = (TextView) findViewById(R.id.submit_time);
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/rubik/Rubik-Medium.ttf");
        submitButton.setTypeface(tf);
        submitButton.setOnClickListener(this);
    }
}
