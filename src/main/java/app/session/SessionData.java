package app.session;

/** The shared session object handed out by SharedInstance. */
public class SessionData {
}
