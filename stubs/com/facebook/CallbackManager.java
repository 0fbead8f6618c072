// Stand-in for the Facebook SDK's com.facebook.CallbackManager. The stand-in LoginManager answers
// a login at once, so no activity result is ever meant for this manager.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
