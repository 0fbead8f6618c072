package app.ui;

/** Partner trip types (the routes' partner_trip) on which wallet credits cannot be used. */
public class AppEnvironment {
    public static final int RESTRICTED_PARTNER_TYPE = 1;
    public static final int RESTRICTED_PARTNER_TYPE_ALT = 2;
}
