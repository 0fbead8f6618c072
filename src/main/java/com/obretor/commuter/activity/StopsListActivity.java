package com.obretor.commuter.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obretor.commuter.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.TreeSet;

import app.booking3.StopsLoader2;

import org.json.JSONArray;
import org.json.JSONObject;

public class StopsListActivity extends Activity {

	// UI elements

	LinearLayout backArrowLayout;
	EditText searchInput;
	ListView listView;
	
	TextView clearButton;

	ArrayAdapter<String> adapter;

	SearchTextWatcher watcher = new SearchTextWatcher();

	// Variables
	/**
	 * true if used for boarding
	 */
	boolean isBoarding;
	/**
	 * All stops(unique) used for search
	 */
	TreeSet<String> allStopNames;
	/**
	 * All pickdrops response
	 */
	JSONObject response;
	/**
	 * Stops and nearbys
	 */
	HashMap<String, JSONObject> stops;
	HashMap<String, JSONArray> pickDrops;
	HashMap<String, JSONArray> tags;

	// match names
	TreeSet<String> prefixMatches;
	TreeSet<String> containsMatches;
	TreeSet<String> nearbyMatches;

	// match tags
	TreeSet<String> tagMatches;
	TreeSet<String> nearbyTagMatches;

	ArrayList<String> matchedNames;

	/**
	 * The final list to show in list
	 */
	ArrayList<String> results;

	/**
	 * Agent to handle UI component search text box.
	 */
	class SearchTextWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			// Text is trimmed before searching, so leading or trailing spaces never change the
			// results, and every edit rebuilds the list from scratch.
			onSearchChanged(arg0.toString().trim());
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void afterTextChanged(Editable arg0) {

		}
	}

	/**
	 * Handle changes in search text box
	 * 
	 * @param charSequence
	 *            value from text box
	 * 
	 */
	private void onSearchChanged(CharSequence charSequence) {
		updateResults(charSequence);
	}

	/**
	 * LinkedHashSet keeps the first occurrence of each name, so a name that is both a prefix match
	 * and a nearby stays in its earlier, prefix position.
	 */
	private void removeDuplicates() {
		try {
			// create an empty linked hash set
			LinkedHashSet<String> mySet = new LinkedHashSet<String>();

			// add elements in the hash set (it will remove duplicates)
			mySet.addAll(results);

			// clear list and add elements from hashset
			results.clear();
			results.addAll(mySet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void matchStopNames(CharSequence charSequence) {
		try {
			Iterator<String> iterator = allStopNames.iterator();
			prefixMatches = new TreeSet<String>();
			containsMatches = new TreeSet<String>();
			matchedNames = new ArrayList<String>();
			// Both sides are upper-cased for a case-insensitive match. Prefix hits are listed
			// before contains hits, and each group is sorted by the TreeSet. For "PA", "Park St"
			// comes before "Old Pass".
			String search = charSequence.toString().toUpperCase();
			while (iterator.hasNext()) {
				String stopName = iterator.next();
				String upperName = stopName.toUpperCase();
				if (upperName.contains(search)) {
					if (upperName.startsWith(search)) {
						prefixMatches.add(stopName);
					} else {
						containsMatches.add(stopName);
					}
				}
			}
			matchedNames.addAll(prefixMatches);
			matchedNames.addAll(containsMatches);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addNearbyMatches() {
		try {
			Iterator<String> iterator = matchedNames.iterator();
			nearbyMatches = new TreeSet<String>();
			while (iterator.hasNext()) {
				String key = iterator.next();
				for (int i = 0; i < stops.size(); i++) {
					// Keys are compared ignoring case, so a matched name still finds its stop
					// entry when the capitalisation differs.
					String stopName = (String) stops.keySet().toArray()[i];
					if (key.equalsIgnoreCase(stopName)) {
						JSONObject stopData = stops.get(stopName);
						if (stopData.has("nearby") && stopData.get("nearby") != null
								&& !stopData.isNull("nearby")) {
							JSONArray nearbilies = stopData
									.getJSONArray("nearby");
							for (int j = 0; j < nearbilies.length(); j++) {
								String nearby = (String) nearbilies.get(j);
								// When boarding, a nearby stop is kept only if it is itself a
								// known stop. Otherwise it must be one of the searchable drop
								// stops, so destination results stay within the chosen stop's drop
								// list.
								if (isBoarding) {
									if (stops.containsKey(nearby)) {
										nearbyMatches.add(nearby);
									}
								} else {
									if (allStopNames.contains(nearby)) {
										nearbyMatches.add(nearby);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addNearbyTagMatches() {
		try {
			Iterator<String> iterator = tagMatches.iterator();
			nearbyTagMatches=new TreeSet<String>();
			while (iterator.hasNext()) {
				String key = iterator.next();
				for (int i = 0; i < stops.size(); i++) {
					String stopName = (String) stops.keySet().toArray()[i];
					if (key.equalsIgnoreCase(stopName)) {
						JSONObject stopData = stops.get(stopName);
						if (stopData.has("nearby") && stopData.get("nearby") != null
								&& !stopData.isNull("nearby")) {
							JSONArray nearbilies = stopData
									.getJSONArray("nearby");
							for (int j = 0; j < nearbilies.length(); j++) {
								String nearby = (String) nearbilies.get(j);
								if (isBoarding) {
									if (stops.containsKey(nearby)) {
										nearbyTagMatches.add(nearby);
									}
								} else {
									if (allStopNames.contains(nearby)) {
										nearbyTagMatches.add(nearby);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateResults(CharSequence charSequence) {
		try {
			// remove old stuff first
			results = new ArrayList<String>();

			matchStopNames(charSequence);

			// don't search for tags on a single letter
			if (charSequence.length() == 1) {
				// An empty search (length 0) takes the else branch. Every name starts with "" and
				// every tag contains "", so clearing the box lists all stops plus every tag entry.
				addNearbyMatches();

				// prefix and contains matches
				results.addAll(matchedNames);

				// nearby
				results.addAll(nearbyMatches);

			} else {
				// Must run before addNearbyTagMatches, which iterates the tagMatches set built
				// here.
				matchTags(charSequence);

				// Depends on matchedNames from matchStopNames above, so it must come after it.
				addNearbyMatches();

				addNearbyTagMatches();

				// prefix and contains matches, then tags
				results.addAll(matchedNames);
				results.addAll(tagMatches);

				// nearby
				results.addAll(nearbyMatches);

				// nearby tags
				results.addAll(nearbyTagMatches);

			}
			// remove any duplicates from result
			removeDuplicates();

			// show results
			showResults();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showResults() {
		try {
			// update list
			adapter = new ArrayAdapter<String>(this, R.layout.stop_list_item,
					R.id.stop_name, results);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void matchTags(CharSequence charSequence) {
		try {
			tagMatches = new TreeSet<String>();
			String search = charSequence.toString();
			for (int i = 0; i < tags.size(); i++) {
				String tag = (String) tags.keySet().toArray()[i];
				// Tag keys are matched case-insensitively, and every entry listed under a matching
				// tag is added as a result.
				if (tag.toLowerCase().contains(search.toLowerCase())) {
					JSONArray companies = tags.get(tag);
					for (int j = 0; j < companies.length(); j++) {
						String company = (String) companies.get(j);
						tagMatches.add(company);
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load Stops data From Response
	 * 
	 * @param stopsResponse
	 *            response holding pick drops, tags and stops
	 * 
	 */
	public void loadStops(JSONObject stopsResponse) {
		try {
			if (stopsResponse != null) {
				response = stopsResponse;
				// response may or may not have pick drops and 'tags'
				if (stopsResponse.has("pick_drops")) {
					String pickDrops = stopsResponse.getString("pick_drops");
					if (pickDrops != null) {
						// get list
						JSONObject stops = stopsResponse
								.getJSONObject("pick_drops");

						if (stops != null) {
							// get every stop in stops object
							Iterator<String> iterator = stops.keys();
							this.pickDrops = new HashMap<String, JSONArray>();

							// map them
							while (iterator.hasNext()) {
								String name = iterator.next();
								// Values must be JSON arrays. Any cast or parse failure jumps to
								// the outer catch, which skips every section not yet loaded.
								JSONArray data = (JSONArray) stops.get(name);
								this.pickDrops.put(name, data);
							}

						}
					}
				}

				if (stopsResponse.has("tags")) {

					String tags = stopsResponse.getString("tags");
					if (tags != null) {
						// get tag list
						JSONObject stops = stopsResponse.getJSONObject("tags");
						if (stops != null) {
							// get every tag in tags object
							Iterator<String> iterator = stops.keys();
							this.tags = new HashMap<String, JSONArray>();

							// map them
							while (iterator.hasNext()) {
								String stopName = iterator.next();
								JSONArray data = (JSONArray) stops
										.get(stopName);
								this.tags.put(stopName, data);
							}

						}
					}
				}

				if (stopsResponse.has("stops")) {

					String stopsString = stopsResponse.getString("stops");
					if (stopsString != null) {
						// get stop list
						JSONObject stops = stopsResponse
								.getJSONObject("stops");
						if (stops != null) {
							// get every stop in stops object
							Iterator<String> iterator = stops.keys();
							this.stops = new HashMap<String, JSONObject>();

							// map them
							while (iterator.hasNext()) {
								String stopName = iterator.next();
								JSONObject data = (JSONObject) stops
										.get(stopName);
								this.stops.put(stopName, data);
							}

						}
					}
				}
			}
			// for boarding, every pick drop stop is searchable
			if (isBoarding) {
				// Boarding search names come only from the pick_drops keys, so pick_drops must be
				// present. Without it the exception is caught and nothing is shown.
				allStopNames = new TreeSet<String>(pickDrops.keySet());

				// Relies on results having been created in onCreate.
				results.addAll(allStopNames);

				// show results
				showResults();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		// set content view(ie parent ui)
		setContentView(R.layout.stops_list_parent_layout);

		// get views
		backArrowLayout = (LinearLayout) findViewById(R.id.back_arrow_layout);
		searchInput = (EditText) findViewById(R.id.typed_name);
		clearButton = (TextView)findViewById(R.id.clear_character);
		listView = (ListView) findViewById(R.id.listView);

		// get extras
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// get bundle extras
			isBoarding = extras.getBoolean("isBoarding", false);
			String dropStops = null;

			// initialize vars
			allStopNames = new TreeSet<String>();
			results = new ArrayList<String>();

			// for boarding
			if (isBoarding) {
				searchInput.setHint(R.string.from_text);
				StopsLoader2 stopsLoader = new StopsLoader2(this);
				stopsLoader.loadStops();
			}
			// for destination
			else {
				// set hint
				searchInput.setHint(R.string.to_text);

				// try getting drop stops if any
				dropStops = extras.getString("dropStops", null);
				if (dropStops != null) {
					try {
						// get json
						String responseString = extras.getString("response",
								null);
						if (responseString != null) {
							// load data
							loadStops(new JSONObject(responseString));
						}

						// get json array
						JSONArray jsonArray = new JSONArray(dropStops);

						for (int i = 0; i < jsonArray.length(); i++) {
							// add them to search
							String name = (String) jsonArray.get(i);
							allStopNames.add(name);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// show results
				if (allStopNames!=null) {
					results.addAll(allStopNames);
				}
				showResults();
			}
		}

		// set list item click listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				try {
					// get data from list item clicked
					TextView stop_name_tv = (TextView) arg1
							.findViewById(R.id.stop_name);
					// The trimmed text must equal a stops key exactly, because the HashMap lookup
					// is case-sensitive. If there is no entry, the exception is caught and the
					// screen stays open.
					String selected_stop_name = stop_name_tv.getText()
							.toString().trim();

					// get lat, lng
					JSONObject data = stops.get(selected_stop_name);
					// A missing lat or lng is returned as 0.
					double latitude = data.has("lat") ? data.getDouble("lat")
							: 0;
					double longitude = data.has("lng") ? data.getDouble("lng")
							: 0;

					// put back in intent and send back
					Intent intent = getIntent();
					intent.putExtra("latitude", latitude);
					intent.putExtra("longitude", longitude);
					intent.putExtra("stop_name", selected_stop_name);
					// The full response is returned so a later destination screen can rebuild its
					// maps from the "response" extra.
					intent.putExtra("response", response.toString());

					if (isBoarding) {
						// save chosen stop's drop stops
						JSONArray chosenDrops = pickDrops.get(selected_stop_name);
						intent.putExtra("dropStops", chosenDrops != null
								? chosenDrops.toString() : new JSONArray().toString());
					}
					setResult(RESULT_OK, intent);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// set back arrow click listener
		backArrowLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// set clear button click listener
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// check if any text in EditText
				String givenAddress = searchInput.getText().toString().trim();
				// Setting the text to empty fires onTextChanged, which runs an empty search.
				if (givenAddress.length() > 0) {

					// clear it
					searchInput.setText("");
				}
			}
		});
		
		// add search input text listener
		searchInput.addTextChangedListener(watcher);
	}
}
