/*
 * Part of the stand-in backend (stands in for the app's own web service), contract section B: stop catalogues,
 * route legs, the fare calendar, trip search (intercity and commuter), the fare for chosen stops and the
 * luggage add-ons of a trip. Everything is computed from the seeded routes and trips and the seats left.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.BackendServer.Req;
import backend.Store.Route;
import backend.Store.Stop;
import backend.Store.Trip;

import static backend.BackendServer.arr;
import static backend.BackendServer.err;
import static backend.BackendServer.money;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;
import static backend.BackendServer.put;

final class SearchHandlers {

    static void register(BackendServer s) {
        s.on("GET", "commuter/search/stops", SearchHandlers::stopCatalogue);
        s.on("GET", "commuter/allstops", r -> ok("stops", stopList(r.st, r.q("routeType"), 0)));
        s.on("GET", "commuter/intercitydropstops/*", r -> ok("stops", stopList(r.st, "L", BackendServer.num(r.param))));
        s.on("GET", "commuter/pickstoplist", r -> legStops(r, true));
        s.on("GET", "commuter/dropstoplist", r -> legStops(r, false));
        s.on("GET", "commuter/routeleglist", SearchHandlers::routeLegs);
        s.on("GET", "commuter/search/dates", SearchHandlers::fareCalendar);
        s.on("GET", "commuter/search/intercity/v2/*", SearchHandlers::search);
        s.on("GET", "commuter/search/commuter/v1/*", SearchHandlers::search);
        s.on("GET", "commuter/stops/price", SearchHandlers::price);
        s.on("GET", "commuter/routestops/*", SearchHandlers::routeStops);
        s.on("GET", "v1/search/trip/addons", SearchHandlers::addOns);
    }

    static JSONObject stopJson(Stop s) {
        return obj("stop_id", s.id, "stop_name", s.name, "latitude", s.lat, "longitude", s.lng);
    }

    /** Intercity stops by name: which drops each pickup reaches, keyword tags, and coordinates with nearby stops. */
    private static Object stopCatalogue(Req r) {
        Map<String, Set<String>> pickDrops = new LinkedHashMap<>(), tags = new LinkedHashMap<>();
        for (Route rt : r.st.routes.values()) {
            if (!rt.type.equals("L")) continue;
            for (int i = 0; i < rt.stopIds.length; i++) {
                Set<String> drops = pickDrops.computeIfAbsent(r.st.stops.get(rt.stopIds[i]).name, k -> new LinkedHashSet<>());
                for (int j = i + 1; j < rt.stopIds.length; j++) drops.add(r.st.stops.get(rt.stopIds[j]).name);
            }
        }
        JSONObject stops = new JSONObject();
        for (String name : pickDrops.keySet()) {
            Stop s = r.st.stopByName(name);
            for (int i = 0; i < s.tags.length(); i++) tags.computeIfAbsent(s.tags.optString(i), k -> new LinkedHashSet<>()).add(name);
            List<String> nearby = new ArrayList<>();
            for (String other : pickDrops.keySet()) {
                Stop o = r.st.stopByName(other);
                if (o != s && Store.distanceKm(s.lat, s.lng, o.lat, o.lng) < 10) nearby.add(other);
            }
            put(stops, name, obj("lat", s.lat, "lng", s.lng, "nearby", arr(nearby)));
        }
        JSONObject pd = new JSONObject(), tg = new JSONObject();
        pickDrops.forEach((k, v) -> put(pd, k, arr(v)));
        tags.forEach((k, v) -> put(tg, k, arr(v)));
        return ok("pick_drops", pd, "tags", tg, "stops", stops);
    }

    /** Stops on routes of a type (all types if null); with a departure stop, only the stops reachable from it. */
    private static JSONArray stopList(Store st, String type, long from) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Route rt : st.routes.values()) {
            if (type != null && !type.isEmpty() && !rt.type.equalsIgnoreCase(type)) continue;
            int start = from == 0 ? 0 : rt.index(from) + 1;
            if (from != 0 && start == 0) continue;
            for (int i = start; i < rt.stopIds.length; i++) ids.add(rt.stopIds[i]);
        }
        JSONArray a = new JSONArray();
        for (long id : ids) a.put(stopJson(st.stops.get(id)));
        return a;
    }

    /** Commuter boarding stops (optionally of the given routes), or the drops after a pickup on one route. */
    private static Object legStops(Req r, boolean pick) {
        String routeIds = r.q("route_id"), pickStop = r.q("pick_stop");
        JSONArray legs = new JSONArray();
        for (Route rt : r.st.routes.values()) {
            if (!rt.type.equals("C") || routeIds != null && !("," + routeIds + ",").contains("," + rt.id + ",")) continue;
            int at = rt.index(BackendServer.num(pickStop));
            if (!pick && pickStop != null && at < 0) continue;
            int from = pick ? 0 : pickStop != null ? at + 1 : 1, to = pick ? rt.stopIds.length - 1 : rt.stopIds.length;
            for (int i = from; i < to; i++) legs.put(put(stopJson(r.st.stops.get(rt.stopIds[i])), "route_id", rt.id));
        }
        if (legs.length() == 0) return err(204, "No stop found on the selected leg");
        return ok("route_legs", legs);
    }

    private static Object routeLegs(Req r) {
        JSONArray legs = new JSONArray();
        for (Route rt : r.st.routes.values())
            legs.put(obj("route_type", rt.type, "leg_name", rt.name, "route_id", String.valueOf(rt.id)));
        return ok("route_legs", legs);
    }

    /** Days a trip serves between two stops, for a date list or a month, or null when it can't take the party. */
    static List<LocalDate> serviceDays(Store st, Trip t, Stop a, Stop b, List<LocalDate> dates, YearMonth month, int pax) {
        if (a == null || b == null || !t.route.serves(a.id, b.id)) return null;
        boolean goneToday = t.at(a.id).isBefore(st.now().toLocalTime());
        List<LocalDate> days = month != null ? st.monthDays(month, t, goneToday ? st.today().plusDays(1) : st.today()) : dates;
        if (days.isEmpty()) return null;
        for (LocalDate d : days) {
            boolean gone = d.isBefore(st.today()) || d.equals(st.today()) && goneToday;
            if (gone || !t.runsOn(d) || t.seatsLeft(d) < pax) return null;
        }
        return days;
    }

    private static Object fareCalendar(Req r) {
        if (r.badToken()) throw new BackendServer.Reply(403, err(403, "Session expired"));
        JSONObject q = r.qJson(r.q("query"));
        Stop a = r.st.stopByName(q.optString("src")), b = r.st.stopByName(q.optString("dest"));
        JSONObject dep = calendar(r.st, a, b), ret = calendar(r.st, b, a);
        if (dep.length() == 0 && ret.length() == 0) return err(204, "No dates available");
        return ok("currency", r.st.currency, "clientCC", r.st.clientCC, "departure", dep, "return", ret);
    }

    private static JSONObject calendar(Store st, Stop a, Stop b) {
        JSONObject out = new JSONObject();
        for (LocalDate d = st.today(); d.isBefore(st.today().plusDays(31)); d = d.plusDays(1)) {
            Double low = null;
            for (Trip t : st.trips.values())
                if (serviceDays(st, t, a, b, List.of(d), null, 1) != null && (low == null || t.fare(a.id, b.id) < low)) low = t.fare(a.id, b.id);
            if (low != null) put(out, d.format(Store.US_DATE), BackendServer.fmt(low));
        }
        return out;
    }

    /**
     * Trip search. A chained search may carry two "query" parameters; the first one is answered (which one the
     * app expects is not determinable). A commuter round trip ("R") lists both directions, told apart by up_down_type.
     */
    private static Object search(Req r) {
        if (r.badToken()) return err(403, "Session expired");
        List<String> queries = r.qAll("query");
        JSONObject q = r.qJson(queries.isEmpty() ? null : queries.get(0));
        Store st = r.st;
        Stop a = st.stopByName(q.optString("src")), b = st.stopByName(q.optString("dest"));
        String type = q.optString("route_type", "L");
        int pax = Math.max(1, q.optInt("pass_count", 1));
        YearMonth month = q.optString("month").isEmpty() ? null : Store.month(q.optString("month"));
        List<LocalDate> dates = new ArrayList<>();
        if (month == null) for (String d : q.optString("date").split(",")) if (!d.trim().isEmpty()) dates.add(Store.usDate(d));
        List<JSONObject> items = new ArrayList<>();
        boolean round = type.equals("C") && q.optString("trip_type").equals("R");
        for (Stop[] pair : round ? new Stop[][]{{a, b}, {b, a}} : new Stop[][]{{a, b}}) {
            for (Trip t : st.trips.values()) {
                if (!t.route.type.equals(type)) continue;
                List<LocalDate> days = serviceDays(st, t, pair[0], pair[1], dates, month, pax);
                if (days != null) items.add(routeItem(st, t, pair[0], pair[1], days.get(0), month != null, pax));
            }
        }
        String sort = q.optString("sort_criteria");
        Comparator<JSONObject> by = sort.equals("price") ? Comparator.comparingDouble(o -> o.optDouble("pass_amount"))
                : Comparator.comparing(o -> o.optString(sort.equals("drop_time") ? "dest_stop_eta" : "src_stop_eta"));
        items.sort(by);
        LocalDate first = dates.isEmpty() ? (month == null ? st.today() : month.atDay(1)) : dates.get(0);
        JSONObject out = ok("list", arr(items), "similar_search", new JSONArray(),
                "date_search_data", dateBar(st, a, b, type, pax, first), "voucher", OfferHandlers.offers(st, type, r.user()),
                "currency", st.currency, "convRate", 1.0, "clientCC", st.clientCC,
                "taxToolTip", "Sales tax of the operator's state", "disclaimer", "Times are local to each stop.");
        if (items.isEmpty()) {
            put(out, "statusCode", 204);
            put(out, "errorMsg", "No trips found for this date");
        }
        return out;
    }

    /** The date strip: a week from three days before the first date, lowest fare per day and whether it is full. */
    private static JSONArray dateBar(Store st, Stop a, Stop b, String type, int pax, LocalDate first) {
        JSONArray bar = new JSONArray();
        LocalDate from = first.minusDays(3).isBefore(st.today()) ? st.today() : first.minusDays(3);
        for (LocalDate d = from; d.isBefore(from.plusDays(7)); d = d.plusDays(1)) {
            Double low = null;
            boolean runs = false;
            for (Trip t : st.trips.values()) {
                if (!t.route.type.equals(type) || a == null || b == null || !t.route.serves(a.id, b.id) || !t.runsOn(d)) continue;
                runs = true;
                if (serviceDays(st, t, a, b, List.of(d), null, pax) != null && (low == null || t.fare(a.id, b.id) < low)) low = t.fare(a.id, b.id);
            }
            if (runs) bar.put(obj("date", d.format(Store.US_DATE), "lowest_price", low == null ? 0 : low, "seats_full", low == null));
        }
        return bar;
    }

    /** Price per seat: per day for date passes, per month (the route's month_trips days) for month passes. */
    static double unitPrice(Trip t, long from, long to, boolean month) {
        return money(t.fare(from, to) * (month ? t.route.monthTrips : 1));
    }

    /** A trip of a search; its tax is that of its fares for pax seats (the fees are untaxed), as an order's leg is taxed. */
    static JSONObject routeItem(Store st, Trip t, Stop a, Stop b, LocalDate day, boolean month, int pax) {
        Route rt = t.route;
        Stop first = st.stops.get(rt.stopIds[0]), last = st.stops.get(rt.stopIds[rt.stopIds.length - 1]);
        double fare = unitPrice(t, a.id, b.id, month), tax = money(rt.taxRate * fare * pax);
        String tip = "Includes " + Math.round(rt.taxRate * 100) + "% tax";
        return obj("route_id", t.id, "route_name", rt.name, "pass_id", String.valueOf(t.id), "pass_amount", fare,
                "booking_fee", rt.bookingFee, "facility_fee", rt.facilityFee, "tax", tax, "returnTax", 0,
                "pick_tax_rate", rt.taxRate * 100, "drop_tax_rate", rt.taxRate * 100, "pick_tax_tool_tip", tip, "drop_tax_tool_tip", tip,
                "couponApplicable", true, "first_stop_id", String.valueOf(first.id), "first_stop_name", first.name,
                "first_stop_eta", time(t, first.id), "first_stop_zipcode", first.zip,
                "last_stop_id", String.valueOf(last.id), "last_stop_name", last.name, "last_stop_eta", time(t, last.id),
                "last_stop_zipcode", last.zip, "src_stop_id", a.id, "src_stop_name", a.name, "src_zipcode", a.zip,
                "src_stop_eta", time(t, a.id), "src_landmark", a.landmark, "src_stop_path", a.path,
                "dest_stop_id", b.id, "dest_stop_name", b.name, "dest_zipcode", b.zip, "dest_stop_eta", time(t, b.id),
                "dest_landmark", b.landmark, "dest_stop_path", b.path, "available_seat", t.seatsLeft(day),
                "partner_trip", 0, "tpId", (int) rt.id, "transport_provider", rt.operator, "running_status", "On time",
                "new_eta", "", "trip_status", "scheduled", "trip_amenities", rt.amenities, "up_down_type", rt.direction,
                "policies", obj("text", "Free cancellation up to departure, less a " + st.currency + st.cancellationFee + " fee."),
                "user_notes", "", "usd_search_amount", obj("booking_fee", rt.bookingFee, "facility_fee", rt.facilityFee,
                        "pass_amount", fare, "tax", tax, "returnTax", 0),
                "first_mile", a.d2d ? 1 : 0, "last_mile", b.d2d ? 1 : 0, "travel_date", day.toString());
    }

    static String time(Trip t, long stopId) {
        return t.at(stopId).format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    private static Object price(Req r) {
        JSONObject q = r.qJson(r.q("query"));
        Trip t = r.st.trips.get(q.optLong("route_id"));
        long a = q.optLong("src_stop_id"), b = q.optLong("dest_stop_id");
        boolean month = !q.optString("month").isEmpty();
        if (t == null || !t.route.serves(a, b)) return err(204, "No stop-specific price for this trip");
        if (!month && !q.optString("date").isEmpty() && !t.runsOn(Store.usDate(q.optString("date").split(",")[0])))
            return err(204, "This trip does not run on that date");
        return ok("pricing", obj("pass_amount", unitPrice(t, a, b, month), "pass_id", t.id, "route_id", t.id));
    }

    /** The stops of a trip in route order with the trip's times there, and the route's path (the stops' points). */
    private static Object routeStops(Req r) {
        Trip t = r.st.trips.get(BackendServer.num(r.param));
        if (t == null) return err(204, "No stops found for this route");
        JSONArray stops = new JSONArray(), path = new JSONArray();
        Route rt = t.route;
        for (int i = 0; i < rt.stopIds.length; i++) {
            Stop s = r.st.stops.get(rt.stopIds[i]);
            stops.put(obj("stop_id", s.id, "stop_name", s.name, "latitude", s.lat, "longitude", s.lng, "stop_eta", time(t, s.id), "stop_sequence", i + 1, "zipcode", s.zip, "city", s.city,
                    "landmark", s.landmark, "path", s.path, "address", s.landmark + ", " + s.city, "up_down_type", rt.direction,
                    "pick_drop_type", i == 0 ? "P" : i == rt.stopIds.length - 1 ? "D" : "B", "transfer", false));
            path.put(obj("latitude", s.lat, "longitude", s.lng));
        }
        return ok("stops", stops, "routepath", path);
    }

    static JSONObject addOnOffer(Store st, JSONObject p) {
        String from = st.today().toString(), till = st.today().plusYears(1).toString();
        return obj("id", p.optInt("id"), "name", p.optString("name"), "description", p.optString("description"),
                "iconUrl", "https://www.busline.example/icons/addon-" + p.optInt("id") + ".png", "price", p.optDouble("price"),
                "discountedPrice", p.optDouble("price"), "discount", 0, "discountPercentage", 0, "tax", p.optDouble("tax"),
                "maxPerPax", p.optInt("maxPerPax"), "requiredSeatSpace", p.optInt("requiredSeatSpace"),
                "autoSelect", p.optBoolean("autoSelect"), "deleted", false, "quantity", 0, "validFrom", from,
                "validFromEst", from, "validTill", till, "validTillEst", till, "currency", st.currency,
                "originalDiscountedPrice", p.optDouble("price"), "originalTax", p.optDouble("tax"));
    }

    /** Luggage add-ons are sold on intercity trips only. */
    private static Object addOns(Req r) {
        Trip t = r.st.trips.get(BackendServer.num(r.q("tripId")));
        JSONArray out = new JSONArray();
        if (t != null && t.route.type.equals("L")) for (JSONObject p : r.st.addOns) out.put(addOnOffer(r.st, p));
        return ok("result", out);
    }
}
