/*
 * Lets a commuter choose a pickup place, a drop place, an arrival time and a departure time, then
 * posts them to the server as a route request. Each choice is made in a separate activity started
 * for a result, and onActivityResult copies the returned extras into the fields and the on-screen
 * labels. The request button checks those labels, builds a JSON body from the fields and hands it
 * to sendRouteRequest, which posts it with Volley and passes the reply to handleRouteResponse.
 * That method branches on the status code: a created route is written through the content resolver
 * and opened in its own screen, a conflict stores the returned similar routes and opens a list of
 * them, and any other reply shows a toast. Guests see sign-up and login prompts instead of the
 * after-login section.
 */
package app.booking2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.ArrivalTimeSelection;
import com.obretor.commuter.activity.DepartureTimeSelection;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.activity.RequestCreated;
import com.obretor.commuter.activity.RequestPlaces;
import com.obretor.commuter.activity.SimilarRouteActivity;
import com.obretor.commuter.webservices.AppController;

import network.NetworkChecker;
import app.data.CommuterContract;

import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;
import app.booking3.AppUpdateChecker;
import app.booking3.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the chosen places and times in fields between the picker results and the request click, so
 * the submitted values are whatever the last result for each request code delivered.
 */
public class RequestRouteFragment extends Fragment {
	/**
	 * Disabled while a click is validated and re-enabled on every path that reaches the end of
	 * validation, including the start of sendRouteRequest.
	 */
	Button requestButton;
	/**
	 * Boxed so the request JSON can carry them as they stand; a picker result that omits a
	 * coordinate extra leaves 0.0 here.
	 */
	Double fromLatitude, fromLongitude, toLatitude, toLongitude;
	/**
	 * The two times hold the picker's value with ":00" appended, which is what goes to the server;
	 * referralUrl is only written from a created-route reply.
	 */
	String arrivalTime, departureTime, referralUrl;
	/**
	 * Static, so every instance of this fragment shares them and they point at the views of
	 * whichever instance last ran onCreateView; onActivityResult, showTime and the request click
	 * all go through these.
	 */
	public static TextView pickupView, dropView,
			arrivalTimeView, departureTimeView;
	LinearLayout pickupLayout, dropLayout, arrivalLayout, departureLayout;
	View rootView;
	/**
	 * Filled from the place pickers' extras; they go into the request JSON, and the two addresses
	 * are also passed on when the similar-route screen opens.
	 */
	String fromAddress, toAddress, fromCountry, toCountry, fromState, toState,
			fromCity, toCity, fromZipcode, toZipcode, fromText, toText;
	/**
	 * Kept after the click so the conflict branch of handleRouteResponse can forward the exact
	 * body that was sent.
	 */
	JSONObject requestJson;
	SharedPreferences preferences;
	private FirebaseAnalytics analytics;
	/**
	 * Request codes 2 and 3 come from the pickup and drop pickers, 4 and 5 from the arrival and
	 * departure time pickers; a result that is not RESULT_OK is ignored, and super is called only
	 * for RESULT_OK results.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Activity activity = getActivity();
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 2) {
				fromAddress = data.getStringExtra("address");
				// getDoubleExtra returns a primitive that is boxed into the field, so the null
				// check below turns on the address alone.
				fromLatitude = data.getDoubleExtra("latitude", 0.0);
				fromLongitude = data.getDoubleExtra("longitude", 0.0);
				fromCountry = data.getStringExtra("countryName");
				fromState = data.getStringExtra("stateName");
				fromCity = data.getStringExtra("cityName");
				fromZipcode = data.getStringExtra("zipCode");
				// The "Text" extra becomes from_text in the request body, separate from the
				// address shown on screen.
				fromText = data.getStringExtra("Text");
				if (fromAddress != null && fromLatitude != null){
					// Filling the label is what lets the request click accept this field, since
					// validation reads the label text rather than the fields.
					pickupView.setText(fromAddress);
				}
			} else if (requestCode == 3) {
				toAddress = data.getStringExtra("address");
				toLatitude = data.getDoubleExtra("latitude", 0.0);
				toLongitude = data.getDoubleExtra("longitude", 0.0);
				toCountry = data.getStringExtra("countryName");
				toState = data.getStringExtra("stateName");
				toCity = data.getStringExtra("cityName");
				toZipcode = data.getStringExtra("zipCode");
				toText = data.getStringExtra("Text");
				// As with pickup, only the address decides whether the drop label is filled.
				if (toAddress != null && toLatitude != null){
					dropView.setText(toAddress);
				}
			} else if (requestCode == 4) {
				String arrTime = data.getStringExtra("arrivalTime");
				// An empty or missing time leaves both the label and the stored value as they
				// were.
				if (arrTime != null && !arrTime.equalsIgnoreCase("")) {
					// showTime throws if the string has no colon or a non-numeric hour, and
					// nothing here catches that.
					showTime(arrTime, true);
					// Seconds are added for the server, for example "08:30" becomes "08:30:00",
					// while the label gets the 12-hour form from showTime.
					arrivalTime = arrTime + ":00";
					arrivalTime.trim();
				}
			} else if (requestCode == 5) {
				String departTime = data.getStringExtra("departureTime");
				if (departTime != null && !departTime.equalsIgnoreCase("")) {
					showTime(departTime, false);
					// Same seconds suffix as the arrival time, for example "17:45" becomes
					// "17:45:00".
					departureTime = departTime + ":00";
					departureTime.trim();
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Runs before any view exists, so it only reaches into the host activity: it makes the toolbar
	 * visible and hides the soft keyboard, printing and ignoring any failure.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The toolbar belongs to the host activity's layout; if it is absent the call returns
			// null and the visibility step is skipped.
			Toolbar toolbar = (Toolbar) getActivity().findViewById(
					R.id.toolbar);
			if (toolbar != null)
				toolbar.setVisibility(View.VISIBLE);

			AppUtils appUtils = new AppUtils();
			appUtils.hideKeyboard(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates the form, picks the guest or signed-in layout, and wires one click handler per
	 * picker plus the request button; the handlers only start activities or post requests, and
	 * results come back through onActivityResult.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_request_a_route,
				container, false);
		requestButton = (Button) rootView.findViewById(R.id.request_route);
		pickupView = (TextView) rootView.findViewById(R.id.pickup);
		dropView = (TextView) rootView.findViewById(R.id.drop);
		arrivalTimeView = (TextView) rootView.findViewById(R.id.arrival_time);
		departureTimeView = (TextView) rootView.findViewById(R.id.depart_time);
		final TextView signupView = (TextView) rootView.findViewById(R.id.signup);
		final TextView loginView = (TextView) rootView.findViewById(R.id.login);
		final LinearLayout afterLoginLayout = (LinearLayout) rootView.findViewById(R.id.after_login_layout);
		final LinearLayout withoutLoginImageSection = (LinearLayout) rootView.findViewById(R.id.without_login_image_section);
		final RelativeLayout withoutLoginBottomSection = (RelativeLayout) rootView.findViewById(R.id.without_login_bottom_section);

		// The guest flag decides which sections show: a signed-in user gets the after-login
		// section, a guest gets the image and bottom prompt sections; with no stored flag the
		// default false means signed-in.
		try {
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ObreTorCommuterPreferences",
					Context.MODE_PRIVATE);
			boolean isGuestLogin = sharedPreferences.getBoolean("isGuestLogin", false);
			if (!isGuestLogin) {
				afterLoginLayout.setVisibility(View.VISIBLE);
				withoutLoginImageSection.setVisibility(View.GONE);
				withoutLoginBottomSection.setVisibility(View.GONE);
			} else {
				afterLoginLayout.setVisibility(View.GONE);
				withoutLoginImageSection.setVisibility(View.VISIBLE);
				withoutLoginBottomSection.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sign-up and login open the same registration activity; sign-up adds isSignUpCall, and
		// both tag the source screen so that activity knows where it was opened from.
		signupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AnalyticsTracker(getActivity()).logGoToSignupOrLogin(3, false);
				Intent registerIntent = new Intent(getActivity(), RegisterActivity.class);
				// CLEAR_TOP together with REORDER_TO_FRONT reuses a registration activity already
				// on the back stack instead of stacking a new one.
				registerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				registerIntent.putExtra("comingFromWhichScreen", "RequstARouteFragment");
				registerIntent.putExtra("isSignUpCall", true);
				startActivity(registerIntent);
			}
		});

		loginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AnalyticsTracker(getActivity()).logGoToSignupOrLogin(3, true);
				Intent registerIntent = new Intent(getActivity(), RegisterActivity.class);
				registerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				registerIntent.putExtra("comingFromWhichScreen", "RequstARouteFragment");
				// A guest whose stored medium is above zero and who has a stored email has both
				// passed to the login screen; if any of the three checks fails, the extras are
				// left out.
				try {
					SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ObreTorCommuterPreferences",
							Context.MODE_PRIVATE);
					boolean isGuestLogin = sharedPreferences.getBoolean("isGuestLogin", false);
					int medium = sharedPreferences.getInt("guestMedium", 0);
					String email = sharedPreferences.getString("guestEmail", null);
					if (isGuestLogin && medium > 0 && email != null) {
						registerIntent.putExtra("forking", medium);
						registerIntent.putExtra("gstEmail", email);
					}
				} catch (Exception e) {

				}
				startActivity(registerIntent);
			}
		});
		// The font is loaded from the app's assets each time the view is created and applied only
		// to the request button.
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/proxima/proxima-nova-bold.ttf");
		requestButton.setTypeface(font);

		analytics = FirebaseAnalytics.getInstance(getActivity());
		// Records this screen in Firebase Analytics whenever the view is created, including after
		// returning from another screen.
		analytics.setCurrentScreen(getActivity(), getResources().getString(R.string.request_a_route_screen), null); // Analytics

		pickupLayout = (LinearLayout) rootView.findViewById(R.id.l1);
		// Each picker handler logs an analytics event, clears the error that validation may have
		// left on its label, and starts the picker with the request code onActivityResult expects.
		pickupLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// FIREBASE ANALYTICS
				analytics.logEvent(getString(R.string.analytics_set_boarding_request), null); // Analytics
				AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_set_boarding_request));  // Analytics
				pickupView.setError(null);
				Intent i = new Intent(getActivity(), RequestPlaces.class);
				// Code 2 marks the result as the pickup place in onActivityResult.
				startActivityForResult(i, 2);
			}
		});

		dropLayout = (LinearLayout) rootView.findViewById(R.id.l2);
		dropLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// FIREBASE ANALYTICS
				analytics.logEvent(getString(R.string.analytics_set_destination_request), null); // Analytics
				AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_set_destination_request));  // Analytics
				dropView.setError(null);
				Intent i = new Intent(getActivity(), RequestPlaces.class);
				// Code 3 marks the result as the drop place.
				startActivityForResult(i, 3);
			}
		});
		arrivalLayout = (LinearLayout) rootView.findViewById(R.id.l3);
		arrivalLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// FIREBASE ANALYTICS
				analytics.logEvent(getString(R.string.analytics_set_arrival_time), null); // Analytics
				AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_set_arrival_time));  // Analytics
				arrivalTimeView.setError(null);
				Intent i = new Intent(getActivity(), ArrivalTimeSelection.class);
				// isRequestRoute tells the time picker it was opened from this screen; its result
				// returns with code 4.
				i.putExtra("isRequestRoute", true);
				startActivityForResult(i, 4);
			}
		});
		departureLayout = (LinearLayout) rootView.findViewById(R.id.l4);
		departureLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// FIREBASE ANALYTICS
				analytics.logEvent(getString(R.string.analytics_set_departure_time), null); // Analytics
				AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_set_departure_time));  // Analytics
				departureTimeView.setError(null);
				Intent i = new Intent(getActivity(),
						DepartureTimeSelection.class);
				i.putExtra("isRequestRoute", true);
				// Code 5 routes the picked time to the departure label and field.
				startActivityForResult(i, 5);
			}
		});
		// Looks the button up again, giving the same view as before, then attaches the submit
		// handler.
		requestButton = (Button) rootView.findViewById(R.id.request_route);
		requestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					Boolean isValid = true;
					// Disabling first blocks a second tap while this click is handled; each exit
					// from validation below turns the button back on.
					requestButton.setEnabled(false);
					requestButton.setClickable(false);
					if (pickupView.getText().toString().trim().equals("")) {
						isValid = false;
						pickupView
								.setError(getResources().getString(
										R.string.field_reqiured_text));
					} else {
						pickupView.setError(null);
					}
					if (dropView.getText().toString().trim().equals("")) {
						isValid = false;
						dropView.setError(getResources().getString(
								R.string.field_reqiured_text));
					} else {
						dropView.setError(null);
					}
					if (arrivalTimeView.getText().toString().trim().equals("")) {
						isValid = false;
						arrivalTimeView.setError(getResources().getString(
								R.string.field_reqiured_text));
					} else {
						arrivalTimeView.setError(null);
					}
					if (departureTimeView.getText().toString().trim().equals("")) {
						isValid = false;
						departureTimeView.setError(getResources().getString(
								R.string.field_reqiured_text));
					} else {
						departureTimeView.setError(null);
					}
					if (isValid) {
						// Offline, nothing is sent: the button comes back and a toast says so.
						if (NetworkChecker.isOnline(getActivity())) {
							requestJson = new JSONObject();
							requestJson.put("from_text", fromText);
							requestJson.put("from_country", fromCountry);
							requestJson.put("from_state", fromState);
							requestJson.put("from_city", fromCity);
							requestJson.put("from_zipcode", fromZipcode);
							requestJson.put("from_latitude", fromLatitude);
							requestJson.put("from_longitude", fromLongitude);
							requestJson.put("to_text", toText);
							requestJson.put("to_country", toCountry);
							requestJson.put("to_state", toState);
							requestJson.put("to_city", toCity);
							requestJson.put("to_zipcode", toZipcode);
							requestJson.put("to_latitude", toLatitude);
							requestJson.put("to_longitude", toLongitude);
							requestJson.put("arrival_time", arrivalTime);
							requestJson.put("departure_time", departureTime);
							requestJson.put("route_name", "");
							// The request goes out with route_name empty and request_route_anyway
							// set to 0.
							requestJson.put("request_route_anyway", 0);
							requestJson.put("client_id", 2);
							String app_version = AppController.getInstance().getSessionToken();
							requestJson.put("app_version",app_version);

							// FIREBASE ANALYTICS
							analytics.logEvent(getString(R.string.analytics_request_route), null);  // Analytics
							AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_request_route));  // Analytics
							// The user id defaults to 0 when none is stored, and the session query
							// string is appended after it.
							long id = AppController.getInstance().prefs
									.getLong(AppController.USER_ID_KEY, 0);
							String routeRequestUrl = "https://api.busapp.example/busapp/wsapi/commuter/routerequest/" + id;
							routeRequestUrl = routeRequestUrl
									+ new QueryBuilder().sessionQuery();
							// The body is kept in requestJson before sending because the conflict
							// branch of handleRouteResponse forwards it.
							sendRouteRequest(routeRequestUrl, requestJson);
						} else {
							requestButton.setEnabled(true);
							requestButton.setClickable(true);
							Toast.makeText(getActivity(),
									R.string.internet_connection_error,
									Toast.LENGTH_SHORT).show();
						}
					} else {

						requestButton.setEnabled(true);
						requestButton.setClickable(true);
					}
				} catch (Exception e) {

				}
			}
		});
		return rootView;
	}

	/**
	 * Dismisses a progress dialog the host activity may still be showing; if the host is not
	 * MainActivity the cast throws, and the failure is printed and ignored.
	 */
	@Override
	public void onResume() {
		try {
			if (((MainActivity) getActivity()).progressDialog != null) {
				if (((MainActivity) getActivity()).progressDialog
						.isShowing()) {
					((MainActivity) getActivity()).progressDialog
							.dismiss();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	/**
	 * Only calls through to the superclass; all view setup happens in onCreateView.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Turns the server reply into stored rows and the next screen. 201 with requested_route saves
	 * the route and opens RequestCreated; 409 with similar_routes replaces the stored similar
	 * routes and opens SimilarRouteActivity; every other reply, including 201 without
	 * requested_route, shows a toast and runs the update check. Any exception ends the method
	 * silently, with nothing written after the point of failure.
	 */
	public void handleRouteResponse(JSONObject response) {
		try {
			// The cast needs statusCode to be a JSON integer; if it is anything else the
			// ClassCastException reaches the outer catch and nothing is shown.
			int status = (Integer) response.get("statusCode");
			if (status == 201 && response.has("requested_route")) {
				// Saves the referral URL to the default preferences whenever the reply has one.
				if (response.has("referral_url")) {
					referralUrl = response.getString("referral_url");
					preferences = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("referralUrl", referralUrl);
					editor.commit();
				}
				JSONObject requestedRouteObject = response
						.getJSONObject("requested_route");
				ContentValues cv = new ContentValues();
				// Writes the referral URL a second time, falling back to the stored value, so a
				// reply without one keeps the earlier preference: for example, a stored value
				// stays as it was when this reply has no referral_url.
				String safeReferralUrl = response.optString("referral_url", PreferenceManager
						.getDefaultSharedPreferences(getActivity()).getString("referralUrl", null));
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("referralUrl", safeReferralUrl);
				editor.commit();
				// getString returns "null" when the JSON value is null, so each check of this kind
				// stores "" for both JSON null and an empty string; any key the reply lacks is
				// left out of the row.
				if (requestedRouteObject.has("created_by")) {
					if (requestedRouteObject.getString("created_by")
							.equals("null")
							|| requestedRouteObject.getString("created_by")
									.equals("")) {
						cv.put("route_created_by", "");
					} else {
						// getInt throws if created_by is a non-numeric string other than "null" or
						// "", which abandons the whole response.
						cv.put("route_created_by",
								requestedRouteObject.getInt("created_by"));
					}
				}
				if (requestedRouteObject.has("is_approved")) {
					// Read with getInt and no null check, so a JSON null here throws and ends
					// handling before anything is stored.
					cv.put("is_approved",
							requestedRouteObject.getInt("is_approved"));
				}
				if (requestedRouteObject.has("created_by_pic_url")) {
					if (requestedRouteObject.getString("created_by_pic_url")
							.equals("null")
							|| requestedRouteObject.getString(
									"created_by_pic_url").equals("")) {
						cv.put("created_by_pic_url", "");
					} else {
						cv.put("created_by_pic_url",
								requestedRouteObject
										.getString("created_by_pic_url"));
					}
				}
				if (requestedRouteObject.has("from_country")) {
					if (requestedRouteObject.getString("from_country")
							.equals("null")
							|| requestedRouteObject.getString("from_country")
									.equals("")) {
						cv.put("from_country", "");
					} else {
						cv.put("from_country",
								requestedRouteObject.getString("from_country"));
					}
				}
				if (requestedRouteObject.has("from_state")) {
					if (requestedRouteObject.getString("from_state")
							.equals("null")
							|| requestedRouteObject.getString("from_state")
									.equals("")) {
						cv.put("from_state", "");
					} else {
						cv.put("from_state",
								requestedRouteObject.getString("from_state"));
					}
				}
				if (requestedRouteObject.has("from_city")) {
					if (requestedRouteObject.getString("from_city").equals(
							"null")
							|| requestedRouteObject.getString("from_city")
									.equals("")) {
						cv.put("from_city", "");
					} else {
						cv.put("from_city",
								requestedRouteObject.getString("from_city"));
					}
				}
				if (requestedRouteObject.has("to_country")) {
					if (requestedRouteObject.getString("to_country").equals(
							"null")
							|| requestedRouteObject.getString("to_country")
									.equals("")) {
						cv.put("to_country", "");
					} else {
						cv.put("to_country",
								requestedRouteObject.getString("to_country"));
					}
				}
				if (requestedRouteObject.has("to_state")) {
					if (requestedRouteObject.getString("to_state").equals(
							"null")
							|| requestedRouteObject.getString("to_state")
									.equals("")) {
						cv.put("to_state", "");
					} else {
						cv.put("to_state",
								requestedRouteObject.getString("to_state"));
					}
				}
				if (requestedRouteObject.has("to_city")) {
					if (requestedRouteObject.getString("to_city").equals(
							"null")
							|| requestedRouteObject.getString("to_city")
									.equals("")) {
						cv.put("to_city", "");
					} else {
						cv.put("to_city",
								requestedRouteObject.getString("to_city"));
					}
				}
				if (requestedRouteObject.has("from_text")) {
					if (requestedRouteObject.getString("from_text").equals(
							"null")
							|| requestedRouteObject.getString("from_text")
									.equals("")) {
						cv.put("from_text", "");
					} else {
						cv.put("from_text",
								requestedRouteObject.getString("from_text"));
					}
				}
				if (requestedRouteObject.has("departure_time")) {
					if (requestedRouteObject.isNull("departure_time")
							|| requestedRouteObject.getString("departure_time")
									.equals("null")
							|| requestedRouteObject.getString("departure_time")
									.equals("")) {
						cv.put("departure_time", "");
					} else {
						cv.put("departure_time",
								requestedRouteObject
										.getString("departure_time"));
					}
				}
				// Coordinates are stored as strings, exactly as the server sent them.
				if (requestedRouteObject.has("from_longitude")) {
					if (requestedRouteObject.isNull("from_longitude")
							|| requestedRouteObject.getString("from_longitude")
									.equals("null")
							|| requestedRouteObject.getString("from_longitude")
									.equals("")) {
						cv.put("from_longitude", "");
					} else {
						cv.put("from_longitude",
								requestedRouteObject
										.getString("from_longitude"));
					}
				}
				if (requestedRouteObject.has("created_by_name")) {
					if (requestedRouteObject.isNull("created_by_name")
							|| requestedRouteObject.getString("created_by_name")
									.equals("null")
							|| requestedRouteObject.getString("created_by_name")
									.equals("")) {
						cv.put("created_by_name", "");
					} else {
						cv.put("created_by_name",
								requestedRouteObject
										.getString("created_by_name"));
					}
				}
				if (requestedRouteObject.has("to_latitude")) {
					if (requestedRouteObject.isNull("to_latitude")
							|| requestedRouteObject.getString("to_latitude")
									.equals("null")
							|| requestedRouteObject.getString("to_latitude")
									.equals("")) {
						cv.put("to_latitude", "");
					} else {
						cv.put("to_latitude",
								requestedRouteObject.getString("to_latitude"));
					}
				}
				// The server's id becomes the row key _id that the update below matches on.
				if (requestedRouteObject.has("id")) {
					cv.put("_id", requestedRouteObject.getLong("id"));
				}
				if (requestedRouteObject.has("referral_code")) {
					// Stored without an empty check, so a JSON null becomes the string "null".
					cv.put("referral_code",
							requestedRouteObject.getString("referral_code"));
				}
				if (requestedRouteObject.has("arrival_time")) {
					if (requestedRouteObject.isNull("arrival_time")
							|| requestedRouteObject.getString("arrival_time")
									.equals("null")
							|| requestedRouteObject.getString("arrival_time")
									.equals("")) {
						cv.put("arrival_time", "");
					} else {
						cv.put("arrival_time",
								requestedRouteObject.getString("arrival_time"));
					}
				}
				if (requestedRouteObject.has("from_latitude")) {
					if (requestedRouteObject.isNull("from_latitude")
							|| requestedRouteObject.getString("from_latitude")
									.equals("null")
							|| requestedRouteObject.getString("from_latitude")
									.equals("")) {
						cv.put("from_latitude", "");
					} else {
						cv.put("from_latitude",
								requestedRouteObject.getString("from_latitude"));
					}
				}
				if (requestedRouteObject.has("to_text")) {
					if (requestedRouteObject.getString("to_text").equals(
							"null")
							|| requestedRouteObject.getString("to_text")
									.equals("")
							|| requestedRouteObject.isNull("to_text")) {
						cv.put("to_text", "");
					} else {
						cv.put("to_text",
								requestedRouteObject.getString("to_text"));
					}
				}
				if (requestedRouteObject.has("interest_count")) {
					if (requestedRouteObject.getString("interest_count")
							.equals("null")
							|| requestedRouteObject.getString("interest_count")
									.equals("")
							|| requestedRouteObject.isNull("interest_count")) {
						cv.put("interest_count", "");
					} else {
						// Read as a long, so a non-numeric string other than "null" or "" throws
						// and abandons the response.
						cv.put("interest_count",
								requestedRouteObject.getLong("interest_count"));
					}
				}
				if (requestedRouteObject.has("route_name")) {
					if (requestedRouteObject.getString("route_name").equals(
							"null")
							|| requestedRouteObject.getString("route_name")
									.equals("")
							|| requestedRouteObject.isNull("route_name")) {
						cv.put("route_name", "");
					} else {
						cv.put("route_name",
								requestedRouteObject.getString("route_name"));
					}
				}
				if (requestedRouteObject.has("created_time")) {
					// Stored as sent, with no check for null or empty.
					cv.put("created_time",
							requestedRouteObject.getString("created_time"));
				}
				if (requestedRouteObject.has("to_longitude")) {
					if (requestedRouteObject.getString("to_longitude").equals("null")
							|| requestedRouteObject.getString("to_longitude").equals("")
							|| requestedRouteObject.isNull("to_longitude")) {
						cv.put("to_longitude", "");
					} else {
						cv.put("to_longitude", requestedRouteObject.getString("to_longitude"));
					}
				}
				if (requestedRouteObject.has("to_zipcode")) {
					if (requestedRouteObject.getString("to_zipcode").equals("null")
							|| requestedRouteObject.getString("to_zipcode").equals("")
							|| requestedRouteObject.isNull("to_zipcode")) {
						cv.put("to_zipcode", "");
					} else {
						cv.put("to_zipcode", requestedRouteObject.getString("to_zipcode"));
					}
				}
				if (requestedRouteObject.has("from_zipcode")) {
					if (requestedRouteObject.getString("from_zipcode").equals("null")
							|| requestedRouteObject.getString("from_zipcode").equals("")
							|| requestedRouteObject.isNull("from_zipcode")) {
						cv.put("from_zipcode", "");
					} else {
						cv.put("from_zipcode", requestedRouteObject.getString("from_zipcode"));
					}
				}
				if (requestedRouteObject.has("count_for_approval")) {
					// When count_for_approval is null the key is left out of the row; otherwise it
					// is stored as a string.
					if (!requestedRouteObject.isNull("count_for_approval")) {
						String countForApproval = requestedRouteObject
								.getString("count_for_approval");
						cv.put("count_for_approval", countForApproval);
					}
				}
				// The key comes from the id put into the values above.
				String where = "_id="
						+ cv.getAsString("_id");
				ContentResolver contentResolver = getActivity().getApplicationContext().getContentResolver();
				ContentValues newvalue = cv;
				// Update first, then insert when no row matched, so a repeated request with the
				// same id replaces the stored row instead of adding another; a failed insert is
				// ignored.
				int response1 = contentResolver.update(
						CommuterContract.ROUTE_REQUEST_URI, newvalue, where, null);
				if (response1 == 0) {
					try {
						getActivity().getApplicationContext().getContentResolver().insert(CommuterContract.ROUTE_REQUEST_URI, cv);
					} catch (Exception e) {
					}
				}
				// show own route view
				Long selectedRouteId = requestedRouteObject.getLong("id");
				Intent createdRouteIntent = new Intent(getActivity(),
						RequestCreated.class);
				// The whole reply travels as a string so the next screen can parse it again.
				createdRouteIntent.putExtra("JsonObject",
						response.toString());
				createdRouteIntent
						.putExtra("selectedRouteId", selectedRouteId);
				if (response.has("routepath")) {
					// Only points with both latitude and longitude are kept; for example, three
					// points where one lacks longitude give a list of two.
					ArrayList<LatLng> routepathList = new ArrayList<LatLng>();
					JSONArray latlngArray = response
							.getJSONArray("routepath");
					if (latlngArray.length() > 0) {
						for (int i = 0; i < latlngArray.length(); i++) {
							JSONObject latlngObject = latlngArray
									.getJSONObject(i);
							if (latlngObject.has("latitude")
									&& latlngObject.has("longitude")) {
								LatLng latlng = new LatLng(
										latlngObject.getDouble("latitude"),
										latlngObject.getDouble("longitude"));
								routepathList.add(latlng);
							}
						}
						// An empty routepath array puts no extra on the intent, so the next screen
						// sees the same as when routepath is absent.
						createdRouteIntent.putExtra("routepath",
								routepathList);
					}
				}
				startActivity(createdRouteIntent);
				// Returns so the 409 check and the error toasts below are skipped.
				return;
			}
			if (status == 409 && response.has("similar_routes")) {
				// Clears every stored similar route first, so the table ends up holding only this
				// reply's list.
				getActivity().getContentResolver().delete(CommuterContract.SIMILAR_ROUTE_URI, null, null);
				JSONArray routeList = response.getJSONArray("similar_routes");
				// One ContentValues per returned route, filled by index; the update-or-insert pass
				// runs only after all of them are built.
				ContentValues[] cvArray = new ContentValues[routeList.length()];
				for (int i = 0; i < routeList.length(); i++) {
					JSONObject requestedRouteObject = routeList.getJSONObject(i);
					cvArray[i] = new ContentValues();
					// Each field follows the same rule as the created-route branch, and this
					// branch also runs the null and empty check on is_approved and created_time:
					// JSON null, "null" or "" become "".
					if (requestedRouteObject.has("created_by")) {
						if (requestedRouteObject.getString("created_by")
								.equals("null")
								|| requestedRouteObject.getString("created_by")
										.equals("")
								|| requestedRouteObject.isNull("created_by")) {
							cvArray[i].put("route_created_by", "");
						} else {
							cvArray[i]
									.put("route_created_by",
											requestedRouteObject
													.getInt("created_by"));
						}
					}
					if (requestedRouteObject.has("is_approved")) {
						if (requestedRouteObject.getString("is_approved")
								.equals("null")
								|| requestedRouteObject.getString("is_approved")
										.equals("")
								|| requestedRouteObject.isNull("is_approved")) {
							cvArray[i].put("is_approved", "");
						} else {
							cvArray[i]
									.put("is_approved",
											requestedRouteObject
													.getInt("is_approved"));
						}
					}
					if (requestedRouteObject.has("created_by_pic_url")) {
						if (requestedRouteObject.getString("created_by_pic_url")
								.equals("null")
								|| requestedRouteObject.getString(
										"created_by_pic_url").equals("")
								|| requestedRouteObject.isNull("created_by_pic_url")) {
							cvArray[i].put("created_by_pic_url", "");
						} else {
							cvArray[i]
									.put("created_by_pic_url",
											requestedRouteObject
													.getString("created_by_pic_url"));
						}
					}
					if (requestedRouteObject.has("from_country")) {
						if (requestedRouteObject.getString("from_country")
								.equals("null")
								|| requestedRouteObject.getString("from_country")
										.equals("")
								|| requestedRouteObject.isNull("from_country")) {
							cvArray[i].put("from_country", "");
						} else {
							cvArray[i]
									.put("from_country",
											requestedRouteObject
													.getString("from_country"));
						}
					}
					if (requestedRouteObject.has("from_state")) {
						if (requestedRouteObject.getString("from_state")
								.equals("null")
								|| requestedRouteObject.getString("from_state")
										.equals("")
								|| requestedRouteObject.isNull("from_state")) {
							cvArray[i].put("from_state", "");
						} else {
							cvArray[i]
									.put("from_state",
											requestedRouteObject
													.getString("from_state"));
						}
					}
					if (requestedRouteObject.has("from_city")) {
						if (requestedRouteObject.getString("from_city")
								.equals("null")
								|| requestedRouteObject.getString("from_city")
										.equals("")
								|| requestedRouteObject.isNull("from_city")) {
							cvArray[i].put("from_city", "");
						} else {
							cvArray[i].put("from_city",
									requestedRouteObject
											.getString("from_city"));
						}
					}
					if (requestedRouteObject.has("to_country")) {
						if (requestedRouteObject.getString("to_country")
								.equals("null")
								|| requestedRouteObject.getString("to_country")
										.equals("")
								|| requestedRouteObject.isNull("to_country")) {
							cvArray[i].put("to_country", "");
						} else {
							cvArray[i]
									.put("to_country",
											requestedRouteObject
													.getString("to_country"));
						}
					}
					if (requestedRouteObject.has("to_state")) {
						if (requestedRouteObject.getString("to_state").equals(
								"null")
								|| requestedRouteObject.getString("to_state")
										.equals("")
								|| requestedRouteObject.isNull("to_state")) {
							cvArray[i].put("to_state", "");
						} else {
							cvArray[i].put("to_state",
									requestedRouteObject
											.getString("to_state"));
						}
					}
					if (requestedRouteObject.has("to_city")) {
						if (requestedRouteObject.getString("to_city").equals(
								"null")
								|| requestedRouteObject.getString("to_city")
										.equals("")
								|| requestedRouteObject.isNull("to_city")) {
							cvArray[i].put("to_city", "");
						} else {
							cvArray[i].put("to_city",
									requestedRouteObject
											.getString("to_city"));
						}
					}
					if (requestedRouteObject.has("from_text")) {
						if (requestedRouteObject.getString("from_text").equals(
								"null")
								|| requestedRouteObject.getString("from_text")
										.equals("")
								|| requestedRouteObject.isNull("from_text")) {
							cvArray[i].put("from_text", "");
						} else {
							cvArray[i].put("from_text",
									requestedRouteObject
											.getString("from_text"));
						}
					}
					if (requestedRouteObject.has("departure_time")) {
						if (requestedRouteObject.getString("departure_time")
								.equals("null")
								|| requestedRouteObject.getString("departure_time")
										.equals("")
								|| requestedRouteObject
										.isNull("departure_time")) {
							cvArray[i].put("departure_time", "");
						} else {
							cvArray[i]
									.put("departure_time",
											requestedRouteObject
													.getString("departure_time"));
						}
					}
					if (requestedRouteObject.has("from_longitude")) {
						if (requestedRouteObject.getString("from_longitude")
								.equals("null")
								|| requestedRouteObject.getString("from_longitude")
										.equals("")
								|| requestedRouteObject
										.isNull("from_longitude")) {
							cvArray[i].put("from_longitude", "");
						} else {
							cvArray[i]
									.put("from_longitude",
											requestedRouteObject
													.getString("from_longitude"));
						}
					}
					if (requestedRouteObject.has("created_by_name")) {
						if (requestedRouteObject.getString("created_by_name")
								.equals("null")
								|| requestedRouteObject.getString("created_by_name")
										.equals("")
								|| requestedRouteObject
										.isNull("created_by_name")) {
							cvArray[i].put("created_by_name", "");
						} else {
							cvArray[i]
									.put("created_by_name",
											requestedRouteObject
													.getString("created_by_name"));
						}
					}
					if (requestedRouteObject.has("to_latitude")) {
						if (requestedRouteObject.getString("to_latitude")
								.equals("null")
								|| requestedRouteObject.getString("to_latitude")
										.equals("")
								|| requestedRouteObject.isNull("to_latitude")) {
							cvArray[i].put("to_latitude", "");
						} else {
							cvArray[i]
									.put("to_latitude",
											requestedRouteObject
													.getString("to_latitude"));
						}
					}
					if (requestedRouteObject.has("id")) {
						cvArray[i].put("_id",
								requestedRouteObject.getLong("id"));
					}
					if (requestedRouteObject.has("arrival_time")) {
						if (requestedRouteObject.getString("arrival_time")
								.equals("null")
								|| requestedRouteObject.getString("arrival_time")
										.equals("")
								|| requestedRouteObject.isNull("arrival_time")) {
							cvArray[i].put("arrival_time", "");
						} else {
							cvArray[i]
									.put("arrival_time",
											requestedRouteObject
													.getString("arrival_time"));
						}
					}
					if (requestedRouteObject.has("from_latitude")) {
						if (requestedRouteObject.getString("from_latitude")
								.equals("null")
								|| requestedRouteObject.getString("from_latitude")
										.equals("")
								|| requestedRouteObject.isNull("from_latitude")) {
							cvArray[i].put("from_latitude", "");
						} else {
							cvArray[i]
									.put("from_latitude",
											requestedRouteObject
													.getString("from_latitude"));
						}
					}
					if (requestedRouteObject.has("to_text")) {
						if (requestedRouteObject.getString("to_text").equals(
								"null")
								|| requestedRouteObject.getString("to_text")
										.equals("")
								|| requestedRouteObject.isNull("to_text")) {
							cvArray[i].put("to_text", "");
						} else {
							cvArray[i].put("to_text",
									requestedRouteObject
											.getString("to_text"));
						}
					}
					if (requestedRouteObject.has("interest_count")) {
						if (requestedRouteObject
								.getString("interest_count").equals("null")
								|| requestedRouteObject
										.getString("interest_count").equals("")
								|| requestedRouteObject
										.isNull("interest_count")) {
							cvArray[i].put("interest_count", "");
						} else {
							cvArray[i]
									.put("interest_count",
											requestedRouteObject
													.getLong("interest_count"));
						}
					}
					if (requestedRouteObject.has("route_name")) {
						if (requestedRouteObject.getString("route_name").equals(
								"null")
								|| requestedRouteObject.getString("route_name")
										.equals("")
								|| requestedRouteObject.isNull("route_name")) {
							cvArray[i].put("route_name", "");
						} else {
							cvArray[i].put("route_name",
									requestedRouteObject
											.getString("route_name"));
						}
					}
					if (requestedRouteObject.has("created_time")) {
						if (requestedRouteObject.getString("created_time")
								.equals("null")
								|| requestedRouteObject.getString("created_time")
										.equals("")
								|| requestedRouteObject.isNull("created_time")) {
							cvArray[i].put("created_time", "");
						} else {
							cvArray[i].put("created_time",
									requestedRouteObject
											.getString("created_time"));
						}
					}
					if (requestedRouteObject.has("to_longitude")) {
						if (requestedRouteObject.getString("to_longitude")
								.equals("null")
								|| requestedRouteObject.getString("to_longitude")
										.equals("")
								|| requestedRouteObject.isNull("to_longitude")) {
							cvArray[i].put("to_longitude", "");
						} else {
							cvArray[i].put("to_longitude",
									requestedRouteObject
											.getString("to_longitude"));
						}
					}
					if (requestedRouteObject.has("to_zipcode")) {
						if (requestedRouteObject.getString("to_zipcode")
								.equals("null")
								|| requestedRouteObject.getString("to_zipcode")
										.equals("")
								|| requestedRouteObject.isNull("to_zipcode")) {
							cvArray[i].put("to_zip", "");
						} else {
							// Zip codes go under the keys to_zip and from_zip in this table.
							cvArray[i].put("to_zip",
									requestedRouteObject
											.getString("to_zipcode"));
						}
					}
					if (requestedRouteObject.has("from_zipcode")) {
						if (requestedRouteObject.getString("from_zipcode")
								.equals("null")
								|| requestedRouteObject.getString("from_zipcode")
										.equals("")
								|| requestedRouteObject.isNull("from_zipcode")) {
							cvArray[i].put("from_zip", "");
						} else {
							cvArray[i].put("from_zip",
									requestedRouteObject
											.getString("from_zipcode"));
						}
					}
					if (requestedRouteObject.has("count_for_approval")) {
						if (!requestedRouteObject.isNull("count_for_approval")) {
							// Stored as an int here, where the created-route branch stores it as a
							// string; a JSON null leaves the key out.
							int countForApproval = requestedRouteObject
									.getInt("count_for_approval");
							cvArray[i].put("count_for_approval",
									countForApproval);
						}
					}
				}
				// Same update-then-insert pass as the created route, keyed on _id; since the table
				// was just emptied, each row is normally inserted.
				for (int i = 0; i < cvArray.length; i++) {
					String where = "_id="
							+ cvArray[i].getAsString("_id");
					ContentResolver contentResolver = getActivity().getApplicationContext()
							.getContentResolver();
					ContentValues newvalue = cvArray[i];
					int response1 = contentResolver.update(
							CommuterContract.SIMILAR_ROUTE_URI, newvalue,
							where, null);
					if (response1 == 0) {
						try {
							getActivity().getApplicationContext().getContentResolver().insert(
									CommuterContract.SIMILAR_ROUTE_URI,
									cvArray[i]);
						} catch (Exception e) {
						}
					}
				}
				Intent i = new Intent(getActivity(),
						SimilarRouteActivity.class);
				// SimilarRouteActivity gets the original request body, the full reply and both
				// addresses, so it can show the matches and send the request again.
				i.putExtra("jsonValue", requestJson.toString());
				i.putExtra("forceUpdatejsonObject", response.toString());
				i.putExtra("fromaddress", fromAddress);
				i.putExtra("toaddress", toAddress);
				startActivity(i);
			} else {
				// show error
				if (status == 406) {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.route_not_created_text),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.server_error),
							Toast.LENGTH_SHORT).show();
				}
				// The update check is handed the reply on every error path.
				AppUpdateChecker appUpdateChecker = new AppUpdateChecker(getActivity());
				appUpdateChecker.checkForUpdate(response);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Posts the JSON body to the given URL behind a modal spinner; the success and error listeners
	 * both close the spinner after they run.
	 */
	public void sendRouteRequest(String url, final JSONObject jsonValue) {
		// The button comes back before the reply arrives, and the non-cancelable dialog then
		// blocks further taps until a reply or error closes it.
		requestButton.setEnabled(true);
		requestButton.setClickable(true);
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Please Wait...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
		// Creating volley request obj
		final JsonObjectRequest jsonObjReq = new JsonObjectRequest(
				Request.Method.POST, url, jsonValue,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// handleRouteResponse catches its own exceptions, so the dismissal after
						// it still runs; the next activity is started before the spinner closes.
						try {
							handleRouteResponse(response);
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (Exception e) {
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						try {
							// Volley errors, including timeouts, go to the shared handler and then
							// the spinner closes.
							VolleyErrorHandler vError = new VolleyErrorHandler(getActivity());
							vError.handle(error);
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (Exception e) {
						}
					}
				}) {
			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				headers.put("Accept", "application/json");
				// The Cookie header is sent only when the store holds a non-empty value, which
				// carries the session from earlier replies.
				if (!CookieStore.getInstance(getActivity()).getCookie().equals(""))
					headers.put("Cookie",
							CookieStore.getInstance(getActivity()).getCookie());
				return headers;
			}

			@Override
			protected Response<JSONObject> parseNetworkResponse(
					NetworkResponse response) {
				// Extract cookies from response
				String rawCookies = response.headers.get("Set-Cookie");
				// Volley calls this on its network thread before the listener runs, so a session
				// cookie from this reply is stored before any later request builds its headers.
				CookieStore.getInstance(getActivity()).setCookie(rawCookies);
				return super.parseNetworkResponse(response);
			}
		};
		// Uses the long timeout with zero retries, so a POST that times out is never sent again.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS,
				0, 1f));
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(jsonObjReq);
	}

	/**
	 * Formats a 24-hour "HH:mm" string into the 12-hour form shown on the arrival or departure
	 * label. It splits on the colon and keeps the minute text as it is; a string with no colon or
	 * a non-numeric hour throws.
	 */
	public void showTime(String time, boolean arrTime) {
		String[] timeArray = time.split(":");
		int hours = Integer.parseInt(timeArray[0]);
		if (arrTime) {
			// Hours of 12 and above are PM; only 13 to 23 are reduced by 12, so 12 stays 12.
			if (hours >= 12) {
				if (hours == 12) {
					arrivalTimeView.setText(hours + ":" + timeArray[1] + " PM");
				} else {
					// For example, "14:30" gives hours 2 and the label "2:30 PM".
					hours = hours - 12;
					arrivalTimeView.setText(hours + ":" + timeArray[1] + " PM");
				}
			} else {
				// Hours 1 to 11 show unchanged with AM; for example, "09:05" shows as "9:05 AM".
				arrivalTimeView.setText(hours + ":" + timeArray[1] + " AM");
			}
		} else {
			if (hours >= 12) {
				if (hours == 12) {
					departureTimeView
							.setText(hours + ":" + timeArray[1] + " PM");
				} else {
					hours = hours - 12;
					departureTimeView
							.setText(hours + ":" + timeArray[1] + " PM");
				}
			} else {
				departureTimeView.setText(hours + ":" + timeArray[1] + " AM");
			}
		}
		// midnight is shown as 12 AM in 12-hour format
		if (hours == 0) {
			if (arrTime) {
				arrivalTimeView.setText("12:" + timeArray[1] + " AM");
			} else {
				departureTimeView.setText("12:" + timeArray[1] + " AM");
			}
		}
	}
}
