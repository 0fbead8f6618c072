/*
 * Sends a JSON POST through the shared Volley queue while a non-cancelable loading dialog is
 * shown, and reacts to the statusCode field of the reply body. A reply of 200 deletes the rows
 * under the review URI and closes the hosting activity; any other code shows a centred
 * server-error toast. Transport failures go to VolleyErrorHandler. Both paths dismiss the dialog,
 * which is kept in a field and reused across calls, so the context must be an Activity.
 */
package app.booking3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import app.data.CommuterContract;
import app.util.CookieStore;
import app.util.NetworkConfig;
import app.util.VolleyErrorHandler;
import dialog.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BookingCanceller {
	Context context;
	/**
	 * Created on the first postRequest and reused afterwards; the callbacks dismiss it, and a
	 * later call shows it again.
	 */
	public LoadingDialog progressDialog;
	Boolean closeOnSuccess = true;
	JSONObject responseCache =null;
	JSONObject bodyCache =null;

	public BookingCanceller(Context context) {
		super();
		this.context = context;
	}




	private void handleResponse(final JSONObject response,Boolean closeOnSuccess){
		processResponse(response,closeOnSuccess);
	}

	/**
	 * Runs on the main thread, where Volley delivers replies. The delete passes no selection, so
	 * the provider gets no filter. A failure in any step, such as a context that is not an
	 * Activity, lands in the catch and skips the dismissal below.
	 */
	private void processResponse(JSONObject serBody,Boolean closeOnSuccess)
	{

		try{
			if (serBody.has("statusCode") && serBody.getInt("statusCode") == 200) {


				context.getContentResolver().delete(CommuterContract.REVIEW_URI,
						null, null);

				((Activity)context).finish();

			} else {

				Toast toast = Toast.makeText(context, context.getString(R.string.server_error),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

			if(context!=null)
			{
				if(progressDialog!=null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	public void postRequest(String url,JSONObject params)
	{
		if(progressDialog == null) {
			progressDialog = new LoadingDialog((Activity) context);
			progressDialog.setMessage("Please wait...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			progressDialog.setCancelable(false);
			progressDialog.show();
			// Dialog takes 80% of the screen width and 14% of its height
			Window window = progressDialog.getWindow();
			DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
			// The casts truncate: on a 1080 by 2340 screen the window becomes 864 by 327 pixels.
			window.setLayout((int) (outMetrics.widthPixels * 0.8), (int) (outMetrics.heightPixels * 0.14));
		}
		else if(!progressDialog.isShowing())
		{
			progressDialog.show();
		}
		Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.POST,
				url, params, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject serBody) {
				handleResponse(serBody,closeOnSuccess);
			}



		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {

					VolleyErrorHandler volleyErrorHandler = new VolleyErrorHandler(context);
					volleyErrorHandler.handleError(error);
					if(context!=null) {
						if(progressDialog!=null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}

				} catch (Exception e) {

				}

			}



		}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				headers.put("Accept", "application/json");
				// The Cookie header is sent only when the store holds a non-empty cookie;
				// otherwise only the two JSON headers go out.
				if (!CookieStore.getInstance(context).getCookie()
						.equals("")) {
					headers.put("Cookie", CookieStore.getInstance(context)
							.getCookie());
				}

				return headers;
			}

		};

		// Zero retries with multiplier 1.0, so each request is sent once and waits up to the long
		// timeout.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
				NetworkConfig.LONG_TIMEOUT_MS, 0,
				1.0F));



		String tag_json_obj = "tag_json_obj";
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(jsonObjReq,
				tag_json_obj);
	}


}
