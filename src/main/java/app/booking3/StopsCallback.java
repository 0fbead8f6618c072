/*
 * Receives a JSON array of stops along with a size count.
 */
package app.booking3;

import org.json.JSONArray;

public interface StopsCallback {

	public void onStopsReceived(JSONArray stops,int size);
}
