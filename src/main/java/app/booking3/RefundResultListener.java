/*
 * Declares a callback that receives a JSON result together with its status code.
 */
package app.booking3;

import org.json.JSONObject;

public interface RefundResultListener {
    void onResult(JSONObject jsonObject, int statusCode);
}
