/*
 * Part of the stand-in backend (stands in for the app's own web service), contract section G: route requests.
 * A user proposes a route between two places; requests whose ends lie within 2 km of an open request's ends are
 * "similar" (409) unless the user asks anyway; others join a request, and it counts as approved once enough
 * people are interested. The path is a straight line of points between the two ends.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer.Req;
import backend.Store.RouteRequest;
import backend.Store.User;

import static backend.BackendServer.err;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;
import static backend.BackendServer.put;
import static backend.BackendServer.status;

final class RouteRequestHandlers {

    static final double SIMILAR_KM = 2;
    static final String[] FIELDS = {"from_text", "from_country", "from_state", "from_city", "from_zipcode", "from_latitude",
            "from_longitude", "to_text", "to_country", "to_state", "to_city", "to_zipcode", "to_latitude", "to_longitude",
            "arrival_time", "departure_time", "route_name"};

    static void register(BackendServer s) {
        s.on("POST", "commuter/routerequest/*", RouteRequestHandlers::create);
        s.on("GET", "commuter/myrouterequest/*", RouteRequestHandlers::mine);
        s.on("GET", "commuter/requestroutepath/*", r -> {
            RouteRequest rr = r.st.requests.get(BackendServer.num(r.param));
            return rr == null ? err(204, "No path for this request") : ok("routepath", path(rr.fields));
        });
        s.on("POST", "commuter/acceptrouterequest/*", RouteRequestHandlers::join);
        s.on("GET", "commuter/joinee/*", RouteRequestHandlers::joinees);
    }

    static JSONObject json(Store st, RouteRequest rr) {
        JSONObject o = obj("id", rr.id, "created_by", rr.creator.id, "created_by_name", rr.creator.name, "created_by_pic_url", "",
                "interest_count", rr.joinees.size() + 1, "created_time", rr.created, "referral_code", rr.creator.referCode,
                "count_for_approval", rr.fields.optInt("count_for_approval", 10));
        put(o, "is_approved", rr.joinees.size() + 1 >= o.optInt("count_for_approval") ? 1 : 0);
        for (String k : FIELDS) put(o, k, rr.fields.opt(k) == null ? "" : rr.fields.opt(k));
        return o;
    }

    static JSONArray path(JSONObject f) {
        JSONArray a = new JSONArray();
        double lat1 = f.optDouble("from_latitude"), lng1 = f.optDouble("from_longitude");
        double lat2 = f.optDouble("to_latitude"), lng2 = f.optDouble("to_longitude");
        for (int i = 0; i <= 5; i++) a.put(obj("latitude", lat1 + (lat2 - lat1) * i / 5, "longitude", lng1 + (lng2 - lng1) * i / 5));
        return a;
    }

    private static String referralUrl(RouteRequest rr) {
        return "https://www.transit-company.example/routerequest/" + rr.id + "?ref=" + rr.creator.referCode;
    }

    private static boolean valid(JSONObject b) {
        for (String k : new String[]{"from_latitude", "from_longitude", "to_latitude", "to_longitude"}) if (Double.isNaN(b.optDouble(k))) return false;
        return !b.optString("arrival_time").isEmpty() && !b.optString("departure_time").isEmpty()
                && Store.distanceKm(b.optDouble("from_latitude"), b.optDouble("from_longitude"), b.optDouble("to_latitude"), b.optDouble("to_longitude")) > 0.2;
    }

    private static JSONObject fields(JSONObject b) {
        JSONObject f = new JSONObject();
        for (String k : FIELDS) put(f, k, b.opt(k));
        return f;
    }

    private static Object create(Req r) {
        Store st = r.st;
        User u = r.user401();
        JSONObject b = r.body;
        if (!valid(b)) return err(406, "Route not created: both places and times are needed, and they must differ");
        if (b.optInt("request_route_anyway") != 1) {
            JSONArray similar = new JSONArray();
            for (RouteRequest rr : st.requests.values()) {
                JSONObject f = rr.fields;
                if (rr.creator != u && Store.distanceKm(f.optDouble("from_latitude"), f.optDouble("from_longitude"),
                        b.optDouble("from_latitude"), b.optDouble("from_longitude")) < SIMILAR_KM
                        && Store.distanceKm(f.optDouble("to_latitude"), f.optDouble("to_longitude"),
                        b.optDouble("to_latitude"), b.optDouble("to_longitude")) < SIMILAR_KM) similar.put(json(st, rr));
            }
            if (similar.length() > 0) return status(409, "similar_routes", similar);
        }
        RouteRequest rr = new RouteRequest();
        rr.id = st.id();
        rr.creator = u;
        rr.fields = fields(b);
        rr.created = st.now().format(Store.STAMP);
        st.requests.put(rr.id, rr);
        return status(201, "requested_route", json(st, rr), "referral_url", referralUrl(rr), "routepath", path(rr.fields));
    }

    private static Object mine(Req r) {
        User u = r.user401();
        List<JSONObject> created = new ArrayList<>(), joined = new ArrayList<>();
        for (RouteRequest rr : r.st.requests.values()) {
            if (rr.creator == u) created.add(json(r.st, rr));
            // a joined route names who invited the user to it; joining by one's own search has no inviter
            else if (rr.joinees.containsKey(u.id)) joined.add(put(put(json(r.st, rr), "invitee_name", ""), "invitee_pic_url", ""));
        }
        return ok("requested_routes", BackendServer.arr(created), "accepted_routes", BackendServer.arr(joined),
                "referral_url", "https://www.transit-company.example/signup/" + u.referCode);
    }

    private static Object join(Req r) {
        User u = r.user401();
        RouteRequest rr = r.st.requests.get(r.body.optLong("requested_route_id"));
        if (rr == null) return err(404, "No such route request");
        if (rr.creator == u || rr.joinees.containsKey(u.id)) return err(409, "You have already joined this route");
        JSONObject f = fields(r.body);
        put(f, "name", u.name);
        rr.joinees.put(u.id, f);
        r.st.notify(rr.creator, "route_request", rr.id, "Someone joined your route", u.name + " joined " + rr.fields.optString("route_name"));
        return status(201, "accepted_route", json(r.st, rr), "routepath", path(rr.fields), "referral_url", referralUrl(rr));
    }

    private static Object joinees(Req r) {
        RouteRequest rr = r.st.requests.get(BackendServer.num(r.param));
        if (rr == null || rr.joinees.isEmpty()) return err(204, "Nobody joined yet");
        JSONArray a = new JSONArray();
        rr.joinees.forEach((id, f) -> a.put(obj("base_id", id, "name", f.optString("name"), "pic_url", "")));
        return ok("joinee", a);
    }
}
