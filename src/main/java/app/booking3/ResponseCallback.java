/*
 * Declares a callback that receives a JSON reply and an int screen case.
 */
package app.booking3;

import org.json.JSONObject;

public interface ResponseCallback {
    void onResult(JSONObject response, int screenCase);
}
