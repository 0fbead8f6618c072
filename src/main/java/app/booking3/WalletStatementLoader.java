/*
 * Loads one page of the wallet statement from the server behind a blocking progress dialog and
 * hands the parsed entries, balance and total count to WalletFragment.showTransactions.
 * loadStatement records offset and pageSize in fields, builds the GET and queues it. The success
 * listener runs parseStatement and then dismisses the dialog, while the error listener handles a
 * 403 logout or a no-connection toast before dismissing it too. Only the first page saves the
 * wallet as active, with its balance, in preferences.
 */
package app.booking3;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.models.MapLocation;
import com.obretor.commuter.webservices.AppController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.booking2.WalletFragment;
import app.data.LocalDataCleaner;
import app.util.CookieStore;
import app.util.NetworkConfig;

public class WalletStatementLoader {
	Context context;
	/**
	 * Receives the parsed page, and only for a 200 reply that contains stmt.
	 */
	WalletFragment listener;
	ProgressDialog progressDialog;
	/**
	 * Set by loadStatement and read by parseStatement when the reply arrives, so they hold the
	 * values of the most recent loadStatement call.
	 */
	int offset;
	int pageSize;
	public WalletStatementLoader(Context context, WalletFragment listener) {
		this.context = context;
		this.listener = listener;
	}

	static void handleStatement(WalletStatementLoader loader, JSONObject body) {
		loader.parseStatement(body);
	}

	/**
	 * Only statusCode 200 produces a list; 204 and 400 are ignored and other codes show a
	 * server_error toast. A missing statusCode, or a 200 reply without stmt, calls nothing, and
	 * any JSON exception is caught and printed, which leaves the fragment without a callback.
	 */
	private void parseStatement(JSONObject response) {
		try {

			if (response.has("statusCode")) {
				int statusCode = response.getInt("statusCode");
				if (statusCode == 200) {
					int total_count = 0;
					float balance_amount = 0.0f;
					if (response.has("balance")) {
						// balance is narrowed from double to float for both the stored preference
						// and the callback.
						Double balance = response.getDouble("balance");
						balance_amount = (float) balance.doubleValue();
					}
					if (response.has("total_count")) {
						total_count = response.getInt("total_count");
					}
					if (response.has("stmt")) {
						JSONArray voucherArray = response.getJSONArray("stmt");
						List<MapLocation> voucherList = new ArrayList<MapLocation>();
						if (voucherArray != null) {
							// On the first page a blank MapLocation sits at index 0 ahead of the
							// entries: offset 0 with 10 entries gives 11 items, while offset 10
							// with 10 entries gives 10. Later pages leave the stored balance
							// untouched.
							if (offset == 0) {
								MapLocation simpleLoc = new MapLocation();
								voucherList.add(simpleLoc);

								//Store wallet values in SharedPref
								SharedPreferences.Editor sharedPEditor = AppController.getInstance().prefs.edit();
								sharedPEditor.putInt("isWalletActive", 1);
								sharedPEditor.putFloat("walletBalance", balance_amount);
								sharedPEditor.apply();
								sharedPEditor.commit();
							}
							for (int i = 0; i < voucherArray.length(); i++) {
								JSONObject vouchers = voucherArray.getJSONObject(i);
								// Statement fields are carried in MapLocation's setters: type in
								// regionName, remaining_bal in longitude, trx_date in countryName,
								// and amount, reason and source in latitude, addressLine and
								// cityName.
								MapLocation mapLocation = new MapLocation();
								String type=null;
								if (vouchers != null) {
									if (vouchers.has("type") && vouchers.getString("type") != null) {
										String region = vouchers.getString("type");
										mapLocation.setRegionName(region);
										type = vouchers.getString("type");
									}
									if (vouchers.has("remaining_bal")) {
										Double remaining_bal = vouchers.getDouble("remaining_bal");
										mapLocation.setLongitude(remaining_bal);
									}
									if (vouchers.has("trx_date") && vouchers.getString("trx_date") != null){
										String trx_date = vouchers.getString("trx_date");
										mapLocation.setCountryName(trx_date);
									}
									// Entries of type "ac" keep only type, remaining balance and
									// date; any other type, a missing one included, also reads
									// amount, reason and source.
									if(!(type!=null && type.equals("ac"))){
										if (vouchers.has("amount") && vouchers.getString("amount") != null){
											double amount = vouchers.getDouble("amount");
											mapLocation.setLatitude(amount);
										}
										if (vouchers.has("reason") && vouchers.getString("reason") !=null) {
											String reason = vouchers.getString("reason");
											mapLocation.setAddressLine(reason);
										}
										if (vouchers.has("source") && vouchers.getString("source") != null){
											String source = vouchers.getString("source");
											mapLocation.setCityName(source);
										}
									}
									voucherList.add(mapLocation);
								}
							}
						}
						// Runs on the thread Volley delivers responses on, the main thread by
						// default, so the fragment can update its views directly.
						this.listener.showTransactions(voucherList,balance_amount,total_count);
					}
				} else if (statusCode == 204 || statusCode == 400) {

				} else {
					Toast.makeText(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * offset and pageSize become the offset and page_size query parameters, so offset 20 and
	 * pageSize 10 end the URL with &offset=20&page_size=10. Each call creates and shows a new
	 * dialog and replaces the field's reference to any earlier one.
	 */
	public void loadStatement(int offset, int pageSize) {
		this.pageSize = pageSize;
		this.offset = offset;
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.please_wait));
		progressDialog.setCanceledOnTouchOutside(false);
		// The user cannot cancel the dialog, so only the listeners below dismiss it.
		progressDialog.setCancelable(false);
		progressDialog.show();

		QueryBuilder params = new QueryBuilder();
		String sessionQuery = params.sessionQuery();
		String urlJsonObj = "https://api.transit.example/transit/wsapi/wallet/stmt" + sessionQuery;

		// the session query is sent a second time ahead of the paging parameters
		urlJsonObj = urlJsonObj + sessionQuery + "&offset=" + offset + "&page_size=" + pageSize;

		Listener<JSONObject> response = new Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				try {
					// parseStatement catches its own exceptions, so the dialog is still dismissed
					// after a bad body.
					WalletStatementLoader.handleStatement(WalletStatementLoader.this, response);
					if (WalletStatementLoader.this.context != null) {
						if (WalletStatementLoader.this.progressDialog != null && WalletStatementLoader.this.progressDialog.isShowing()) {
							WalletStatementLoader.this.progressDialog.dismiss();
						}
					}
				} catch (Exception ex) {}
			}
		};

		ErrorListener error = new ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				NetworkResponse response = error.networkResponse;
				try {
					// With no reply, only a NoConnectionError is handled, by the toast below, and
					// other reply-less errors such as a timeout just dismiss the dialog. With a
					// reply, a 403 logs out, while a ServerError or AuthFailureError reply lands
					// in the empty branch.
					if (response != null || error instanceof NoConnectionError) {
						int responseErrorCode = response != null ? response.statusCode : 0;
						if (responseErrorCode == 403) {
							CookieStore cookieStore = CookieStore.getInstance(context);
							cookieStore.clearCookie();

							LocalDataCleaner localData = new LocalDataCleaner();
							localData.clear(context);
							AppController.getInstance().authToken = null;
							SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
							// This logout resets chosen keys, zeroing the user id and the wallet
							// values, rather than clearing every preference.
							editor.putLong(AppController.USER_ID_KEY, 0l);
							editor.putBoolean("isGuestLogin", true);
							editor.remove("guestEmail");
							editor.putFloat("walletBalance", 0.0f);
							editor.putInt("isWalletActive", 0);
							editor.apply();
							editor.commit();

							Toast toast = Toast.makeText(context, context.getString(R.string.logout_403_error), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();

							Intent i = new Intent(context, MainActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

							context.startActivity(i);

						} else if ((error instanceof NetworkError && !(error instanceof NoConnectionError)) || error instanceof ServerError || error instanceof AuthFailureError || error instanceof ParseError) {

						} else if (error instanceof NetworkError || error instanceof NoConnectionError) {

							Toast toast = Toast.makeText(context, context.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();

						} else if (error instanceof TimeoutError) {

						}
					}

					if (WalletStatementLoader.this.context != null) {
						if (WalletStatementLoader.this.progressDialog != null && WalletStatementLoader.this.progressDialog.isShowing()) {
							WalletStatementLoader.this.progressDialog.dismiss();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Method.GET,
				urlJsonObj, null, response, error){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Headers come from AppController, not from the cookie store; the reply's
				// Set-Cookie is still saved in parseNetworkResponse below.
				return AppController.getInstance().getHeaders();
			}

			@Override
			protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
				String locCookie = response.headers.get("Set-Cookie");
				CookieStore cookieStore = CookieStore.getInstance(context);
				cookieStore.setCookie(locCookie);
				return super.parseNetworkResponse(response);
			}
		};

		// Volley timeout without retries
		DefaultRetryPolicy policy = new DefaultRetryPolicy(NetworkConfig.LONG_TIMEOUT_MS,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		jsonObjReq.setRetryPolicy(policy);
		// Add the request to the RequestQueue.
		AppController.getInstance().addToRequestQueue(jsonObjReq, "tag_json_obj");
	}

}
