/*
 * Lazily creates one SessionData on the first getInstance call and returns that object afterwards.
 */
package app.singleton;

import app.session.SessionData;

public final class SharedInstance {
    private static SessionData instance;

    public static SessionData getInstance() {
        if (instance == null) {
            instance = new SessionData();
        }
        return instance;
    }
}
