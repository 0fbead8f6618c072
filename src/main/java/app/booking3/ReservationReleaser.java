/*
 * Fires a PUT with no body to release the given reservations, passing their ids in the query
 * string after the session query. The reply body is ignored, failures go to VolleyErrorHandler,
 * and any Set-Cookie header of the reply is saved to the CookieStore. No dialog is shown, so the
 * caller is not blocked.
 */
package app.booking3;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.webservices.AppController;

import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReservationReleaser {
	Context context;
	/**
	 * Rebuilt on every call of releaseReservations.
	 */
	String url ;

	public ReservationReleaser(Context context) {
		super();
		this.context = context;
	}

	public void releaseReservations(String ids)
	{

		url = "https://api.transit.example/transit/wsapi/commuter/reservations/release";
		QueryBuilder queryBuilder = new QueryBuilder();
		String querysession = queryBuilder.sessionQuery();
		// ids is appended unencoded: ids of "12,15" yield a query ending in
		// &reservation_ids=12,15.
		querysession = querysession +"&"+ "reservation_ids="+ids;

		url = url + querysession ;
		// Null body, so only the URL carries data.
		Request<JSONObject> jsonObjReq = new JsonObjectRequest( Request.Method.PUT,
				url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The response body is not used
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyErrorHandler volleyErrorHandler = new VolleyErrorHandler(context);
				volleyErrorHandler.handleError(error);
			}
		}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				headers.put("Accept", "application/json");
				if (!CookieStore.getInstance(context).getCookie()
						.equals("")) {

					headers.put("Cookie", CookieStore.getInstance(context)
							.getCookie());
				}

				return headers;
			}

			@Override
			protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
				// Runs on a Volley worker thread before delivery, so the cookie is stored even
				// though the reply body goes unused.
				String cookie = response.headers.get("Set-Cookie");
				CookieStore.getInstance(context).setCookie(cookie);
				return super.parseNetworkResponse(response);
			}
		};

		// Adding request to request queue
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
				NetworkConfig.LONG_TIMEOUT_MS, 0,
				1.0F));
		AppController.getInstance().addToRequestQueue(jsonObjReq);



	}
}
