/*
 * Shows the signed-in user's route requests from a local content-provider table and keeps that
 * table in step with a web service. onCreateView reads a guest flag from shared preferences; for a
 * non-guest it calls loadMyRequests, which sends a Volley GET whose JSON reply handleResponse
 * writes into the table. Rows from "requested_routes" are stored with is_accepted 0 and rows from
 * "accepted_routes" with is_accepted 1, and local rows of each kind that the server no longer
 * returns are deleted. A CursorLoader started in onViewCreated queries the same URI and hands its
 * cursor to RequestListAdapter through onLoadFinished. Tapping a row fetches that route's path and
 * opens RequestCreated with it, and both web requests send and save a session cookie through
 * CookieStore.
 */
package app.booking2;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.activity.RequestCreated;
import com.obretor.commuter.webservices.AppController;

import app.booking3.QueryBuilder;
import app.data.CommuterContract;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyRequestsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Built in onViewCreated with no cursor. onLoadFinished and onLoaderReset call changeCursor on
     * it, so both rely on onViewCreated having created it.
     */
    private RequestListAdapter adapter;
    ListView listView;
    View rootView;
    TextView emptyView;
    /**
     * Set by loadMyRequests from the stored user id, which is 0 when none is saved. Within this
     * class it is only written, never read.
     */
    public long userId;
    /**
     * Filled only when a reply carries "referral_url". The same value is then saved under
     * "referralUrl" in the default shared preferences.
     */
    String referralUrl;
    SharedPreferences preferences;
    /**
     * Set in onCreate. It stays null if FirebaseAnalytics.getInstance throws there, and row clicks
     * read it through getAnalytics.
     */
    private FirebaseAnalytics analytics;
    public MyRequestsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Runs two independent steps, each in its own try. A failure while tagging the analytics
     * screen therefore still lets the toolbar and keyboard step run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            analytics = FirebaseAnalytics.getInstance(getActivity());
            analytics.setCurrentScreen(getActivity(), getResources().getString(R.string.my_requeset_screen), null);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try {
            // The toolbar belongs to the host activity, not this fragment's layout. It is shown
            // only when the activity has one with this id.
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            if (toolbar != null)
                toolbar.setVisibility(View.VISIBLE);
            new AppUtils().hideKeyboard(getActivity());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries the whole route request table with no projection, selection or sort order. Requested
     * rows (is_accepted 0) and accepted rows (is_accepted 1) therefore both reach the list, in the
     * provider's default order. The id argument is ignored; this fragment starts only loader 11.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this.getActivity(), CommuterContract.ROUTE_REQUEST_URI, null, null, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Every step of view creation sits in one try. If anything throws, the exception is
        // printed and whatever rootView holds at that point is returned.
        try {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.route_request, container, false);

            listView = (ListView) rootView.findViewById(R.id.route_request_list);
            // The empty-state text is not touched here. onLoadFinished shows or hides it once the
            // loader has a cursor.
            emptyView = (TextView) rootView.findViewById(R.id.no_content_id);

            // These two links and the two sections below make up the prompt shown to guest users
            // instead of the list.
            TextView signUp = (TextView) rootView.findViewById(R.id.signup);
            TextView login = (TextView) rootView.findViewById(R.id.login);
            LinearLayout imageSectionWithoutLogin = (LinearLayout) rootView.findViewById(R.id.without_login_image_section);
            LinearLayout descriptionWithoutLogin = (LinearLayout) rootView.findViewById(R.id.without_login_bottom_section);

            try {

                // The guest flag reads as false when it is missing, so a user without the flag is
                // treated as signed in. For such a user the list is shown and loadMyRequests sends
                // the network request at once. A guest gets the sign-in sections and no request is
                // sent. The reply is handled asynchronously and only writes to the provider, so it
                // does not need the adapter, which is created later in onViewCreated.
                SharedPreferences appPrefs = getActivity().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
                if (!appPrefs.getBoolean("isGuestLogin", false)) {
                    listView.setVisibility(View.VISIBLE);
                    imageSectionWithoutLogin.setVisibility(View.GONE);
                    descriptionWithoutLogin.setVisibility(View.GONE);
                    loadMyRequests();
                } else {
                    listView.setVisibility(View.GONE);
                    imageSectionWithoutLogin.setVisibility(View.VISIBLE);
                    descriptionWithoutLogin.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            signUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs with the same screen code 4 as the login link. The boolean false marks
                    // this as the sign-up choice, and isSignUpCall tells RegisterActivity which
                    // form to open.
                    new AnalyticsTracker(getActivity()).logGoToSignupOrLogin(4, false);
                    Intent intent = new Intent(getActivity(), RegisterActivity.class);
                    // CLEAR_TOP with REORDER_TO_FRONT brings an existing RegisterActivity forward
                    // if one is in the back stack, rather than stacking another copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("comingFromWhichScreen", "MyRequestFragment");
                    intent.putExtra("isSignUpCall", true);
                    startActivity(intent);
                }
            });
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AnalyticsTracker(getActivity()).logGoToSignupOrLogin(4, true);
                    Intent intent = new Intent(getActivity(), RegisterActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("comingFromWhichScreen", "MyRequestFragment");
                    // The guest's medium and email are forwarded only when all three tests pass:
                    // guest flag true, guestMedium above 0, and email not null. A missing
                    // guestMedium reads as 0, so neither extra is added in that case. Errors
                    // reading preferences are swallowed, so the login screen still opens, just
                    // without the extras.
                    try {
                        SharedPreferences appPrefs = getActivity().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
                        boolean isGuest = appPrefs.getBoolean("isGuestLogin", false);
                        int guestMedium = appPrefs.getInt("guestMedium", 0);
                        String email = appPrefs.getString("guestEmail", null);
                        if (isGuest && guestMedium > 0 && email != null) {
                            intent.putExtra("forking", guestMedium);
                            intent.putExtra("gstEmail", email);
                        }
                    } catch (Exception ex) {
                    }
                    startActivity(intent);
                }
            });

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // The view is returned whether or not the guest check or listener setup succeeded.
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Hands the adapter a null cursor when the loader resets. CursorAdapter.changeCursor
        // closes the previous cursor, so the list stops using data the loader is about to release.
        adapter.changeCursor(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            // Closes the host MainActivity's progress dialog if it is still showing when this
            // screen resumes. The cast throws if the fragment is hosted by another activity; that
            // exception is caught and printed, and super.onResume still runs after it.
            if ( ((MainActivity) getActivity()).progressDialog != null &&   ((MainActivity) getActivity()).progressDialog.isShowing() ){
                ((MainActivity) getActivity()).progressDialog.dismiss();
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Flag value 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER. The route_name to
            // R.id.route_name mapping lets super.bindView fill that view, and bindView then sets
            // it again itself.
            adapter = new RequestListAdapter(getActivity(), R.layout.fragment_my_requests, null,
                    new String[]{
                            "route_name"
                    },
                    new int[]{
                            R.id.route_name
                    },
                    2);
            listView.setAdapter(adapter);
            // The loader is registered on the activity's loader manager, so it is scoped to the
            // activity rather than to this fragment. initLoader reuses an existing loader with id
            // 11 and its last result instead of creating a new query.
            getActivity().getSupportLoaderManager().initLoader(11, null, this);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The id passed here is the row id that CursorAdapter takes from the cursor's
                    // _id column. It is boxed to Long for loadRoutePath.
                    loadRoutePath(id);
                    // The same event name is logged to Firebase Analytics and pushed to the app
                    // controller's event tracker.
                    getAnalytics(MyRequestsFragment.this).logEvent(getString(R.string.analytics_request_detail), null);
                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_request_detail));
                }
            });
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Static accessor for the analytics field, used from the anonymous click listener above.
     */
    static FirebaseAnalytics getAnalytics(MyRequestsFragment myRequestsFragment) {
        return myRequestsFragment.analytics;
    }

    /**
     * An inner, non-static class so that its Glide calls can use the fragment's getActivity(). It
     * turns each route request row into the list item layout fragment_my_requests.
     */
    public class RequestListAdapter extends SimpleCursorAdapter {

        public RequestListAdapter(Context context, int layout, Cursor c,
                                  String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            try {
                super.bindView(view, context, cursor);

                // A view without a tag has never been bound before. For it, view references and
                // column indices are gathered once and saved with setTag, so later binds skip
                // findViewById and the column lookups.
                ViewHolder holder = (ViewHolder) view.getTag();

                if (holder == null) {
                    holder = new ViewHolder();

                    holder.routeNameView = (TextView) view.findViewById(R.id.route_name);
                    holder.dropPlaceView = (TextView) view.findViewById(R.id.drop_place);
                    holder.pickupPlaceView = (TextView) view.findViewById(R.id.pickup_place);
                    holder.pickPinCodeView = (TextView) view.findViewById(R.id.pick_pin_code);
                    holder.dropPinCodeView = (TextView) view.findViewById(R.id.drop_pin_code);
                    holder.invitedByView = (TextView) view.findViewById(R.id.invited_by);
                    holder.inviteeNameView = (TextView) view.findViewById(R.id.invitee_name);
                    holder.peopleJoinedView = (TextView) view.findViewById(R.id.people_joined);
                    holder.pickPinCodeStatusView = (TextView) view.findViewById(R.id.pick_pin_code);
                    holder.dropPinCodeStatusView = (TextView) view.findViewById(R.id.drop_pin_code);
                    holder.createdByPicView = (ImageView) view.findViewById(R.id.created_by_pic);
                    holder.createdByNameView = (TextView) view.findViewById(R.id.created_by_name);


                    // getColumnIndexOrThrow throws if the cursor lacks any of these columns. The
                    // exception is caught at the end of bindView, so that row stays unbound and
                    // gets no holder.
                    holder.idColumn = cursor.getColumnIndexOrThrow("_id");
                    holder.routeNameColumn = cursor.getColumnIndexOrThrow("route_name");
                    holder.fromTextColumn = cursor.getColumnIndexOrThrow("from_text");
                    holder.toTextColumn = cursor.getColumnIndexOrThrow("to_text");
                    holder.fromLatitudeColumn = cursor.getColumnIndexOrThrow("from_latitude");
                    holder.createdByNameColumn = cursor.getColumnIndexOrThrow("created_by_name");
                    holder.inviteeNameColumn = cursor.getColumnIndexOrThrow("invitee_name");
                    holder.isAcceptedColumn = cursor.getColumnIndexOrThrow("is_accepted");
                    holder.interestCountColumn = cursor.getColumnIndexOrThrow("interest_count");
                    holder.isApprovedColumn = cursor.getColumnIndexOrThrow("is_approved");
                    holder.fromStateColumn = cursor.getColumnIndexOrThrow("from_state");
                    holder.toStateColumn = cursor.getColumnIndexOrThrow("to_state");
                    holder.fromCityColumn = cursor.getColumnIndexOrThrow("from_city");
                    holder.toCityColumn = cursor.getColumnIndexOrThrow("to_city");

                    holder.fromCountryColumn = cursor.getColumnIndexOrThrow("from_country");
                    holder.toCountryColumn = cursor.getColumnIndexOrThrow("to_country");

                    holder.fromZipcodeColumn = cursor.getColumnIndexOrThrow("from_zipcode");
                    holder.toZipcodeColumn = cursor.getColumnIndexOrThrow("to_zipcode");

                    holder.createdByPicUrlColumn = cursor.getColumnIndexOrThrow("created_by_pic_url");
                    holder.routeCreatedByColumn = cursor.getColumnIndexOrThrow("route_created_by");
                    holder.inviteePicUrlColumn = cursor.getColumnIndexOrThrow("invitee_pic_url");
                    holder.countForApprovalColumn = cursor.getColumnIndexOrThrow("count_for_approval");
                    view.setTag(holder);
                }
                // The row id is kept as a tag on the route name view, and only set when the id
                // text is non-empty.
                if (!cursor.getString(holder.idColumn).equalsIgnoreCase(""))
                    holder.routeNameView.setTag(cursor.getString(holder.idColumn));
                // The explicit setText("") in the else branch clears text left over from the row
                // this view was recycled from.
                if (!cursor.getString(holder.routeNameColumn).equalsIgnoreCase(""))
                    holder.routeNameView.setText(cursor.getString(holder.routeNameColumn));
                else
                    holder.routeNameView.setText("");

                // Pickup text is city and state joined by a space when both are set, or either one
                // alone, and from_text only when both are empty. For example, city "X" and state
                // "Y" give "X Y". When all three are empty the view is cleared, so it does not keep
                // the text of the row it was recycled from.
                if(!cursor.getString(holder.fromStateColumn).equalsIgnoreCase("") || !cursor.getString(holder.fromCityColumn).equalsIgnoreCase("")|| !cursor.getString(holder.fromTextColumn).equalsIgnoreCase("")) {
                    if (cursor.getString(holder.fromStateColumn).equalsIgnoreCase("") && !cursor.getString(holder.fromCityColumn).equalsIgnoreCase("")) {
                        holder.pickupPlaceView.setText(cursor.getString(holder.fromCityColumn));
                    } else if (!cursor.getString(holder.fromStateColumn).equalsIgnoreCase("") && cursor.getString(holder.fromCityColumn).equalsIgnoreCase("")) {
                        holder.pickupPlaceView.setText(cursor.getString(holder.fromStateColumn));
                    } else if (!cursor.getString(holder.fromStateColumn).equalsIgnoreCase("") && !cursor.getString(holder.fromCityColumn).equalsIgnoreCase("")) {
                        holder.pickupPlaceView.setText(cursor.getString(holder.fromCityColumn) + " " + cursor.getString(holder.fromStateColumn));
                    } else if (!cursor.getString(holder.fromTextColumn).equalsIgnoreCase("")) {
                        holder.pickupPlaceView.setText(cursor.getString(holder.fromTextColumn));
                    } else {
                        holder.pickupPlaceView.setText("");
                    }
                } else {
                    holder.pickupPlaceView.setText("");
                }
                // Drop text follows the same rule as pickup text, with city before state. For
                // example, city "A" with an empty state gives "A", and city "A" with state "B"
                // gives "A B".
                if(!cursor.getString(holder.toCityColumn).equalsIgnoreCase("") || !cursor.getString(holder.toStateColumn).equalsIgnoreCase("")|| !cursor.getString(holder.toTextColumn).equalsIgnoreCase("")) {
                    if (cursor.getString(holder.toCityColumn).equalsIgnoreCase("") && !cursor.getString(holder.toStateColumn).equalsIgnoreCase("")) {
                        holder.dropPlaceView.setText(cursor.getString(holder.toStateColumn));
                    } else if (!cursor.getString(holder.toCityColumn).equalsIgnoreCase("") && cursor.getString(holder.toStateColumn).equalsIgnoreCase("")) {
                        holder.dropPlaceView.setText(cursor.getString(holder.toCityColumn));
                    } else if (!cursor.getString(holder.toCityColumn).equalsIgnoreCase("") && !cursor.getString(holder.toStateColumn).equalsIgnoreCase("")) {
                        holder.dropPlaceView.setText(cursor.getString(holder.toCityColumn) + " " + cursor.getString(holder.toStateColumn));
                    } else if (!cursor.getString(holder.toTextColumn).equalsIgnoreCase("")) {
                        holder.dropPlaceView.setText(cursor.getString(holder.toTextColumn));
                    } else {
                        holder.dropPlaceView.setText("");
                    }
                } else {
                    holder.dropPlaceView.setText("");
                }
                // Each zip code view is shown with its text only when the code is non-empty, and
                // hidden otherwise. Because of this, a recycled view never shows the previous
                // row's code.
                if(!cursor.getString(holder.fromZipcodeColumn).equalsIgnoreCase("")){
                    holder.pickPinCodeStatusView.setText(cursor.getString(holder.fromZipcodeColumn));
                    holder.pickPinCodeStatusView.setVisibility(View.VISIBLE);
                }
                else{
                    holder.pickPinCodeStatusView.setVisibility(View.GONE);
                }
                if(!cursor.getString(holder.toZipcodeColumn).equalsIgnoreCase("")){
                    holder.dropPinCodeStatusView.setText(cursor.getString(holder.toZipcodeColumn));
                    holder.dropPinCodeStatusView.setVisibility(View.VISIBLE);
                }
                else{
                    holder.dropPinCodeStatusView.setVisibility(View.GONE);
                }

                // A row with is_accepted 0 is one the user made, so it reads "Created by You". An
                // accepted row names the invitee when one is stored, and falls back to the
                // creator's name otherwise.
                if (cursor.getLong(holder.isAcceptedColumn) == 0) {
                    holder.invitedByView.setText("Created by");
                    holder.inviteeNameView.setText("You");
                } else {
                    if (!cursor.getString(holder.inviteeNameColumn).equalsIgnoreCase("")) {
                        holder.invitedByView.setText("Invited by");
                        holder.inviteeNameView.setText(cursor.getString(holder.inviteeNameColumn));
                    } else {
                        holder.invitedByView.setText("Created by");
                        holder.inviteeNameView.setText(cursor.getString(holder.createdByNameColumn));
                    }
                }
                // An unapproved row shows "Approval Pending" once interest_count reaches
                // count_for_approval. Below that it shows the shortfall. For example,
                // count_for_approval 5 with interest_count 3 gives 5 - 3 = 2, which reads "2 more
                // people needed". An approved row reads "Approved" whatever the counts are.
                if (cursor.getLong(holder.isApprovedColumn) == 0) {
                    if (cursor.getInt(holder.interestCountColumn) >= cursor.getInt(holder.countForApprovalColumn)) {
                        holder.peopleJoinedView.setText("Approval Pending");
                    } else {
                        Long peopleRequiredCount = cursor.getLong(holder.interestCountColumn);
                        StringBuilder peopleNeededText = new StringBuilder();
                        // The subtraction is done in long because peopleRequiredCount is a Long,
                        // and the result is turned into text before "more people needed" is
                        // appended.
                        Long joinedCount = Long.valueOf(cursor.getInt(holder.countForApprovalColumn) - peopleRequiredCount);
                        String joinedCountString = joinedCount.toString();
                        peopleNeededText.append(joinedCountString).append(" more people needed");
                        holder.peopleJoinedView.setText(peopleNeededText.toString());
                    }
                } else {
                    holder.peopleJoinedView.setText("Approved");
                }
                // For the user's own requests, the creator's picture is loaded with the avatar
                // drawable as placeholder and error image, and the letter view is made invisible
                // so it does not cover the picture.
                if (cursor.getLong(holder.isAcceptedColumn) == 0) {
                    if (!cursor.getString(holder.createdByPicUrlColumn).equalsIgnoreCase("")) {
                        String createdByPicUrl = cursor.getString(cursor.getColumnIndexOrThrow("created_by_pic_url"));
                        holder.createdByNameView.setVisibility(View.INVISIBLE);
                        Glide.with(getActivity())
                                .load(createdByPicUrl)
                                .apply(RequestOptions.placeholderOf(R.drawable.avatar)
                                        .error(R.drawable.avatar))
                                .into(holder.createdByPicView);

                    } else {
                        // Loading "" makes Glide fall back to the background drawable, which gives
                        // a plain circle. The visible letter view is drawn on top of it.
                        Glide.with(getActivity())
                                .load("")
                                .apply(RequestOptions.placeholderOf(R.drawable.background)
                                        .error(R.drawable.background)).into(holder.createdByPicView);
                        holder.createdByNameView.setVisibility(View.VISIBLE);
                        String userName = AppController.getInstance().userName;
                        // The route creator is compared with the stored user id, which is 0 when
                        // none is saved. On a match, the first letter of the app controller's
                        // userName is shown in upper case.
                        if (cursor.getLong(holder.routeCreatedByColumn) == AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0)) {
                            String firstLetter = userName.substring(0, 1);
                            holder.createdByNameView.setText(firstLetter.toUpperCase());
                        } else if (!cursor.getString(holder.inviteeNameColumn).equalsIgnoreCase("")) {
                            String firstLetter = cursor.getString(holder.inviteeNameColumn).substring(0, 1);
                            holder.createdByNameView.setText(firstLetter.toUpperCase());
                        }
                        // This test is not chained to the ones above, so a non-empty creator name
                        // always has the last word. For example, userName "xy" and created_by_name
                        // "zw" on the user's own route first set "X" and then replace it with "Z".
                        if (!cursor.getString(holder.createdByNameColumn).equalsIgnoreCase("")) {
                            String firstLetter = cursor.getString(holder.createdByNameColumn).substring(0, 1);
                            holder.createdByNameView.setText(firstLetter.toUpperCase());
                        }
                    }
                } else {
                    // For accepted rows, the invitee's picture comes first. The branches after it
                    // fall back to the creator's picture or to a letter.
                    if (cursor.getString(holder.inviteePicUrlColumn) != null && !cursor.getString(holder.inviteePicUrlColumn).equalsIgnoreCase("")) {
                        String inviteePicUrl = cursor.getString(cursor.getColumnIndexOrThrow("invitee_pic_url"));
                        holder.createdByNameView.setVisibility(View.INVISIBLE);
                        Glide.with(getActivity())
                                .load(inviteePicUrl)
                                .apply(RequestOptions.placeholderOf(R.drawable.avatar)
                                        .error(R.drawable.avatar))
                                .into(holder.createdByPicView);
                    } else if (cursor.getLong(holder.isAcceptedColumn) == 0 && cursor.getString(holder.createdByPicUrlColumn) != null && !cursor.getString(holder.createdByPicUrlColumn).equalsIgnoreCase("")) {
                        String createdByPicUrl = cursor.getString(holder.createdByPicUrlColumn);
                        holder.createdByNameView.setVisibility(View.INVISIBLE);
                        Glide.with(getActivity())
                                .load(createdByPicUrl)
                                .apply(RequestOptions.placeholderOf(R.drawable.avatar)
                                        .error(R.drawable.avatar))
                                .into(holder.createdByPicView);
                    } else {
                        // The same fallback drawable and letter view are used as for the user's
                        // own rows. Here, though, the three letter sources are chained with
                        // else-if, so the first that matches wins. For example, the same values
                        // "xy" and "zw" on the user's own route leave "X".
                        Glide.with(getActivity())
                                .load("")
                                .apply(RequestOptions.placeholderOf(R.drawable.background)
                                        .error(R.drawable.background)).into(holder.createdByPicView);
                        holder.createdByNameView.setVisibility(View.VISIBLE);
                        String userName = AppController.getInstance().userName;
                        if (cursor.getLong(holder.routeCreatedByColumn) == AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0)) {
                            String firstLetter = userName.substring(0, 1);
                            holder.createdByNameView.setText(firstLetter.toUpperCase());
                        } else if (!cursor.getString(holder.inviteeNameColumn).equalsIgnoreCase("")) {
                            String firstLetter = cursor.getString(holder.inviteeNameColumn).substring(0, 1);
                            holder.createdByNameView.setText(firstLetter.toUpperCase());
                        } else if (!cursor.getString(holder.createdByNameColumn).equalsIgnoreCase("")) {
                            String firstLetter = cursor.getString(holder.createdByNameColumn).substring(0, 1);
                            holder.createdByNameView.setText(firstLetter.toUpperCase());
                        }
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Holds the view references and cursor column indices for one list item view. It is stored
         * as that view's tag on the first bind.
         */
        class ViewHolder {
            int fromCountryColumn, toCountryColumn;
            int fromZipcodeColumn, toZipcodeColumn;
            public TextView routeNameView;
            TextView pickPinCodeView, dropPinCodeView, invitedByView, inviteeNameView, peopleJoinedView, dropPinCodeStatusView, pickPinCodeStatusView, pickupPlaceView, dropPlaceView, createdByNameView;
            ImageView createdByPicView;
            int idColumn, routeNameColumn, fromTextColumn, toTextColumn, fromLatitudeColumn, createdByNameColumn, inviteeNameColumn, isAcceptedColumn, interestCountColumn, isApprovedColumn;
            int fromStateColumn, toStateColumn,fromCityColumn, toCityColumn,createdByPicUrlColumn;
            int routeCreatedByColumn, inviteePicUrlColumn;
            int countForApprovalColumn;
        }

    }

    /**
     * Sends the GET on the app controller's shared Volley queue. A parsed reply goes to
     * handleResponse, and any exception from it is printed. On an error the local table is left
     * unchanged and VolleyErrorHandler deals with the error for the host activity.
     */
    public void requestMyRequests(String url) {

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    handleResponse(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyErrorHandler errorHandler = new VolleyErrorHandler(getActivity());
                errorHandler.handle(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                if (!CookieStore.getInstance(getActivity()).getCookie().equals("")) {
                    params.put("Cookie", CookieStore.getInstance(getActivity()).getCookie());
                }
                return params;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // parseNetworkResponse runs on Volley's worker thread before the listener is
                // called. It stores whatever Set-Cookie value the reply has, and passes null on as
                // it is when the header is absent.
                String cookie = response.headers.get("Set-Cookie");
                CookieStore.getInstance(getActivity()).setCookie(cookie);
                return super.parseNetworkResponse(response);
            }
        };

        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Builds a map from every local row id with the chosen is_accepted value to TRUE.
     * handleResponse flips the ids the server still returns to FALSE and deletes those left TRUE.
     * For example, local requested rows 3 and 7 give {3: true, 7: true}. The map is empty when
     * there are no rows, the cursor is null, or the query throws.
     */
    Map<Long, Boolean> queryRouteStates(boolean accepted) {
        Map<Long, Boolean> routes = new HashMap<>();
        try {
            String whereClause = accepted ? "is_accepted=1" : "is_accepted=0";
            Cursor cursor = getActivity().getContentResolver().query(CommuterContract.ROUTE_REQUEST_URI, null, whereClause, null, null);
            // The loop runs getCount() times after moveToFirst and advances with moveToNext at the
            // end of each pass, so each row is read once.
            if (null != cursor && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    String idText = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                    // A non-numeric _id, such as the "" stored for a server id of 0, makes
                    // parseLong throw. The catch below then returns the ids gathered so far, and
                    // the cursor is left open.
                    long id = Long.parseLong(idText);
                    routes.put(Long.valueOf(id), Boolean.TRUE);
                    cursor.moveToNext();
                }
            }
            if (null != cursor)
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return routes;
    }

    public void loadMyRequests() {
        // The user id is read twice from the same preference, once for the field and once for the
        // URL. Both default to 0 when it is missing.
        userId = AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0);
        String url = "https://api.commuter.example/service/wsapi/commuter/myrouterequest/" + AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0);
        // The session query string from QueryBuilder is appended after the user id path segment.
        url += new QueryBuilder().sessionQuery();
        requestMyRequests(url);
    }

    public void loadRoutePath(Long routeId) {
        // The route id becomes a path segment. The session query is appended in the same way as in
        // loadMyRequests.
        String url = "https://api.commuter.example/service/wsapi/commuter/requestroutepath/" + Long.valueOf(routeId);
        url += new QueryBuilder().sessionQuery();
        requestRoutePath(url, routeId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {

        // The empty-state text is shown only when the table has no rows of either kind. Guests
        // also reach this code, because onViewCreated starts the loader for them too.
        if (cursor.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        // changeCursor closes the cursor it replaces, so the adapter owns only the newest cursor
        // from the loader.
        adapter.changeCursor(cursor);
    }

    public void handleResponse(JSONObject response) {
        try {
            // A reply without statusCode, or with any value other than 200, deletes every local
            // route request, both requested and accepted. It then returns without reading anything
            // else.
            if (!response.has("statusCode") || response.getInt("statusCode") != 200) {
                getActivity().getContentResolver().delete(CommuterContract.ROUTE_REQUEST_URI, null, null);
                return;
            }
            if (response.has("referral_url")) {
                referralUrl=response.getString("referral_url");
                preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("referralUrl", referralUrl);
                // commit writes the preference synchronously on the calling thread before
                // continuing.
                editor.commit();
            }
            // Handle my requests
            if (response.has("requested_routes")) {
                // The snapshot of local requested ids is taken before any writes. That way, ids
                // inserted during this sync are not in it and cannot be deleted by it.
                Map<Long, Boolean> requestedRoutes = queryRouteStates(false);

                JSONArray myRequests = response.getJSONArray("requested_routes");
                // The array has one slot per JSON entry. Entries without "id" leave their slot
                // null, and the write loop skips it.
                ContentValues[] cvArray = new ContentValues[myRequests.length()];

                for (int i = 0; i < myRequests.length(); i++) {
                    JSONObject routeObj = myRequests.getJSONObject(i);
                    if (routeObj.has("id")) {
                        cvArray[i] = new ContentValues();

                        // A server id of 0 is stored as an empty _id rather than "0".
                        if (routeObj.has("id") && routeObj.getLong("id") != 0)
                            cvArray[i].put("_id", routeObj.getString("id"));
                        else
                            cvArray[i].put("_id", "");

                        if (routeObj.has("route_name")) {
                            // org.json's getString turns a JSON null into the text "null". That,
                            // an empty string and JSON null all become "". A key that is missing
                            // puts nothing, so an update keeps the row's old value for that
                            // column.
                            if (!routeObj.getString("route_name").equals("null") && !routeObj.getString("route_name").equals("") && !routeObj.isNull("route_name"))
                                cvArray[i].put("route_name", routeObj.getString("route_name"));
                            else
                                cvArray[i].put("route_name", "");

                        }
                        // The server's created_by goes into the local route_created_by column,
                        // which bindView compares with the stored user id.
                        if (routeObj.has("created_by")) {
                            if (!routeObj.getString("created_by").equals("null") && !routeObj.getString("created_by").equals("") && !routeObj.isNull("created_by"))
                                cvArray[i].put("route_created_by", routeObj.getString("created_by"));
                            else
                                cvArray[i].put("route_created_by", "");

                        }
                        if (routeObj.has("created_by_name")) {
                            if (!routeObj.getString("created_by_name").equals("null") && !routeObj.getString("created_by_name").equals("") && !routeObj.isNull("created_by_name"))
                                cvArray[i].put("created_by_name", routeObj.getString("created_by_name"));
                            else
                                cvArray[i].put("created_by_name", "");

                        }
                        if (routeObj.has("from_text")) {
                            if (!routeObj.getString("from_text").equals("null") && !routeObj.getString("from_text").equals("") && !routeObj.isNull("from_text"))
                                cvArray[i].put("from_text", routeObj.getString("from_text"));
                            else
                                cvArray[i].put("from_text", "");

                        }
                        if (routeObj.has("to_text")) {
                            if (!routeObj.getString("to_text").equals("null") && !routeObj.getString("to_text").equals("") && !routeObj.isNull("to_text"))
                                cvArray[i].put("to_text", routeObj.getString("to_text"));
                            else
                                cvArray[i].put("to_text", "");

                        }
                        if (routeObj.has("from_latitude")) {
                            if (!routeObj.getString("from_latitude").equals("null") && !routeObj.getString("from_latitude").equals("") && !routeObj.isNull("from_latitude"))
                                cvArray[i].put("from_latitude", routeObj.getString("from_latitude"));
                            else
                                cvArray[i].put("from_latitude", "");

                        }
                        if (routeObj.has("from_longitude")) {
                            if (!routeObj.getString("from_longitude").equals("null") && !routeObj.getString("from_longitude").equals("") && !routeObj.isNull("from_longitude"))
                                cvArray[i].put("from_longitude", routeObj.getString("from_longitude"));
                            else
                                cvArray[i].put("from_longitude", "");

                        }
                        if (routeObj.has("to_latitude")) {
                            if (!routeObj.getString("to_latitude").equals("null") && !routeObj.getString("to_latitude").equals("") && !routeObj.isNull("to_latitude"))
                                cvArray[i].put("to_latitude", routeObj.getString("to_latitude"));
                            else
                                cvArray[i].put("to_latitude", "");

                        }
                        if (routeObj.has("to_longitude")) {
                            if (!routeObj.getString("to_longitude").equals("null") && !routeObj.getString("to_longitude").equals("") && !routeObj.isNull("to_longitude"))
                                cvArray[i].put("to_longitude", routeObj.getString("to_longitude"));
                            else
                                cvArray[i].put("to_longitude", "");

                        }
                        if (routeObj.has("arrival_time")) {
                            if (!routeObj.getString("arrival_time").equals("null") && !routeObj.getString("arrival_time").equals("") && !routeObj.isNull("arrival_time"))
                                cvArray[i].put("arrival_time", routeObj.getString("arrival_time"));
                            else
                                cvArray[i].put("arrival_time", "");

                        }
                        if (routeObj.has("departure_time")) {
                            if (!routeObj.getString("departure_time").equals("null") && !routeObj.getString("departure_time").equals("") && !routeObj.isNull("departure_time"))
                                cvArray[i].put("departure_time", routeObj.getString("departure_time"));
                            else
                                cvArray[i].put("departure_time", "");

                        }
                        if (routeObj.has("interest_count")) {
                            if (!routeObj.getString("interest_count").equals("null") && !routeObj.getString("interest_count").equals("") && !routeObj.isNull("interest_count"))
                                cvArray[i].put("interest_count", routeObj.getString("interest_count"));
                            else
                                cvArray[i].put("interest_count", "");

                        }
                        if (routeObj.has("created_time")) {
                            if (!routeObj.getString("created_time").equals("null") && !routeObj.getString("created_time").equals("") && !routeObj.isNull("created_time"))
                                cvArray[i].put("created_time", routeObj.getString("created_time"));
                            else
                                cvArray[i].put("created_time", "");

                        }
                        // is_approved is put only when it is present and non-empty. Otherwise it
                        // is left out, so an update keeps the earlier approval state.
                        if ((routeObj.has("is_approved")) && routeObj.getString("is_approved") != null && !routeObj.getString("is_approved").equalsIgnoreCase(""))
                            cvArray[i].put("is_approved", routeObj.getString("is_approved"));

                        if (routeObj.has("from_city")) {
                            if (!routeObj.getString("from_city").equals("null") && !routeObj.getString("from_city").equals("") && !routeObj.isNull("from_city"))
                                cvArray[i].put("from_city", routeObj.getString("from_city"));
                            else
                                cvArray[i].put("from_city", "");

                        }
                        if (routeObj.has("from_state")) {
                            if (!routeObj.getString("from_state").equals("null") && !routeObj.getString("from_state").equals("") && !routeObj.isNull("from_state"))
                                cvArray[i].put("from_state", routeObj.getString("from_state"));
                            else
                                cvArray[i].put("from_state", "");

                        }
                        if (routeObj.has("from_country")) {
                            if (!routeObj.getString("from_country").equals("null") && !routeObj.getString("from_country").equals("") && !routeObj.isNull("from_country"))
                                cvArray[i].put("from_country", routeObj.getString("from_country"));
                            else
                                cvArray[i].put("from_country", "");

                        }
                        if (routeObj.has("from_zipcode")) {
                            if (!routeObj.getString("from_zipcode").equals("null") && !routeObj.getString("from_zipcode").equals("") && !routeObj.isNull("from_zipcode"))
                                cvArray[i].put("from_zipcode", routeObj.getString("from_zipcode"));
                            else
                                cvArray[i].put("from_zipcode", "");

                        }
                        if (routeObj.has("to_city")) {
                            if (!routeObj.getString("to_city").equals("null") && !routeObj.getString("to_city").equals("") && !routeObj.isNull("to_city"))
                                cvArray[i].put("to_city", routeObj.getString("to_city"));
                            else
                                cvArray[i].put("to_city", "");

                        }
                        if (routeObj.has("to_state")) {
                            if (!routeObj.getString("to_state").equals("null") && !routeObj.getString("to_state").equals("") && !routeObj.isNull("to_state"))
                                cvArray[i].put("to_state", routeObj.getString("to_state"));
                            else
                                cvArray[i].put("to_state", "");

                        }
                        if (routeObj.has("to_country")) {
                            if (!routeObj.getString("to_country").equals("null") && !routeObj.getString("to_country").equals("") && !routeObj.isNull("to_country"))
                                cvArray[i].put("to_country", routeObj.getString("to_country"));
                            else
                                cvArray[i].put("to_country", "");

                        }
                        if (routeObj.has("to_zipcode")) {
                            if (!routeObj.getString("to_zipcode").equals("null") && !routeObj.getString("to_zipcode").equals("") && !routeObj.isNull("to_zipcode"))
                                cvArray[i].put("to_zipcode", routeObj.getString("to_zipcode"));
                            else
                                cvArray[i].put("to_zipcode", "");

                        }
                        if (routeObj.has("created_by_pic_url")) {
                            if (!routeObj.getString("created_by_pic_url").equals("null") && !routeObj.getString("created_by_pic_url").equals("") && !routeObj.isNull("created_by_pic_url"))
                                cvArray[i].put("created_by_pic_url", routeObj.getString("created_by_pic_url"));
                            else
                                cvArray[i].put("created_by_pic_url", "");

                        }
                        // count_for_approval is put only when present and not JSON null. There is
                        // no empty-string replacement here, unlike the text fields.
                        if (routeObj.has("count_for_approval")) {
                            if (!routeObj.isNull("count_for_approval"))
                                cvArray[i].put("count_for_approval", routeObj.getString("count_for_approval"));
                        }
                        // Marks the row as one of the user's own requests. bindView and
                        // queryRouteStates(false) both read this flag.
                        cvArray[i].put("is_accepted", 0);
                    }
                }
                // Update known rows or insert new ones, then delete local rows the server no longer returns
                try {
                    for (int i = 0; i < cvArray.length; i++) {
                        if (cvArray[i] == null) continue;

                        // The where clause is built from the id text with no selection arguments.
                        String where = "_id=" + cvArray[i].getAsString("_id");
                        // The update matches on _id alone, so it also turns a local accepted row
                        // with this id into a requested one. A positive count marks the id FALSE,
                        // meaning kept. If the id was not in the snapshot, this just adds a kept
                        // entry.
                        if (getActivity().getApplicationContext().getContentResolver().update(CommuterContract.ROUTE_REQUEST_URI, cvArray[i], where, null) > 0) {
                            requestedRoutes.put(Long.parseLong(cvArray[i].getAsString("_id")), Boolean.FALSE);
                        } else {
                            try {
                                // When no row was updated, the values are inserted. An insert
                                // failure is caught here, so the remaining rows are still written.
                                getActivity().getApplicationContext().getContentResolver().insert(CommuterContract.ROUTE_REQUEST_URI, cvArray[i]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    for (Long routeId : requestedRoutes.keySet()) {
                        // Deletes each snapshot id the server did not return. For example, local
                        // {3, 7} with server ids 3 and 9 updates 3, inserts 9 and deletes 7.
                        if (requestedRoutes.get(routeId)) {
                            String whereClause = "_id=" + routeId;
                            getActivity().getApplicationContext().getContentResolver().delete(CommuterContract.ROUTE_REQUEST_URI, whereClause, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (response.has("accepted_routes")) {
                // This snapshot is taken after the requested block has finished. Any row rewritten
                // there as requested is therefore not counted as accepted here.
                Map<Long, Boolean> acceptedRoutes = queryRouteStates(true);

                JSONArray acceptedRequests = response.getJSONArray("accepted_routes");
                ContentValues[] acceptedArray = new ContentValues[acceptedRequests.length()];
                for (int i = 0; i < acceptedRequests.length(); i++) {
                    JSONObject acceptedObj = acceptedRequests.getJSONObject(i);
                    if (acceptedObj.has("id")) {
                        acceptedArray[i] = new ContentValues();
                        // Unlike the requested block, an id of 0 puts no _id at all.
                        if (acceptedObj.has("id") && acceptedObj.getLong("id") != 0)
                            acceptedArray[i].put("_id", acceptedObj.getString("id"));
                        if (acceptedObj.has("route_name")) {
                            if (!acceptedObj.getString("route_name").equals("null") && !acceptedObj.getString("route_name").equals("") && !acceptedObj.isNull("route_name"))
                                acceptedArray[i].put("route_name", acceptedObj.getString("route_name"));
                            else
                                acceptedArray[i].put("route_name", "");

                        }
                        if (acceptedObj.has("created_by")) {
                            if (!acceptedObj.getString("created_by").equals("null") && !acceptedObj.getString("created_by").equals("") && !acceptedObj.isNull("created_by"))
                                acceptedArray[i].put("route_created_by", acceptedObj.getString("created_by"));
                            else
                                acceptedArray[i].put("route_created_by", "");

                        }
                        if (acceptedObj.has("created_by_name")) {
                            if (!acceptedObj.getString("created_by_name").equals("null") && !acceptedObj.getString("created_by_name").equals("") && !acceptedObj.isNull("created_by_name"))
                                acceptedArray[i].put("created_by_name", acceptedObj.getString("created_by_name"));
                            else
                                acceptedArray[i].put("created_by_name", "");

                        }
                        if (acceptedObj.has("from_text")) {
                            if (!acceptedObj.getString("from_text").equals("null") && !acceptedObj.getString("from_text").equals("") && !acceptedObj.isNull("from_text"))
                                acceptedArray[i].put("from_text", acceptedObj.getString("from_text"));
                            else
                                acceptedArray[i].put("from_text", "");

                        }
                        if (acceptedObj.has("to_text")) {
                            if (!acceptedObj.getString("to_text").equals("null") && !acceptedObj.getString("to_text").equals("") && !acceptedObj.isNull("to_text"))
                                acceptedArray[i].put("to_text", acceptedObj.getString("to_text"));
                            else
                                acceptedArray[i].put("to_text", "");

                        }
                        if (acceptedObj.has("from_latitude")) {
                            if (!acceptedObj.getString("from_latitude").equals("null") && !acceptedObj.getString("from_latitude").equals("") && !acceptedObj.isNull("from_latitude"))
                                acceptedArray[i].put("from_latitude", acceptedObj.getString("from_latitude"));
                            else
                                acceptedArray[i].put("from_latitude", "");

                        }
                        if (acceptedObj.has("from_longitude")) {
                            if (!acceptedObj.getString("from_longitude").equals("null") && !acceptedObj.getString("from_longitude").equals("") && !acceptedObj.isNull("from_longitude"))
                                acceptedArray[i].put("from_longitude", acceptedObj.getString("from_longitude"));
                            else
                                acceptedArray[i].put("from_longitude", "");

                        }
                        if (acceptedObj.has("to_latitude")) {
                            if (!acceptedObj.getString("to_latitude").equals("null") && !acceptedObj.getString("to_latitude").equals("") && !acceptedObj.isNull("to_latitude"))
                                acceptedArray[i].put("to_latitude", acceptedObj.getString("to_latitude"));
                            else
                                acceptedArray[i].put("to_latitude", "");

                        }
                        if (acceptedObj.has("to_longitude")) {
                            if (!acceptedObj.getString("to_longitude").equals("null") && !acceptedObj.getString("to_longitude").equals("") && !acceptedObj.isNull("to_longitude"))
                                acceptedArray[i].put("to_longitude", acceptedObj.getString("to_longitude"));
                            else
                                acceptedArray[i].put("to_longitude", "");

                        }
                        if (acceptedObj.has("arrival_time")) {
                            if (!acceptedObj.getString("arrival_time").equals("null") && !acceptedObj.getString("arrival_time").equals("") && !acceptedObj.isNull("arrival_time"))
                                acceptedArray[i].put("arrival_time", acceptedObj.getString("arrival_time"));
                            else
                                acceptedArray[i].put("arrival_time", "");

                        }
                        if (acceptedObj.has("departure_time")) {
                            if (!acceptedObj.getString("departure_time").equals("null") && !acceptedObj.getString("departure_time").equals("") && !acceptedObj.isNull("departure_time"))
                                acceptedArray[i].put("departure_time", acceptedObj.getString("departure_time"));
                            else
                                acceptedArray[i].put("departure_time", "");

                        }
                        if (acceptedObj.has("interest_count")) {
                            if (!acceptedObj.getString("interest_count").equals("null") && !acceptedObj.getString("interest_count").equals("") && !acceptedObj.isNull("interest_count"))
                                acceptedArray[i].put("interest_count", acceptedObj.getString("interest_count"));
                            else
                                acceptedArray[i].put("interest_count", "");

                        }
                        if (acceptedObj.has("created_time")) {
                            if (!acceptedObj.getString("created_time").equals("null") && !acceptedObj.getString("created_time").equals("") && !acceptedObj.isNull("created_time"))
                                acceptedArray[i].put("created_time", acceptedObj.getString("created_time"));
                            else
                                acceptedArray[i].put("created_time", "");

                        }
                        if ((acceptedObj.has("is_approved")) && acceptedObj.getString("is_approved") != null && !acceptedObj.getString("is_approved").equalsIgnoreCase(""))
                            acceptedArray[i].put("is_approved", acceptedObj.getString("is_approved"));

                        if (acceptedObj.has("from_city")) {
                            if (!acceptedObj.getString("from_city").equals("null") && !acceptedObj.getString("from_city").equals("") && !acceptedObj.isNull("from_city"))
                                acceptedArray[i].put("from_city", acceptedObj.getString("from_city"));
                            else
                                acceptedArray[i].put("from_city", "");

                        }
                        if (acceptedObj.has("from_state")) {
                            if (!acceptedObj.getString("from_state").equals("null") && !acceptedObj.getString("from_state").equals("") && !acceptedObj.isNull("from_state"))
                                acceptedArray[i].put("from_state", acceptedObj.getString("from_state"));
                            else
                                acceptedArray[i].put("from_state", "");

                        }
                        if (acceptedObj.has("from_country")) {
                            if (!acceptedObj.getString("from_country").equals("null") && !acceptedObj.getString("from_country").equals("") && !acceptedObj.isNull("from_country"))
                                acceptedArray[i].put("from_country", acceptedObj.getString("from_country"));
                            else
                                acceptedArray[i].put("from_country", "");

                        }
                        if (acceptedObj.has("from_zipcode")) {
                            if (!acceptedObj.getString("from_zipcode").equals("null") && !acceptedObj.getString("from_zipcode").equals("") && !acceptedObj.isNull("from_zipcode"))
                                acceptedArray[i].put("from_zipcode", acceptedObj.getString("from_zipcode"));
                            else
                                acceptedArray[i].put("from_zipcode", "");

                        }
                        if (acceptedObj.has("to_city")) {
                            if (!acceptedObj.getString("to_city").equals("null") && !acceptedObj.getString("to_city").equals("") && !acceptedObj.isNull("to_city"))
                                acceptedArray[i].put("to_city", acceptedObj.getString("to_city"));
                            else
                                acceptedArray[i].put("to_city", "");

                        }
                        if (acceptedObj.has("to_state")) {
                            if (!acceptedObj.getString("to_state").equals("null") && !acceptedObj.getString("to_state").equals("") && !acceptedObj.isNull("to_state"))
                                acceptedArray[i].put("to_state", acceptedObj.getString("to_state"));
                            else
                                acceptedArray[i].put("to_state", "");

                        }
                        if (acceptedObj.has("to_country")) {
                            if (!acceptedObj.getString("to_country").equals("null") && !acceptedObj.getString("to_country").equals("") && !acceptedObj.isNull("to_country"))
                                acceptedArray[i].put("to_country", acceptedObj.getString("to_country"));
                            else
                                acceptedArray[i].put("to_country", "");

                        }
                        if (acceptedObj.has("to_zipcode")) {
                            if (!acceptedObj.getString("to_zipcode").equals("null") && !acceptedObj.getString("to_zipcode").equals("") && !acceptedObj.isNull("to_zipcode"))
                                acceptedArray[i].put("to_zipcode", acceptedObj.getString("to_zipcode"));
                            else
                                acceptedArray[i].put("to_zipcode", "");

                        }
                        if (acceptedObj.has("created_by_pic_url")) {
                            if (!acceptedObj.getString("created_by_pic_url").equals("null") && !acceptedObj.getString("created_by_pic_url").equals("") && !acceptedObj.isNull("created_by_pic_url"))
                                acceptedArray[i].put("created_by_pic_url", acceptedObj.getString("created_by_pic_url"));
                            else
                                acceptedArray[i].put("created_by_pic_url", "");

                        }
                        // The invitee name and picture are stored only for accepted routes.
                        // bindView uses them for the "Invited by" label and the avatar.
                        if (acceptedObj.has("invitee_pic_url")) {
                            if (!acceptedObj.getString("invitee_pic_url").equals("null") && !acceptedObj.getString("invitee_pic_url").equals("") && !acceptedObj.isNull("invitee_pic_url"))
                                acceptedArray[i].put("invitee_pic_url", acceptedObj.getString("invitee_pic_url"));
                            else
                                acceptedArray[i].put("invitee_pic_url", "");

                        }
                        if (acceptedObj.has("invitee_name")) {
                            if (!acceptedObj.getString("invitee_name").equals("null") && !acceptedObj.getString("invitee_name").equals("") && !acceptedObj.isNull("invitee_name"))
                                acceptedArray[i].put("invitee_name", acceptedObj.getString("invitee_name"));
                            else
                                acceptedArray[i].put("invitee_name", "");
                        }
                        if (acceptedObj.has("count_for_approval")) {
                            if (!acceptedObj.isNull("count_for_approval"))
                                acceptedArray[i].put("count_for_approval", acceptedObj.getString("count_for_approval"));
                        }
                        // Written after the requested block, so an id returned in both arrays ends
                        // up with is_accepted 1.
                        acceptedArray[i].put("is_accepted", 1);
                    }
                }
                try {
                    for (int i = 0; i < acceptedArray.length; i++) {
                        if (acceptedArray[i] == null) continue;

                        String where = "_id=" + acceptedArray[i].getAsString("_id");
                        // Same update-then-insert rule as for requested rows. A matched id is
                        // marked FALSE so the delete pass keeps it.
                        if (getActivity().getApplicationContext().getContentResolver().update(CommuterContract.ROUTE_REQUEST_URI, acceptedArray[i], where, null) > 0) {
                            acceptedRoutes.put(Long.parseLong(acceptedArray[i].getAsString("_id")), Boolean.FALSE);
                        } else {
                            try {
                                getActivity().getApplicationContext().getContentResolver().insert(CommuterContract.ROUTE_REQUEST_URI, acceptedArray[i]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Deletes local accepted rows whose ids were missing from "accepted_routes".
                    for (Long routeId : acceptedRoutes.keySet()) {
                        if (acceptedRoutes.get(routeId)) {
                            String whereClause = "_id=" + routeId;
                            getActivity().getApplicationContext().getContentResolver().delete(CommuterContract.ROUTE_REQUEST_URI, whereClause, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestRoutePath(String url, final Long selectedRouteId) {
        final ProgressDialog loading;
        // The spinner cannot be cancelled, which blocks the screen until the request ends. It is
        // dismissed in the success listener's finally block and in the error listener.
        loading = new ProgressDialog(getActivity());
        loading.setMessage("Please Wait...");
        loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loading.setCancelable(false);
        loading.show();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A 200 reply opens RequestCreated only when "routepath" is present and
                    // non-empty. A 200 reply without a path just closes the spinner. If statusCode
                    // is missing, getInt in the else-if throws, and the catch and finally handle
                    // it.
                    if (response.has("statusCode") && response.getInt("statusCode") == 200) {

                        ArrayList<LatLng> freeSharingRoutePath = new ArrayList<LatLng>();

                        if (response.has("routepath")) {
                            JSONArray routePath = response.getJSONArray("routepath");

                            if (routePath.length() > 0) {
                                for (int i = 0; i < routePath.length(); i++) {
                                    JSONObject routePathObj = routePath.getJSONObject(i);
                                    // Points missing either coordinate are skipped. A non-numeric
                                    // coordinate makes getDouble throw, and then no screen opens.
                                    if (routePathObj.has("latitude")
                                            && routePathObj.has("longitude"))
                                        freeSharingRoutePath.add(new LatLng(
                                                routePathObj.getDouble("latitude"),
                                                routePathObj.getDouble("longitude")));
                                }
                                // The route id, the flow name "MyRequest", flag1 set to 1 and the
                                // list of points are all passed as intent extras.
                                Intent createRequestIntent = new Intent(getActivity(), RequestCreated.class);
                                createRequestIntent.putExtra("selectedRouteId", selectedRouteId);
                                createRequestIntent.putExtra("FlowCheck", "MyRequest");
                                createRequestIntent.putExtra("flag1", 1);
                                createRequestIntent.putExtra("routepath", freeSharingRoutePath);
                                startActivity(createRequestIntent);
                            }
                        }
                    } else if(response.getInt("statusCode")==204){
                        Intent createRequestIntent = new Intent(getActivity(), RequestCreated.class);
                        createRequestIntent.putExtra("selectedRouteId", selectedRouteId);
                        createRequestIntent.putExtra("FlowCheck","MyRequest");
                        startActivity(createRequestIntent);
                    }
                    else{
                        // Any other status code shows a short toast and stays on this screen.
                        Toast.makeText(getActivity(), "Internal server error", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after every outcome of the success listener, including exceptions, so
                    // the spinner does not stay up.
                    try {
                        if (loading != null && loading.isShowing()) {
                            loading.dismiss();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Errors raised while handling the failure or closing the spinner are
                    // swallowed silently.
                    VolleyErrorHandler errorHandler = new VolleyErrorHandler(getActivity());
                    errorHandler.handle(error);
                    if (loading != null && loading.isShowing()) {
                        loading.dismiss();
                    }
                } catch (Exception ex) {
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same headers and cookie rule as requestMyRequests.
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                if (!CookieStore.getInstance(getActivity()).getCookie().equals("")) {
                    params.put("Cookie", CookieStore.getInstance(getActivity()).getCookie());
                }

                return params;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                // As in requestMyRequests, the reply's Set-Cookie value replaces the stored
                // cookie, even when it is null.
                String cookie = response.headers.get("Set-Cookie");
                CookieStore.getInstance(getActivity()).setCookie(cookie);
                return super.parseNetworkResponse(response);

            }
        };

        // The long timeout comes from NetworkConfig. With 0 retries and a backoff multiplier of
        // 1.0, Volley makes one attempt only, so a timeout goes straight to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS, 0, 1.0f));
        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(request);
    }
}
