/*
 * Pulls notifications newer than the most recently stored one from the server and stores them
 * through the notifications provider, one update-then-insert per row keyed on the server's
 * notify_id. fetchNotifications reads the newest local _id, builds a GET with the session query
 * and that id, and hands a successful body to a SyncTask, whose worker thread calls
 * storeNotificationsIfOk. processInBackground instead hands a body the caller already has to
 * storeNotifications, which skips the statusCode check. Both turn every entry into ContentValues
 * before writing any row, then broadcast a refresh, while a 403 reply logs the user out and
 * reopens MainActivity.
 */
package app.booking3;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.webservices.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.data.CommuterContract;
import app.data.LocalDataCleaner;
import app.util.CookieStore;
import app.util.NetworkConfig;

/**
 * Fetches the user's notifications from the server, parses them on a worker thread, upserts them
 * into CommuterContract.NOTIFICATIONS_URI and then broadcasts a refresh to this app's own receivers.
 */
public class NotificationSync {
	String taskTag = "NotificationGetTask";
	/**
	 * Tag under which fetchNotifications queues its request in AppController's request queue.
	 */
	String requestTag = "tag_json_obj";
	/**
	 * Used for the content resolver, the broadcast, the cookie store, toasts and starting
	 * MainActivity, from both the Volley callbacks and the SyncTask worker thread.
	 */
	Context context;
	Boolean defaultFlag = false;

	public NotificationSync(Context context) {
		this.context = context;
	}

	/**
	 * Static bridges that SyncTask.run uses to reach the private store methods on the given
	 * instance; they add no logic of their own.
	 */
	static void applyStatusResponse(NotificationSync sync, JSONObject body) {
		sync.storeNotificationsIfOk(body);
	}

	static void applyNotifications(NotificationSync sync, JSONObject body) {
		sync.storeNotifications(body);
	}

	/**
	 * Only a body whose statusCode is 200 is stored; a missing statusCode or any other code does
	 * nothing, not even the broadcast. Every JSON or provider exception is caught and printed, so
	 * no failure reaches the caller.
	 */
	private void storeNotificationsIfOk(JSONObject response) {
		try {

			if (response.has("statusCode")) {
				if (response.getInt("statusCode") == 200){

					// All entries are converted before any row is written, so a bad entry, such as
					// a non-numeric notify_id, throws before anything is stored; an exception in
					// the write loop leaves the earlier rows written. An empty array writes
					// nothing but still sends the broadcast.
					JSONArray notLists = response.getJSONArray("notifications");
					int listSize = notLists.length();
					ContentValues[] listCv = new ContentValues[listSize];
					for (int i = 0; i < notLists.length(); i++) {
						JSONObject botification = notLists.getJSONObject(i);

						ContentValues cv = new ContentValues();
						if (botification.has("notify_id")) {
							long notify_id = botification.getLong("notify_id");
							// The server's notify_id becomes the provider's _id, which the update
							// selection below matches on.
							cv.put("_id", notify_id);
						}
						if (botification.has("commuter_id")) {
							long commuter_id = botification.getLong("commuter_id");
							cv.put("commuter_id", commuter_id);
						}
						if (botification.has("notify_type")) {
							String type = botification.getString("notify_type");
							cv.put("notify_type", type);
						}
						if (botification.has("route_id")) {
							long route_id = botification.getLong("route_id");
							cv.put("route_id", route_id);
						}
						if (botification.has("notify_time")) {
							String time = botification.getString("notify_time");
							cv.put("notify_time", time);
						}
						if (botification.has("is_deleted")) {
							int is_deleted = botification.getInt("is_deleted");
							cv.put("is_deleted", is_deleted);
						}

						// getString returns the text "null" for a JSON null, so this skips both a
						// JSON null and a literal "null" string and leaves the column out of the
						// values; the value is stored under eta_in_minutes, not eta_in_min.
						if (botification.has("eta_in_min") && !botification.getString("eta_in_min").equalsIgnoreCase("null")) {
							int eta = botification.getInt("eta_in_min");
							cv.put("eta_in_minutes", eta);
						}

						if (botification.has("notify_title") && !botification.getString("notify_title").equalsIgnoreCase("null")) {
							String title = botification.getString("notify_title");
							cv.put("title", title);
						}

						if (botification.has("notify_msg") && !botification.getString("notify_msg").equalsIgnoreCase("null")) {
							String message = botification.getString("notify_msg");
							cv.put("message", message);
						}

						listCv[i] = cv;
					}

					// update stored rows, insert the ones not stored yet
					for (int i = 0; i < listSize; i++) {
						// The selection is built by concatenation; when an entry had no notify_id,
						// getAsLong gives null and the selection reads "_id=null", which SQL
						// matches to no row, so that entry is always inserted.
						int updateCount = context.getContentResolver().update(CommuterContract.NOTIFICATIONS_URI, listCv[i], "_id=" + listCv[i].getAsLong("_id"), null);
						if (updateCount == 0) {
							context.getContentResolver().insert(CommuterContract.NOTIFICATIONS_URI, listCv[i]);
						}
					}

					// tell the app to refresh the displayed notifications
					Intent intent = new Intent("com.obretor.commuter.DISPLAY_NOTIFICATION");
					intent.putExtra("display_notification_key", "update_notification");
					// Limiting the broadcast to this package keeps it from reaching receivers in
					// other apps.
					intent.setPackage(context.getPackageName());
					context.sendBroadcast(intent);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same parse, upsert and broadcast as storeNotificationsIfOk but without the statusCode gate,
	 * for bodies from processInBackground. A body with no notifications array throws at once, so
	 * nothing is stored or broadcast.
	 */
	private void storeNotifications(JSONObject response) {
		try {

				JSONArray notLists = response.getJSONArray("notifications");
				int listSize = notLists.length();
				ContentValues[] listCv = new ContentValues[listSize];
				for (int i = 0; i < notLists.length(); i++) {
					JSONObject botification = notLists.getJSONObject(i);

					ContentValues cv = new ContentValues();
					if (botification.has("notify_id")) {
						long notify_id = botification.getLong("notify_id");
						cv.put("_id", notify_id);
					}
					if (botification.has("commuter_id")) {
						long commuter_id = botification.getLong("commuter_id");
						cv.put("commuter_id", commuter_id);
					}
					if (botification.has("notify_type")) {
						String type = botification.getString("notify_type");
						cv.put("notify_type", type);
					}
					if (botification.has("route_id")) {
						long route_id = botification.getLong("route_id");
						cv.put("route_id", route_id);
					}
					if (botification.has("notify_time")) {
						String time = botification.getString("notify_time");
						cv.put("notify_time", time);
					}
					if (botification.has("is_deleted")) {
						int is_deleted = botification.getInt("is_deleted");
						cv.put("is_deleted", is_deleted);
					}

					if (botification.has("eta_in_min") && !botification.getString("eta_in_min").equalsIgnoreCase("null")) {
						int eta = botification.getInt("eta_in_min");
						cv.put("eta_in_minutes", eta);
					}

					if (botification.has("notify_title") && !botification.getString("notify_title").equalsIgnoreCase("null")) {
						String title = botification.getString("notify_title");
						cv.put("title", title);
					}

					if (botification.has("notify_msg") && !botification.getString("notify_msg").equalsIgnoreCase("null")) {
						String message = botification.getString("notify_msg");
						cv.put("message", message);
					}

					listCv[i] = cv;
				}

				// update stored rows, insert the ones not stored yet
				for (int i = 0; i < listSize; i++) {
					int updateCount = context.getContentResolver().update(CommuterContract.NOTIFICATIONS_URI, listCv[i], "_id=" + listCv[i].getAsLong("_id"), null);
					if (updateCount == 0) {
						context.getContentResolver().insert(CommuterContract.NOTIFICATIONS_URI, listCv[i]);
					}
				}

				// tell the app to refresh the displayed notifications
				Intent intent = new Intent("com.obretor.commuter.DISPLAY_NOTIFICATION");
				intent.putExtra("display_notification_key", "update_notification");
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sends the _id of the stored notification with the latest notify_time as lastnotificationid,
	 * falling back to "0" when the table is empty or the query fails. The request is only queued
	 * here; its outcome arrives in the listeners below.
	 */
	public void fetchNotifications() {

		String lastNotificationId = "0";

		try {
			ContentResolver cr = context.getContentResolver();

			// The LIMIT rides inside the sort order, so with a SQLite-backed provider the cursor
			// holds only the newest row.
			String sortOrder = " notify_time Desc Limit 1";

			String selection = null;
			String[] selectionArgs = null;

			Cursor noftLocalData = cr.query(CommuterContract.NOTIFICATIONS_URI, new String[]{"_id"},
					selection, selectionArgs, sortOrder);

			if (noftLocalData != null && noftLocalData.moveToFirst()) {
				int index = noftLocalData.getColumnIndexOrThrow("_id");
				// getString returns null if the column holds null, and the check below then leaves
				// lastnotificationid out of the URL.
				lastNotificationId = noftLocalData.getString(index);
			}
			if (noftLocalData != null) {
				noftLocalData.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		QueryBuilder params = new QueryBuilder();
		// The user id comes from AppController's prefs with a default of 0; for example user 42
		// with latest _id 17 gives .../notifications/42, then the session query, then
		// &lastnotificationid=17.
		String urlJsonObj = "https://api.transit.example/transit/wsapi/commuter/notifications/" + AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0) + params.sessionQuery();
		if (lastNotificationId != null) {
			urlJsonObj = urlJsonObj + "&lastnotificationid=" + lastNotificationId;
		}

		Response.Listener<JSONObject> response = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				// Volley delivers this on its delivery thread, the main thread by default, so the
				// body goes to a SyncTask with notificationsOnly false to run the
				// statusCode-checked store off that thread.
				SyncTask task = new SyncTask(response, false);
				task.startSync();
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// networkResponse is null when no HTTP reply arrived; only then are the error
				// types below examined, and a reply with any code other than 403 is ignored.
				NetworkResponse response = error.networkResponse;

				try {
					if (response != null) {
						int responseErrorCode = response.statusCode;
						if (responseErrorCode == 403) {
							CookieStore cookieStore = CookieStore.getInstance(context);
							// A 403 clears the cookie, local data, auth token and preferences
							// before telling the user and sending them to MainActivity.
							cookieStore.clearCookie();

							LocalDataCleaner localData = new LocalDataCleaner();
							localData.clear(context);

							AppController.getInstance().authToken = null;
							SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
							editor.putBoolean("isGuestLogin",true);
							editor.remove("guestEmail");
							// SharedPreferences applies clear() before the puts made on the same
							// editor, whatever the call order, so preferences end up holding only
							// isGuestLogin set to true.
							editor.clear();
							editor.apply();
							editor.commit();


							Toast toast = Toast.makeText(context, context.getString(R.string.logout_403_error), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();

							Intent i = new Intent(context, MainActivity.class);
							// NEW_TASK: the push service passes the application context.
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							i.putExtra("isShowBookPassCall",true);

							context.startActivity(i);
						}

					} else if ((error instanceof NetworkError && !(error instanceof NoConnectionError)) || error instanceof ServerError || error instanceof AuthFailureError || error instanceof ParseError) {

					} else if (error instanceof NetworkError || error instanceof NoConnectionError) {

						// When there is no network response, only NoConnectionError reaches this toast. NetworkError is
						// taken by the branch above, and the other error types are dropped
						// silently.
						Toast toast = Toast.makeText(context, context.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();

					} else if (error instanceof TimeoutError) {

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Method.GET,
				urlJsonObj, null, response, error) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				// getCookie is compared with equals, so it has to return a non-null string here.
				if (!CookieStore.getInstance(context).getCookie().equals("")) {
					headers.put("Cookie", CookieStore.getInstance(context).getCookie());
				}
				return headers;
			}

			@Override
			protected Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {
				// Runs on Volley's network thread for a received reply before its JSON is parsed;
				// whatever Set-Cookie holds, null when the header is absent, is passed to
				// setCookie, and getHeaders sends the stored cookie with the next request.
				String locCookie = networkResponse.headers.get("Set-Cookie");
				CookieStore cookieStore = CookieStore.getInstance(context);
				cookieStore.setCookie(locCookie);

				return super.parseNetworkResponse(networkResponse);
			}
		};

		// Volley timeout without retries
		DefaultRetryPolicy policy = new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		// With zero retries the backoff multiplier never applies: one attempt, then a TimeoutError
		// after LONG_TIMEOUT_MS.
		jsonObjReq.setRetryPolicy(policy);

		// Add the request to the RequestQueue.
		AppController.getInstance().addToRequestQueue(jsonObjReq, requestTag);
	}

	//call this method to process notification data in background
	public void processInBackground(JSONObject response) {
		// notificationsOnly true routes the body to storeNotifications, so the caller's JSON need
		// not carry a statusCode.
		SyncTask task = new SyncTask(response, true);
		task.startSync();
	}

	/**
	 * Runs one store call on its own thread, created together with the task. startSync may be
	 * called only once per instance, because a second Thread.start throws
	 * IllegalThreadStateException. Provider writes and the refresh broadcast both happen on this
	 * worker thread.
	 */
	class SyncTask implements Runnable {
		Thread worker = new Thread(this);
		JSONObject task;
		boolean notificationsOnly;

		SyncTask(JSONObject input, boolean notificationsOnly) {
			this.task = input;
			this.notificationsOnly = notificationsOnly;
		}

		public void startSync() {
			this.worker.start();
		}

		@Override
		public void run() {
			if (this.notificationsOnly) {
				NotificationSync.applyNotifications(NotificationSync.this, this.task);
			} else {
				NotificationSync.applyStatusResponse(NotificationSync.this, this.task);
			}
		}
	}
}
