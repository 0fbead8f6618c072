/*
 * Part of the stand-in backend (stands in for the app's own web service), contract section H: door-to-door cabs
 * to a pass's pickup stop ("D") or from its drop stop ("P"). Eligibility comes from the stops' d2d flag, the
 * fare from the distance between the address and the stop (none beyond 5 miles), payment goes through chkout/trx
 * or the wallet like bus orders. The app's CancelRideDialog cancels with POST cab/cancel, booking_id and the
 * cancelToken of cab/details in the body (the query is read too).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import backend.BackendServer.Req;
import backend.Store.Cab;
import backend.Store.Checkout;
import backend.Store.Leg;
import backend.Store.Order;
import backend.Store.Stop;
import backend.Store.User;

import static backend.BackendServer.arr;
import static backend.BackendServer.err;
import static backend.BackendServer.money;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;
import static backend.BackendServer.status;

final class CabHandlers {

    static final double MAX_KM = 8.05, BASE = 4.0, PER_KM = 1.5;

    static void register(BackendServer s) {
        s.on("GET", "cab/rideDetails", CabHandlers::rideDetails);
        s.on("POST", "cab/pricing", CabHandlers::pricing);
        s.on("POST", "cab/order", CabHandlers::order);
        s.on("GET", "cab/details", CabHandlers::details);
        s.on("GET", "cab/type", r -> {
            Cab c = r.st.cabs.get(BackendServer.num(r.q("booking_id")));
            return c == null ? err(204, "Cab not found") : ok("pass_ref", c.order.ref, "first_mile", c.type.equals("D") ? "1" : "");
        });
        s.on("POST", "cab/cancel", CabHandlers::cancelRide);
    }

    /** The day a pass's leg is next travelled on (its first day if all are past). */
    static LocalDate nextDay(Store st, Order o, Leg l) {
        List<LocalDate> days = st.serviceDates(o, l);
        for (LocalDate d : days) if (!d.isBefore(st.today())) return d;
        return days.isEmpty() ? st.endDate(o) : days.get(0);
    }

    /** The bus times the app shows and prices by ("MMM dd, yyyy | hh:mm a"), and the cab's time of day. */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("MMM dd, yyyy | hh:mm a", Locale.US),
            ETA = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);

    /** A cab to the pass's pickup stop ("D") or from its drop stop ("P"), met at that stop on the next travel day. */
    private static JSONObject ride(Store st, Order o, String type) {
        boolean toStop = type.equals("D");
        Stop pick = st.stops.get(o.up.pick), drop = st.stops.get(o.up.drop), s = toStop ? pick : drop;
        LocalDate day = nextDay(st, o, o.up);
        LocalTime bus = o.up.trip.at(s.id);
        return obj("pickDropType", type, "pickStopName", pick.name, "dropStopName", drop.name,
                "pickStopSide", pick.landmark, "dropStopSide", drop.landmark,
                "travelDate", day.toString(), "time", TIME.format(day.atTime(bus)),
                "eta", ETA.format(toStop ? bus.minusMinutes(20) : bus), "masterRouteId", o.up.trip.route.id,
                "passReference", o.ref, "tripId", (int) o.up.trip.id, "stopId", (int) s.id, "noOfPassengers", o.members,
                "latitude", s.lat, "longitude", s.lng);
    }

    private static Object rideDetails(Req r) {
        Store st = r.st;
        JSONArray rides = new JSONArray();
        Order first = null;
        boolean d = false, p = false;
        for (String ref : new String[]{r.q("onwardPassRef"), r.q("returnPassRef")}) {
            Order o = ref == null ? null : st.orderByRef(ref);
            if (o == null || !o.status.equals("PAID") || st.expired(o)) continue;
            first = first == null ? o : first;
            String type = st.stops.get(o.up.pick).d2d ? "D" : st.stops.get(o.up.drop).d2d ? "P" : null;
            if (type == null) continue;
            rides.put(ride(st, o, type));
            d |= type.equals("D");
            p |= type.equals("P");
        }
        if (rides.length() == 0) return err(204, "Cab not found");
        User u = first.user;
        return ok("serviceType", d && p ? "both" : d ? "firstMile" : "lastMile", "name", u.name, "email", u.email,
                "phone", u.phone, "countryCode", u.countryCode, "rideDetails", rides);
    }

    /** A fare per passenger for each requested ride: a base price plus a price per km between address and stop. */
    private static Object pricing(Req r) {
        JSONArray in = r.body.optJSONArray("fares") == null ? new JSONArray() : r.body.optJSONArray("fares");
        JSONArray out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            JSONObject f = in.optJSONObject(i);
            Stop s = r.st.stops.get(f.optLong("stopId"));
            if (s == null || !s.d2d) return err(400, "Cab not found");
            double km = Store.distanceKm(f.optDouble("lat"), f.optDouble("lon"), s.lat, s.lng);
            if (Double.isNaN(km) || km > MAX_KM) return err(400, "Cab not found");
            long id = r.st.id();
            double price = money(BASE + PER_KM * km);
            r.st.cabFares.put(id, price);
            out.put(obj("price", price, "discountedPrice", price, "id", id));
        }
        return out.length() == 0 ? err(400, "Cab not found") : ok("fares", out);
    }

    private static Object order(Req r) {
        Store st = r.st;
        User u = r.user401();
        JSONArray rides = r.body.optJSONArray("cabOrder") == null ? new JSONArray() : r.body.optJSONArray("cabOrder");
        Checkout c = new Checkout();
        c.no = String.valueOf(100000 + st.id());
        c.user = u;
        c.kind = "cab";
        for (int i = 0; i < rides.length(); i++) {
            JSONObject j = rides.optJSONObject(i);
            Order o = st.orderByRef(j.optString("passRef"));
            Double fare = st.cabFares.get(j.optLong("fareId"));
            if (o == null || o.user != u || !o.status.equals("PAID") || st.expired(o)) return err(400, "Cab not found for this pass");
            if (fare == null) return err(400, "This fare has expired, please price the ride again");
            Cab cab = new Cab();
            cab.id = st.id();
            cab.order = o;
            cab.type = j.optString("pickDropType", "D");
            cab.stopId = j.optLong("stopId", cab.type.equals("D") ? o.up.pick : o.up.drop);
            cab.seats = Math.max(1, j.optInt("seats", 1));
            cab.luggage = j.optInt("luggage");
            cab.lat = j.optDouble("rideLat");
            cab.lng = j.optDouble("rideLong");
            cab.address = j.optString("rideLocation");
            cab.note = j.optString("instructionToDriver");
            cab.contact = r.body.optString("contactPerson", u.name);
            cab.phone = r.body.optString("contactNumber", u.phone);
            cab.price = money(fare * cab.seats);
            cab.date = nextDay(st, o, o.up);
            cab.ordered = st.today();
            cab.time = o.up.trip.at(cab.stopId).minusMinutes(cab.type.equals("D") ? 20 : 0);
            st.cabs.put(cab.id, cab);
            c.cabs.add(cab);
        }
        if (c.cabs.isEmpty()) return err(400, "Cab not found");
        c.total = money(c.cabs.stream().mapToDouble(x -> x.price).sum());
        if (r.body.optBoolean("creditUsed") && u.walletActive) c.credit = money(Math.min(u.balance, c.total));
        c.payable = money(c.total - c.credit);
        st.checkouts.put(c.no, c);
        for (Cab cab : c.cabs) {
            c.reservationIds.add(cab.id);
            st.reservations.put(cab.id, c);
        }
        if (c.payable <= 0) return CheckoutHandlers.complete(st, c, null);
        return status(201, "client_token", "", "amount", c.payable, "order_no", c.no, "reservation_ids", arr(c.reservationIds));
    }

    /** Called when the cab's checkout is paid: the cab is booked and linked to the pass. */
    static void booked(Store st, Cab cab, double paid) {
        cab.status = "BOOKED";
        cab.cancelToken = st.newToken();
        if (cab.type.equals("D")) cab.order.pickCab = cab;
        else cab.order.dropCab = cab;
        st.notify(cab.order.user, "cab", cab.order.up.trip.id, "Cab booked", "Your door-to-door ride for " + cab.order.ref + " is booked.");
    }

    /** Cancels a booked cab and refunds its price to the wallet; returns the refund. */
    static double cancel(Store st, Cab cab) {
        cab.status = "CANCELLED";
        st.ledger(cab.order.user, cab.price, "cr", cab.order.ref, "Ticket Add-On door-to-door ride ");
        return cab.price;
    }

    private static JSONObject driver(Store st, Cab cab) {
        JSONObject d = st.drivers.get((int) (cab.id % st.drivers.size()));
        return obj("name", d.optString("name"), "phone", "+1555" + String.format("%07d", cab.id % 10_000_000));
    }

    private static Object details(Req r) {
        Store st = r.st;
        Cab c = st.cabs.get(BackendServer.num(r.q("booking_id")));
        if (c == null || c.status.equals("PENDING") || c.status.equals("RELEASED")
                || r.q("pass_ref") != null && !c.order.ref.equalsIgnoreCase(r.q("pass_ref"))) return err(204, "Cab not found");
        Stop s = st.stops.get(c.stopId);
        boolean toStop = c.type.equals("D");
        String pick = toStop ? c.address : s.name, drop = toStop ? s.name : c.address;
        return ok("_id", String.valueOf(c.id), "pickStopName", pick, "dropStopName", drop, "pickUpDate", c.date + " " + c.time,
                "eta", c.time.toString(), "cancelToken", c.status.equals("BOOKED") ? c.cancelToken : "", "passReference", c.order.ref,
                "pickDropType", c.type, "status", c.status,
                "carDetails", obj("plateNumber", "CAB-" + c.id, "name", c.seats > 3 ? "Minivan" : "Sedan", "color", "Silver"),
                "driverDetails", driver(st, c), "trackUrl", "https://cabs.partner.example/client/job-map?job=" + c.id,
                "rideDetails", new JSONArray().put(obj("passReference", c.order.ref, "travelDate", c.date.toString(),
                        "pickStopName", pick, "dropStopName", drop, "pickStopSide", toStop ? "" : s.landmark,
                        "dropStopSide", toStop ? s.landmark : "", "paidAmount", c.price, "noOfPassengers", c.seats,
                        "eta", c.time.toString(), "pickDropType", c.type, "address", c.address)));
    }

    private static Object cancelRide(Req r) {
        Store st = r.st;
        String id = r.body.optString("booking_id", r.body.optString("bookingId", r.q("booking_id")));
        String token = r.body.optString("cancelToken", r.body.optString("cancel_token", r.q("cancelToken")));
        Cab c = st.cabs.get(BackendServer.num(id));
        if (c == null || !c.status.equals("BOOKED")) return err(400, "This ride can't be cancelled");
        if (token == null || !token.equals(c.cancelToken)) return err(400, "This cancel link is not valid");
        double refund = cancel(st, c);
        String today = st.today().toString();
        String event = obj("order_date_d2d", c.ordered.toString(), "order_date_bus", LocalDate.ofInstant(c.order.created, st.zone).toString(),
                "travel_date", c.date.toString(),
                "cancellation_date", today).toString();
        return ok("clever_tap_event", event, "refundAmount", refund, "balance", c.order.user.balance,
                "cancelled_at", Instant.now(st.clock).toString());
    }
}
