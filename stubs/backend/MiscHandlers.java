/*
 * Part of the stand-in backend (stands in for the app's own web service), contract section I: notifications,
 * push-token registration, the reminder setting, bus tracking, driver info and trip reviews. Tracking places the
 * bus on its route by the trip's schedule and the current time (no vehicle feed exists); the app's tracking
 * screen (TripMap, written for this stand-in) reads the shape under "result", this backend's plainest choice: status, bus
 * position, the pass's pickup and drop stops with ETAs, the route's stops and the trip's driver.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;

import backend.BackendServer.Req;
import backend.Store.Leg;
import backend.Store.Order;
import backend.Store.Route;
import backend.Store.Stop;
import backend.Store.User;

import static backend.BackendServer.err;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;
import static backend.BackendServer.put;

final class MiscHandlers {

    static void register(BackendServer s) {
        s.on("GET", "commuter/notifications/*", MiscHandlers::notifications);
        s.on("POST", "notifier/*", r -> {
            User u = r.user403();
            r.st.devices.put(u.id, r.body);
            return ok("msg", "Device registered");
        });
        s.on("POST", "commuter/settings/*", MiscHandlers::settings);
        s.on("GET", "commuter/track/*", r -> track(r, r.param));
        s.on("GET", "v1/track", r -> track(r, r.q("passRef") != null ? r.q("passRef") : r.q("pass_reference")));
        s.on("GET", "commuter/driverinfo/*", MiscHandlers::driverInfo);
        s.on("GET", "commuter/review/*", MiscHandlers::reviewOptions);
        s.on("POST", "commuter/review/*", MiscHandlers::review);
    }

    private static Object notifications(Req r) {
        if (r.noSession()) return ok("notifications", new JSONArray());
        User u = r.user403();
        long last = BackendServer.num(r.q("lastnotificationid"));
        JSONArray a = new JSONArray();
        for (JSONObject n : r.st.notifications) if (n.optLong("commuter_id") == u.id && n.optLong("notify_id") > last) a.put(n);
        return ok("notifications", a);
    }

    /** Minutes before pickup for the reminder; values outside 1..180 answer 409 (the app's 409 text is not in the tree). */
    private static Object settings(Req r) {
        User u = r.user401();
        int eta = r.body.optInt("eta_pick_time_in_min", -1);
        if (eta < 1 || eta > 180) return err(409, "This reminder time can't be set");
        u.eta = eta;
        return ok("settings", obj("eta_pick_time_in_min", eta));
    }

    private static JSONObject stopJson(Store st, long id, LocalDateTime at, LocalDateTime now) {
        Stop s = st.stops.get(id);
        return obj("stop_id", s.id, "stop_name", s.name, "latitude", s.lat, "longitude", s.lng, "scheduled_eta", at.toLocalTime().toString(),
                "eta_timestamp", at.atZone(st.zone).toEpochSecond(), "eta_in_min", Math.max(0, Duration.between(now, at).toMinutes()),
                "passed", !at.isAfter(now));
    }

    private static Object track(Req r, String ref) {
        Store st = r.st;
        Order o = st.orderByRef(ref);
        if (o == null || !o.status.equals("PAID")) return err(204, "No live tracking for this pass");
        Leg leg = o.up, lastLeg = o.up;
        LocalDate day = null, last = null;
        for (Leg l : o.legs())
            for (LocalDate d : st.serviceDates(o, l)) {
                boolean over = d.atTime(l.trip.at(l.drop)).isBefore(st.now());
                if (!over && (day == null || d.atTime(l.trip.at(l.pick)).isBefore(day.atTime(leg.trip.at(leg.pick))))) {
                    day = d;
                    leg = l;
                }
                if (over && (last == null || d.atTime(l.trip.at(l.drop)).isAfter(last.atTime(lastLeg.trip.at(lastLeg.drop))))) {
                    last = d;
                    lastLeg = l;
                }
            }
        // With no trip ahead, the last trip ridden is shown as it ended (its status "completed").
        if (day == null && last == null) return err(204, "This trip has ended");
        if (day == null) {
            day = last;
            leg = lastLeg;
        }
        Route rt = leg.trip.route;
        LocalDateTime now = st.now();
        JSONArray stops = new JSONArray();
        double lat = st.stops.get(rt.stopIds[0]).lat, lng = st.stops.get(rt.stopIds[0]).lng;
        String status = "scheduled";
        for (int i = 0; i < rt.stopIds.length; i++) {
            LocalDateTime at = day.atTime(leg.trip.at(rt.stopIds[i]));
            stops.put(stopJson(st, rt.stopIds[i], at, now));
            if (!at.isAfter(now)) {
                Stop s = st.stops.get(rt.stopIds[i]);
                lat = s.lat;
                lng = s.lng;
                status = i == rt.stopIds.length - 1 ? "completed" : "running";
                if (i + 1 < rt.stopIds.length && day.atTime(leg.trip.at(rt.stopIds[i + 1])).isAfter(now)) {
                    Stop n = st.stops.get(rt.stopIds[i + 1]);
                    double f = (double) Duration.between(at, now).getSeconds()
                            / Duration.between(at, day.atTime(leg.trip.at(n.id))).getSeconds();
                    lat += (n.lat - lat) * f;
                    lng += (n.lng - lng) * f;
                }
            }
        }
        JSONObject routeInfo = obj("route_id", leg.trip.id, "route_name", rt.name);
        JSONObject result = obj("pass_reference", o.ref, "trip_id", leg.trip.id, "route_id", leg.trip.id, "route_name", rt.name,
                "travel_date", day.toString(), "status", status, "bus", obj("latitude", lat, "longitude", lng, "updated_at", now.toString()),
                "pick_stop", stopJson(st, leg.pick, day.atTime(leg.trip.at(leg.pick)), now),
                "drop_stop", stopJson(st, leg.drop, day.atTime(leg.trip.at(leg.drop)), now), "stops", stops);
        for (JSONObject d : st.drivers)
            if (d.optLong("id") == leg.trip.driver)
                put(result, "driver", obj("driver_id", d.optLong("id"), "driver_name", d.optString("name"),
                        "pic_url", "https://www.busline.example/drivers/" + d.optLong("id") + ".png", "interest_hobbies", d.optString("hobbies")));
        return ok("route_info", routeInfo, "result", result);
    }

    private static Object driverInfo(Req r) {
        JSONObject d = null;
        for (JSONObject x : r.st.drivers) if (x.optLong("id") == BackendServer.num(r.param)) d = x;
        JSONObject info = new JSONObject();
        for (String k : new String[]{"distance_in_km", "exp_in_year", "total_hours", "story_content"})
            put(info, k, d == null || d.isNull(k) ? JSONObject.NULL : d.opt(k));
        return ok("driverinfo", info);
    }

    /** Rating tags per star count for a route (the seeded feedback options). */
    private static Object reviewOptions(Req r) {
        JSONArray a = new JSONArray();
        long routeId = BackendServer.num(r.param);
        for (JSONObject f : r.st.feedback) {
            JSONArray stars = f.optJSONArray("stars");
            for (int i = 0; i < stars.length(); i++)
                a.put(obj("feedmap_id", f.optInt("id") * 10 + stars.optInt(i), "feedback_id", f.optInt("id"), "route_id", routeId,
                        "stars", stars.optInt(i), "user_parameter", f.optString("text")));
        }
        return ok("review", a);
    }

    private static Object review(Req r) {
        int rating = r.body.optInt("rating");
        if (rating < 1 || rating > 5) return err(400, "Please rate the trip from 1 to 5 stars");
        User u = r.user();
        r.st.reviews.add(obj("route_id", BackendServer.num(r.param), "driver_id", r.body.optLong("driver_id"), "rating", rating,
                "commuter_id", u != null ? u.id : r.body.optLong("commuter_id"), "feedback", r.body.optString("feedback"),
                "user_comment", r.body.optString("user_comment")));
        return ok("msg", "Thanks for your feedback");
    }
}
