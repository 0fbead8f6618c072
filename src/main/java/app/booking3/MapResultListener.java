/*
 * Callback interface through which a caller receives a map of string-to-string results.
 */
package app.booking3;

import java.util.HashMap;

public interface MapResultListener {
    public void onMapResult(HashMap<String, String> map);
}
