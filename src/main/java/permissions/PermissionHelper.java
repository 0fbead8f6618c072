package permissions;

import android.app.Activity;

/**
 * Receives MainActivity's permission result for request code 1234. Nothing in the app requests
 * that code, so there is nothing to resume and the result is ignored.
 */
public class PermissionHelper {

    public static void handlePermissionResult(Activity activity) {
    }
}
