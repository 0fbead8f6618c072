/*
 * Builds URL query fragments by joining the given values into parameter strings. Some fragments
 * start with "?" and others with "&", so callers must join them in the right order. sessionQuery
 * is the only method that reads app state: it takes the stored user id, auth token and session
 * value from AppController, and it records its output in lastQuery. The alias methods and the two
 * compound builders all delegate to it.
 */
package app.booking3;

import com.obretor.commuter.webservices.AppController;

public class QueryBuilder {

    /**
     * Overwritten on every sessionQuery call, including calls through the aliases.
     */
    String lastQuery;


    public String tripQuery(String fromStop, String toStop, String tripId) {
        // The parameters come out in reverse of the argument order; tripQuery("A", "B", "7") gives
        // "&tripId=7&destStopId=B&srcStopId=A".
        return ((("&tripId=" + tripId) + "&destStopId=" + toStop) + "&srcStopId=" + fromStop);
    }

    public String leadQuery(String leadId) {
        return ("?lead=" + leadId);
    }

    public String activeFilterQuery(boolean activePasses, int pass, int page) {
        // pass feeds page and page feeds size; activeFilterQuery(true, 2, 10) gives
        // "&isActive=true&page=2&size=10".
        return ((("&isActive=" + activePasses) + "&page=" + pass) + "&size=" + page);
    }

    public String passStatusQuery(String type, int pass, int page) {
        // Same mapping as activeFilterQuery: passStatusQuery("used", 1, 20) gives
        // "&passStatus=used&page=1&size=20".
        return ((("&passStatus=" + type) + "&page=" + pass) + "&size=" + page);
    }

    public String passQuery(String billId, String email) {
        return ((("&passRef=" + billId) + "&email=" + email));
    }

    public String tokenOrEmailQuery(boolean isTokenMode, String value) {
        // The flag picks the parameter name: tokenOrEmailQuery(true, "x") gives "?token=x", and
        // false gives "?email=x".
        if (isTokenMode) {
            return "?token=" + value;
        } else {
            return "?email=" + value;
        }
    }


    public String passRefQuery(String commuterRef) {
        return "?passRef=" + commuterRef;
    }


    public String sessionQuery() {

        // A stored id of 0, as written by GuestLogout, or a missing id takes the shorter branch
        // with no userid or token.
        Long commuterID = AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0);
        // The value returned by getSessionToken is what goes into app_version.
        String appVersion = AppController.getInstance().getSessionToken();
        if (commuterID > 0) {
            String sessionToken = AppController.getInstance().getAuthToken();
            // With user id 5, the result is "?userid=5&token=<auth
            // token>&client_id=2&app_version=<value>".
            lastQuery = ((("?userid=" + commuterID) + "&token=" + sessionToken + "&client_id=2&app_version=" +
                    appVersion));
            return lastQuery;
        } else {
            lastQuery = (("?client_id=2&app_version=" + appVersion));
            return lastQuery;
        }
    }

    // Other names the callers use for the session query.
    public String getQueryString() {
        return sessionQuery();
    }

    public String queryString() {
        return sessionQuery();
    }

    public String toQueryString() {
        return sessionQuery();
    }

    public String build() {
        return sessionQuery();
    }

    public String buildQuery() {
        return sessionQuery();
    }

    /** The session query plus the platform, e.g. "?client_id=2&app_version=…&platform=Android". */
    public String buildQueryString(String platform) {
        return sessionQuery() + "&platform=" + platform;
    }

    /** The pass reference query followed by the session parameters. */
    public String buildTrackParams(String passReference) {
        // replaceFirst swaps only the session query's leading "?" for "&", so
        // buildTrackParams("P1") gives "?passRef=P1&userid=…" with a single "?".
        return passRefQuery(passReference) + sessionQuery().replaceFirst("\\?", "&");
    }

}
