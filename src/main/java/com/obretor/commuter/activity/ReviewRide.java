/*
 * Lets a commuter rate a finished ride, tick reasons for a low rating and send the review.
 * onCreate reads the route, driver, time and route name from the launching intent, wires the
 * views, and then calls loadReviews. loadReviews empties the local review table and fetches the
 * route's review options into it through storeReviews. Each rating change queries that table for
 * options whose stars equal the whole-number rating and builds checkboxes from them. Ticks go to
 * onCheckedChanged, which keeps tagBuilder and feedback in step, and the submit button calls
 * submitRating when a network is available.
 */
package com.obretor.commuter.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import app.util.CookieStore;
import app.util.VolleyErrorHandler;

import java.util.HashMap;
import java.util.Map;

import app.booking3.BookingCanceller;
import app.booking3.QueryBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.CommuterContract;
import network.NetworkChecker;

public class ReviewRide extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    TextView commentView, timeView, routeNameView;
    /**
     * Comma-joined feedback ids of the ticked boxes, such as "3,7", sent as the review's feedback;
     * null after each rating change and an empty string once every tick is undone.
     */
    String feedback;
    /**
     * Point at the most recently built pair of boxes only; earlier pairs stay in the layout and
     * keep reporting through onCheckedChanged.
     */
    CheckBox timingBox, drivingBox;
    /**
     * Ticked ids in tick order, each followed by a comma; feedback is derived from it after every
     * change.
     */
    StringBuilder tagBuilder;
    RatingBar ratingBar;

    Button submitButton;
    /**
     * Read from the intent in onCreate and 0 when the extra is missing; routeId becomes part of
     * the review URL and driverId is sent as driver_id.
     */
    Long routeId, driverId;
    /**
     * Opened and closed inside each rating change, so it is only live while the option list is
     * built.
     */
    Cursor reviewCursor;

    private FirebaseAnalytics analytics;

    /**
     * Empties the local review table at once, then GETs the given URL on the app's shared Volley
     * queue. A reply goes to storeReviews and a failure to VolleyErrorHandler. Because the delete
     * is synchronous, option lists built before the reply arrives come out empty.
     */
    private void requestReviews(String url) {
        getContentResolver().delete(CommuterContract.REVIEW_URI, null, null);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                // Any exception from storing is printed and dropped, and the user gets no notice.
                try {
                    storeReviews(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
                                                  }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                new VolleyErrorHandler(ReviewRide.this).handle(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Both JSON headers go on every request; the Cookie header is added only when
                // CookieStore holds a non-empty value, which carries the session across calls.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");

                if (!CookieStore.getInstance(ReviewRide.this).getCookie().equals("")) {
                    headers.put("Cookie", CookieStore.getInstance(ReviewRide.this).getCookie());
                }
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                // The Set-Cookie value of the response is stored before normal JSON parsing, so
                // the next request built here sends it back.
                Map<String, String> getResponseHeaders = response.headers;
                String responseCookieValue = getResponseHeaders.get("Set-Cookie");
                CookieStore.getInstance(ReviewRide.this).setCookie(responseCookieValue);
                return super.parseNetworkResponse(response);
            }
        };

        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Walks every cached review row by count and maps each _id, parsed as a long, to true. Any
     * failure, such as an _id that is not a number, is printed and the map filled so far is
     * returned.
     */
    Map<Long, Boolean> existingFeedbackIds() {
        Cursor mCoursor = null;
        Map<Long, Boolean> idsMap = new HashMap<Long, Boolean>();
        try {
            mCoursor = getContentResolver().query(CommuterContract.REVIEW_URI, null,
                    null, null, null);
            if (mCoursor != null && mCoursor.moveToFirst()) {
                for (int i = 0; i < mCoursor.getCount(); i++) {
                    String id = mCoursor
                            .getString(mCoursor.getColumnIndexOrThrow("_id"));
                    idsMap.put(Long.parseLong(id), true);
                    mCoursor.moveToNext();
                }
            }
            if (mCoursor != null) {
                mCoursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return idsMap;
    }

    /**
     * The URL is the base path, then routeId, then QueryBuilder's query string; with routeId 42
     * the path ends in review/42 before the query part.
     */
    public void loadReviews() {
        String URL = "https://api.busline.example/busline/wsapi/commuter/review/";
        URL = URL + routeId;
        QueryBuilder qB = new QueryBuilder();
        URL += qB.toQueryString();
        requestReviews(URL);
    }

    /**
     * A zero rating only shows a centred hint toast and sends nothing. Any positive rating builds
     * the JSON body and passes it, with the same route URL that loadReviews reads, to
     * BookingCanceller's postRequest.
     */
    public void submitRating() {

        if (ratingBar.getRating() == 0.0) {
            Toast toast = Toast.makeText(ReviewRide.this, getResources().getString(R.string.trip_rating_title), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        } else if (ratingBar.getRating() > 0) {
            String URL = "https://api.busline.example/busline/wsapi/commuter/review/";
            URL = URL + routeId;
            QueryBuilder qB = new QueryBuilder();
            URL += qB.toQueryString();
            JSONObject jsonObject = new JSONObject();
            try {
                // The rating is truncated to a whole number, so 3.5 stars go out as 3, and
                // commuter_id falls back to 0 when no user id is saved. A failure while filling
                // the body is printed, and the partly filled object is still posted.
                jsonObject.put("driver_id", driverId);
                jsonObject.put("bus_id", null);
                jsonObject.put("rating", (int) ratingBar.getRating());
                jsonObject.put("commuter_id", AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0));
                jsonObject.put("feedback", feedback);
                jsonObject.put("user_comment", commentView.getText());
            } catch (Exception e) {
                e.printStackTrace();
            }
            BookingCanceller bookingCanceller = new BookingCanceller(ReviewRide.this);
            bookingCanceller.postRequest(URL, jsonObject);
        }
    }

    /**
     * Acts only on a reply with statusCode 200 and a review array. Every entry that has a
     * feedmap_id becomes a ContentValues row, holding only those listed fields that are present
     * and not null. An entry without feedmap_id leaves a null slot, which the write loop skips.
     */
    public void storeReviews(JSONObject parentObject) {
        try {
            if (parentObject.has("statusCode")
                    && parentObject.getInt("statusCode") == 200) {
                if (parentObject.has("review")) {
                    existingFeedbackIds();
                    JSONArray infoDetailsArr = parentObject
                            .getJSONArray("review");
                    int n = infoDetailsArr.length();
                    ContentValues[] riderAlertValues = new ContentValues[n];
                    // Parsing finishes before any write, so a JSONException from a malformed
                    // entry, swallowed below, leaves the just-emptied table with no rows.
                    for (int i = 0; i < infoDetailsArr.length(); i++) {
                        JSONObject details = infoDetailsArr.getJSONObject(i);
                        if (details.has("feedmap_id")) {
                            riderAlertValues[i] = new ContentValues();
                            if (details.has("feedmap_id")
                                    && !details.isNull("feedmap_id")) {
                                riderAlertValues[i].put("_id",
                                        details.getString("feedmap_id"));
                            }
                            if (details.has("feedback_id")
                                    && !details.isNull("feedback_id")) {
                                riderAlertValues[i].put("feedback_id",
                                        details.getString("feedback_id"));
                            }
                            if (details.has("route_id")
                                    && !details.isNull("route_id")) {
                                riderAlertValues[i].put("route_id",
                                        details.getString("route_id"));
                            }
                            if (details.has("stars")
                                    && !details.isNull("stars")) {
                                riderAlertValues[i].put("stars", details.getString("stars"));
                            }
                            if (details.has("user_parameter")
                                    && !details.isNull("user_parameter")) {
                                riderAlertValues[i].put("user_parameter",
                                        details.getString("user_parameter"));
                            }
                        }
                    }
                    ContentResolver resolver = getContentResolver();

                    // update existing rows, insert the ones that are not stored yet
                    for (int i = 0; i < n; i++) {
                        if (riderAlertValues[i] == null) {
                            continue;
                        }
                        // Each row is upserted: it is updated by its _id and inserted only when no
                        // row changed. A row with no feedmap_id gets the clause _id=NULL instead
                        // of a bound argument, and when that update touches nothing the row is
                        // inserted without an _id.
                        String feedmapId = riderAlertValues[i].getAsString("_id");
                        String where = feedmapId != null ? "_id=?" : "_id=NULL";
                        String[] whereArgs = feedmapId != null ? new String[]{feedmapId} : null;
                        if (getContentResolver().update(CommuterContract.REVIEW_URI, riderAlertValues[i], where, whereArgs) == 0) {
                            try {
                                // An insert failure is printed, and the loop moves on to the next
                                // row.
                                resolver.insert(CommuterContract.REVIEW_URI, riderAlertValues[i]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // A tick appends its tag and an untick takes it out. Checking 3, then 7, then unchecking 3
        // gives "7".
        String tag = buttonView.getTag() + ",";
        if (isChecked) {
            tagBuilder.append(tag);
        } else {
            // Prefixing a comma makes the search match only whole ids. Removing "3," from "13,3,"
            // searches ",13,3," for ",3,", finds offset 3 and deletes "3,", which leaves "13,".
            // The offset in the prefixed string equals the id's start in the builder.
            int at = ("," + tagBuilder).indexOf("," + tag);
            tagBuilder.delete(at, at + tag.length());
        }
        // Dropping the trailing comma turns "3,7," into "3,7", and an empty builder gives an empty
        // string.
        feedback = tagBuilder.toString();
        // remove last comma
        if (feedback.endsWith(",")) {
            feedback = feedback.substring(0, feedback.length() - 1);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: tagBuilder exists before any box can be ticked, and both listeners are
        // attached before loadReviews starts fetching.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_review_ride);

        analytics = FirebaseAnalytics.getInstance(this);

        analytics.setCurrentScreen(this, "Review Ride Screen", null);

        getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        tagBuilder = new StringBuilder();
        routeId = getIntent().getLongExtra("routeId", 0);
        driverId = getIntent().getLongExtra("driverId", 0);
        String time = getIntent().getStringExtra("time");
        String routeName = getIntent().getStringExtra("routeName");
        timeView = (TextView) findViewById(R.id.time);
        timeView.setText(time);
        routeNameView = (TextView) findViewById(R.id.route_name);
        routeNameView.setText(routeName);
        commentView = (EditText) findViewById(R.id.comment);
        commentView.setHintTextColor(getResources().getColor(R.color.color_dddddd));
        submitButton = (Button) findViewById(R.id.submitR);
        // A touch outside the window does not close the activity, so a stray tap cannot dismiss a
        // half-filled review.
        this.setFinishOnTouchOutside(false);

        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The stars filter uses the truncated rating, so 2.5 looks up the options stored
                // with stars=2.
                String where = "stars=" + (int) ratingBar.getRating();
                RelativeLayout sorryMsg = (RelativeLayout) findViewById(R.id.sorry_msg);
                LinearLayout amenitiesHolder = (LinearLayout) findViewById(R.id.amenities_sub);
                // Each rating change rebuilds the option list, and its ticks, from scratch.
                amenitiesHolder.removeAllViews();
                // Clearing the builder and feedback here keeps them in step with the emptied list;
                // otherwise ticks from the old list would still be sent.
                tagBuilder.setLength(0);
                feedback = null;
                if ((int) ratingBar.getRating() < 1) {
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(true);
                }
                // One to three stars show the apology and the options cached for that star count.
                // Four and five hide the apology and leave the option list empty.
                if ((int) ratingBar.getRating() < 4) {
                    sorryMsg.setVisibility(View.VISIBLE);
                    reviewCursor = getContentResolver().query(
                            CommuterContract.REVIEW_URI, null, where, null, null);
                    if (reviewCursor != null) {
                        int count = 1;
                        View view = null;
                        // two feedback options per inflated row
                        while (reviewCursor.moveToNext()) {
                            String userParameter = reviewCursor.getString(reviewCursor.getColumnIndex("user_parameter"));
                            Integer feedback_id = reviewCursor.getInt(reviewCursor.getColumnIndex("feedback_id"));
                            // Options are laid out in pairs. The first, third and fifth options
                            // each inflate a new row and fill its left box, and the even ones fill
                            // the right box of that row. Five options give three rows, and the
                            // last row's right box keeps its layout defaults.
                            if (count % 2 == 1) {
                                view = getLayoutInflater().inflate(
                                        R.layout.user_parameter, null);
                                timingBox = (CheckBox) view.findViewById(R.id.timing);
                                timingBox.setVisibility(View.VISIBLE);
                                timingBox.setOnCheckedChangeListener(ReviewRide.this);
                                timingBox.setText(userParameter);
                                timingBox.setTag(feedback_id);
                                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/roboto/Roboto-Regular.ttf");
                                timingBox.setTypeface(typeface);
                                amenitiesHolder.addView(view);
                            } else {
                                drivingBox = (CheckBox) view.findViewById(R.id.driving);
                                drivingBox.setVisibility(View.VISIBLE);
                                drivingBox.setOnCheckedChangeListener(ReviewRide.this);
                                drivingBox.setText(userParameter);
                                drivingBox.setTag(feedback_id);
                                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/roboto/Roboto-Regular.ttf");
                                drivingBox.setTypeface(typeface);
                            }
                            count++;
                        }
                        reviewCursor.close();
                    }
                } else {
                    sorryMsg.setVisibility(View.GONE);
                }
            }
        });

        submitButton = (Button) findViewById(R.id.submitR);
        Typeface typeface = Typeface.createFromAsset(getAssets(),
                "fonts/rubik/Rubik-Bold.ttf");
        submitButton.setTypeface(typeface);
        // Submitting needs a network; without one a short toast is shown and submitRating is not
        // called.
        submitButton.setOnClickListener (new Button.OnClickListener() {
           public void onClick(View v) {
               if (NetworkChecker.isNetworkAvailable(getApplicationContext())) {
                   submitRating();
               } else {
                   Toast.makeText(getApplicationContext(),
                           getString(R.string.internet_connection_error),
                           Toast.LENGTH_SHORT).show();
               }
           }
        });

        commentView = (TextView) findViewById(R.id.comment);
        // Fetching starts last, once every view the handlers use is in place.
        loadReviews();

    }

    @Override
    public void onSupportContentChanged() {
        super.onSupportContentChanged();
    }

}
