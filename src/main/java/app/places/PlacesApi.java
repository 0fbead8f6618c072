/*
 * Wraps two HTTP requests to the Places web service and passes each URL through
 * BackendRedirect.rewrite before opening it. autocomplete runs on the caller's thread and returns
 * predictions as "description####place_id" strings. fetchPlaceDetails runs its request on an
 * AsyncTask and reports the place's latitude and longitude, or a failure, through Callback from
 * onPostExecute.
 */
package app.places;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStreamReader;
import java.io.Reader;
import app.net.BackendRedirect;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesApi {

	private double latitude = 0;
	private double longitude = 0;
	/**
	 * An empty country adds no components filter to the autocomplete URL.
	 */
	private String country = "";

	public interface Callback {

		public void onLocationFound(double latitude, double longitude);

		public void onFailure();
	}


	/**
	 * Returns null on any network failure, and also when the body is not JSON or lacks
	 * "predictions". If a prediction fails to parse partway through, the entries read before it
	 * are still returned.
	 */
	public ArrayList<String> autocomplete(String input) {
		HttpURLConnection conn = null;
		StringBuilder jsonResults =	new StringBuilder();
		String PLACES_API_KEY = "YOUR_PLACES_API_KEY";
		try {
			StringBuilder sb = new StringBuilder("https://maps.googleapis.com/maps/api/place/autocomplete/json");
			sb.append("?key=" + PLACES_API_KEY);
			if(!TextUtils.isEmpty(country))
				sb.append("&components=country:" + country);
			// URL-encodes the input, so "new york" is sent as "new+york".
			sb.append("&input=" + URLEncoder.encode(input, "utf8"));

			URL url = new URL(BackendRedirect.rewrite(sb.toString()));
			conn = (HttpURLConnection) url.openConnection();
			Reader in = new InputStreamReader(conn.getInputStream());

			// Load the results into a StringBuilder
			int read;
			char[] buff = new char[1024];
			// Reads 1024 chars at a time until read returns -1 at the end of the stream.
			while ((read = in.read(buff)) != -1) {
				jsonResults.append(buff, 0, read);
			}
		} catch (Exception e) {
			// A 4xx or 5xx response makes getInputStream throw, so such responses also end here
			// and return null.
			Log.e(getClass().getName(), e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		ArrayList<String> resultList = null;
		try {
			// Create a JSON object hierarchy from the results
			JSONObject jsonObj = new JSONObject(jsonResults.toString());
			JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
			// Extract each place as "description####place_id"
			resultList = new ArrayList<String>(predsJsonArray.length());
			for (int i = 0; i < predsJsonArray.length(); i++) {
				// Each prediction must have both "description" and "place_id", or a JSONException
				// stops the loop.
				resultList.add(predsJsonArray.getJSONObject(i).getString("description") + "####" + predsJsonArray.getJSONObject(i).getString("place_id"));
			}
		} catch (JSONException e) {
			Log.e(getClass().getName(), e.getMessage());
		}
		Log.d("PLACES_API", resultList != null ? resultList.toString() : "");
		return resultList;
	}

	public void fetchPlaceDetails(final Context context, final String placeId, final Callback callback) {
		new AsyncTask<Integer, Void, Void>() {
			// Starts as an empty object, so a failed fetch or parse leaves it without "result" and
			// leads to onFailure.
			JSONObject details = new JSONObject();
			@Override
			protected Void doInBackground(Integer... integers) {
				if (Looper.myLooper() == null)
					Looper.prepare();
				HttpURLConnection conn = null;
				StringBuilder jsonResults =	new StringBuilder();
				try {
					// placeId is concatenated into the query as given, without URL encoding.
					URL url = new URL(BackendRedirect.rewrite("https://maps.googleapis.com/maps/api/place/details/json?placeid="+placeId+"&key=YOUR_PLACES_API_KEY"));
					conn = (HttpURLConnection) url.openConnection();
					Reader in = new InputStreamReader(conn.getInputStream());

					// Load the results into a StringBuilder
					int read;
					char[] buff = new char[1024];
					while ((read = in.read(buff)) != -1) {
						jsonResults.append(buff, 0, read);
					}
				} catch (Exception e) {
					// A failure is only logged here; jsonResults stays empty or partial, so the
					// parse below fails and details keeps its empty value.
					Log.e(getClass().getName(), e.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				try {
					JSONObject jsonObj = new JSONObject(jsonResults.toString());
					details = jsonObj;
				} catch (JSONException e) {
					Log.e(getClass().getName(), e.getMessage());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				try {
					// The path result.geometry.location is read twice, once for "lat" and once for
					// "lng"; any missing level throws JSONException.
					callback.onLocationFound(details.getJSONObject("result")
							.getJSONObject("geometry").getJSONObject("location")
							.getDouble("lat"), details.getJSONObject("result")
							.getJSONObject("geometry").getJSONObject("location")
							.getDouble("lng"));
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onFailure();
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

			}
		}.execute(0);
	}
}
