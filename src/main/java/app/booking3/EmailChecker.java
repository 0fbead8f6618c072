/*
 * Posts the given parameters to the check-email endpoint and turns the statusCode in the reply
 * body into a user-facing result. A 200 with an email field opens ChangePasswordActivity carrying
 * that email; 204 shows a not-registered toast worded for an email or a phone number according to
 * isEmail; 500 shows a server-error toast; 403 shows errorMsg in a dialog only when the context is
 * a RegisterActivity. A new spinner dialog is shown per call and dismissed by whichever callback
 * runs.
 */
package app.booking3;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.ChangePasswordActivity;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.webservices.AppController;

import app.util.CookieStore;
import app.util.NetworkConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EmailChecker {

	Context context;

	public EmailChecker(Context context) {
		super();
		this.context = context;
	}


	public void checkEmail(JSONObject params, boolean isEmail) {
		String tag_json_obj = "tag_json_obj";

		// Local to this call and captured by both listeners, so each request dismisses only its
		// own dialog.
		ProgressDialog pDialog = new ProgressDialog(context);
		pDialog.setMessage("Please Wait...");
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setCancelable(false);
		pDialog.show();

		Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.POST,
				"https://api.transit.example/transit/wsapi/auth/checkemail", params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jobj) {
						try {

							if (jobj.has("statusCode")
									&& jobj.getInt("statusCode") == 200) {

								if(jobj.has("email") && jobj.getString("email") != null)
								{
									String email = jobj.getString("email");

									Intent i = new Intent(context, ChangePasswordActivity.class);
									i.putExtra("email", email);
									context.startActivity(i);
								}


							} else if (jobj.has("statusCode")
									&& jobj.getInt("statusCode") == 204) {

								// isEmail chooses between the email and phone-number wording of
								// the same not-registered message.
								if(isEmail)
								{
									Toast.makeText(context,context.getResources().getString(R.string.email_not_register_title),Toast.LENGTH_SHORT).show();
								}
								else
								{
									Toast.makeText(context,context.getResources().getString(R.string.number_not_register_title),Toast.LENGTH_SHORT).show();
								}

							}
							else if (jobj.has("statusCode")
									&& jobj.getInt("statusCode") == 500) {

								Toast.makeText(context,context.getResources().getString(R.string.server_error),Toast.LENGTH_SHORT).show();

							}
							else if (jobj.has("statusCode")
									&& jobj.getInt("statusCode") == 403) {


								// Other hosting contexts get no message for a 403; the dialog is
								// still dismissed below.
								if(context instanceof RegisterActivity) {

									if (jobj.has("errorMsg")){

										((RegisterActivity) context).showErrorDialog(jobj.getString("errorMsg"));
									}

								}
							}

							// Reached for every status, including codes none of the branches
							// match, so unknown replies close the spinner silently.
							if(pDialog!=null && pDialog.isShowing())
							{
								pDialog.dismiss();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					// Only failures that produced no HTTP response and are not server, auth or
					// parse errors get a toast, and among those only network and no-connection
					// errors; timeouts fall through with nothing shown.
					if (error.networkResponse == null
							&& !(error instanceof ServerError) && !(error instanceof AuthFailureError)
							&& !(error instanceof ParseError)) {

						if (error instanceof NetworkError || error instanceof NoConnectionError) {
							Toast toast = Toast.makeText(context, context.getResources()
											.getString(R.string.internet_connection_error),
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();

						} else if (error instanceof TimeoutError) {

						}
					}


					if(pDialog!=null && pDialog.isShowing())
					{
						pDialog.dismiss();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}) {

			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				headers.put("Accept", "application/json");
				// The store is read twice, once for the emptiness test and once for the value.
				if (!CookieStore.getInstance(context).getCookie().equals("")) {
					headers.put("Cookie", CookieStore.getInstance(context).getCookie());
				}
				return headers;
			}
		};

		// No retries: the request is sent once with the long timeout.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
				NetworkConfig.LONG_TIMEOUT_MS, 0,
				1.0F));


		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(jsonObjReq,
				tag_json_obj);
	}
}
