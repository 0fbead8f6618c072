/*
 * Offers a static track call whose body performs no work.
 */
package app.util;

import android.content.Context;

public class EventTracker {

	public static void track(Context ctx, String eventName) {
	}
}
