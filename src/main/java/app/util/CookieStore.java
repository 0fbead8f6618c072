/*
 * Keeps one session cookie string in the app's default shared preferences under the key "cookie",
 * behind a lazily created single instance. getInstance must run before the other methods, because
 * it is also where the preferences store gets bound.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CookieStore {

	static CookieStore instance = null;
	private static SharedPreferences prefs;

	public static CookieStore getInstance(Context ctx) {
		if (instance == null) {
			instance = new CookieStore();
			prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		}
		return instance;
	}

	/**
	 * A stored value containing "expires" is removed and reported as an empty string, the same
	 * result as when nothing is stored.
	 */
	public String getCookie() {
		String cookie = prefs.getString("cookie", "");
		if (cookie.contains("expires"))
		{
			clearCookie();
			return "";
		}
		return cookie;
	}
	
	public void clearCookie() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("cookie");
		editor.commit();
	}

	public void setCookie(String cookie) {
		// Null cookies, and calls made before getInstance bound prefs, are ignored; commit writes
		// synchronously.
		if (cookie == null)
			return;
		if (prefs == null)
		{
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("cookie", cookie);
		editor.commit();
	}
}
