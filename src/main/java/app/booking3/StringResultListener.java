/*
 * Callback interface through which a caller receives a single string result.
 */
package app.booking3;

public interface StringResultListener {
    public void onStringResult(String result);
}
