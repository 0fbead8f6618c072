/*
 * Part of the stand-in backend (stands in for the app's own web service): the in-memory state. It is seeded
 * from seed.json beside this file (stops, routes, trips whose running days are offsets from "today",
 * fares, seats, coupons, voucher products, add-ons, amenities, places, drivers, a seed user with a route
 * request) and holds users, sessions, orders, wallets, vouchers, route requests, cabs and notifications.
 * The server calls handlers one at a time under this object's lock.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static backend.BackendServer.obj;

public final class Store {

    static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public boolean approveCards;
    public boolean requireVerification;
    public Clock clock = Clock.systemUTC();
    /** The server's own address (http://localhost:port), for the links it serves itself. */
    String baseUrl;

    final ZoneId zone;
    final String currency, clientCC;
    final double referralAmount, cancellationFee;
    final Random random = new SecureRandom();
    private long nextId = 5000;

    // catalogue
    final Map<Long, Stop> stops = new LinkedHashMap<>();
    final Map<Long, Route> routes = new LinkedHashMap<>();
    final Map<Long, Trip> trips = new LinkedHashMap<>();
    final List<JSONObject> coupons = new ArrayList<>(), voucherProducts = new ArrayList<>(), addOns = new ArrayList<>(),
            places = new ArrayList<>(), amenities = new ArrayList<>(), drivers = new ArrayList<>(), feedback = new ArrayList<>();

    // state
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> sessions = new HashMap<>(), verifyTokens = new HashMap<>(), resetTokens = new HashMap<>();
    final Map<Long, Order> orders = new LinkedHashMap<>();
    final Map<String, Checkout> checkouts = new HashMap<>();
    final Map<Long, Checkout> reservations = new HashMap<>();
    final Map<Long, Voucher> vouchers = new LinkedHashMap<>();
    final Map<Long, RouteRequest> requests = new LinkedHashMap<>();
    final Map<Long, Cab> cabs = new LinkedHashMap<>();
    final Map<Long, Double> cabFares = new HashMap<>();
    final List<JSONObject> notifications = new ArrayList<>(), reviews = new ArrayList<>(), invitations = new ArrayList<>();
    final Map<Long, JSONObject> devices = new HashMap<>();

    static final class Stop {
        long id;
        String name, landmark, path, zip, city;
        double lat, lng;
        boolean d2d;
        JSONArray tags;
    }

    static final class Route {
        long id;
        String name, type, direction, operator, amenities;
        double bookingFee, facilityFee, taxRate;
        int monthTrips;
        long[] stopIds;
        int[] offsets;
        double[] fares;

        int index(long stopId) {
            for (int i = 0; i < stopIds.length; i++) if (stopIds[i] == stopId) return i;
            return -1;
        }

        boolean serves(long from, long to) {
            int a = index(from), b = index(to);
            return a >= 0 && b > a;
        }
    }

    final class Trip {
        long id, driver;
        Route route;
        LocalTime depart;
        int seats, dayFrom, dayTo;
        double fareFactor;

        boolean runsOn(LocalDate d) {
            long off = ChronoUnit.DAYS.between(today(), d);
            return off >= dayFrom && off <= dayTo;
        }

        LocalTime at(long stopId) {
            return depart.plusMinutes(route.offsets[route.index(stopId)]);
        }

        /** Fare per seat and per day between two stops (cumulative fares of the route times the trip's factor). */
        double fare(long from, long to) {
            return BackendServer.money((route.fares[route.index(to)] - route.fares[route.index(from)]) * fareFactor);
        }

        int seatsLeft(LocalDate d) {
            int used = 0;
            for (Order o : orders.values()) {
                if (!o.holdsSeats()) continue;
                for (Leg l : o.legs()) if (l.trip == this && serviceDates(o, l).contains(d)) used += o.members;
            }
            return seats - used;
        }
    }

    static final class User {
        long id;
        String email, name = "", phone = "", countryCode = "1", passHash, homeZip = "", officeZip = "";
        String referCode, referredBy, socialId, otp;
        int medium, eta = 5, sendGuestEmail = 1;
        boolean verified = true, walletActive;
        double balance;
        Instant otpTime;
        final List<JSONObject> ledger = new ArrayList<>();
        final Set<Long> hiddenVouchers = new HashSet<>();
        final Map<String, Integer> couponUses = new HashMap<>();
    }

    static final class Leg {
        Trip trip;
        long pick, drop;

        Leg(Trip trip, long pick, long drop) {
            this.trip = trip;
            this.pick = pick;
            this.drop = drop;
        }
    }

    static final class AddOnLine {
        long id, orderId;
        JSONObject product;
        int qty;
        double amt, tax;
    }

    static final class Order {
        long id;
        String ref, routeType, passType, returnDate = "", status = "PENDING", couponCode, last4 = "";
        User user;
        Leg up, down;
        final List<LocalDate> dates = new ArrayList<>();
        YearMonth month;
        int members;
        final List<String[]> passengers = new ArrayList<>();
        long firstPassengerId;
        double ticket, fees, tax, discount, credit, card;
        Instant created;
        final List<AddOnLine> addOns = new ArrayList<>();
        final List<JSONObject> cancelledDates = new ArrayList<>();
        Cab pickCab, dropCab;

        boolean holdsSeats() {
            return status.equals("PENDING") || status.equals("PAID");
        }

        List<Leg> legs() {
            List<Leg> l = new ArrayList<>();
            l.add(up);
            if (down != null) l.add(down);
            return l;
        }

        double paid() {
            return BackendServer.money(credit + card);
        }
    }

    static final class Checkout {
        String no, status = "PENDING", kind, trxId;
        User user;
        final List<Order> orders = new ArrayList<>();
        final List<Long> reservationIds = new ArrayList<>();
        final List<AddOnLine> newAddOns = new ArrayList<>();
        final List<Cab> cabs = new ArrayList<>();
        double total, discount, credit, payable;
        JSONObject coupon, voucherProduct;
        Voucher voucherUsed, bought;
        int voucherTrips;
        Order addOnTarget, replaces;
    }

    static final class Voucher {
        long id;
        JSONObject product;
        User user;
        String code, orderNo, status = "PENDING";
        LocalDate purchased, validTill;
        int used, allowed;
    }

    static final class RouteRequest {
        long id;
        User creator;
        JSONObject fields;
        String created;
        final Map<Long, JSONObject> joinees = new LinkedHashMap<>();
    }

    static final class Cab {
        long id;
        Order order;
        String type, address, contact, phone, note, cancelToken, status = "PENDING";
        long stopId;
        int seats, luggage;
        double lat, lng, price;
        LocalDate date, ordered;
        LocalTime time;
    }

    private Store(JSONObject seed) {
        zone = ZoneId.of(seed.optString("timezone", "America/New_York"));
        currency = seed.optString("currency", "$");
        clientCC = seed.optString("clientCC", "US");
        referralAmount = seed.optDouble("referral_amount", 5);
        cancellationFee = seed.optDouble("cancellation_fee", 0);
        JSONArray a = seed.optJSONArray("stops");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.optJSONObject(i);
            Stop s = new Stop();
            s.id = j.optLong("id");
            s.name = j.optString("name");
            s.lat = j.optDouble("lat");
            s.lng = j.optDouble("lng");
            s.landmark = j.optString("landmark");
            s.path = j.optString("path");
            s.zip = j.optString("zip");
            s.city = j.optString("city");
            s.d2d = j.optBoolean("d2d");
            s.tags = j.optJSONArray("tags") == null ? new JSONArray() : j.optJSONArray("tags");
            stops.put(s.id, s);
        }
        a = seed.optJSONArray("routes");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.optJSONObject(i);
            Route r = new Route();
            r.id = j.optLong("id");
            r.name = j.optString("name");
            r.type = j.optString("type");
            r.direction = j.optString("direction", "up");
            r.operator = j.optString("operator");
            r.amenities = j.optString("amenities");
            r.bookingFee = j.optDouble("booking_fee", 0);
            r.facilityFee = j.optDouble("facility_fee", 0);
            r.taxRate = j.optDouble("tax_rate", 0);
            r.monthTrips = j.optInt("month_trips", 20);
            JSONArray st = j.optJSONArray("stops");
            r.stopIds = new long[st.length()];
            r.offsets = new int[st.length()];
            r.fares = new double[st.length()];
            for (int k = 0; k < st.length(); k++) {
                JSONArray e = st.optJSONArray(k);
                r.stopIds[k] = e.optLong(0);
                r.offsets[k] = e.optInt(1);
                r.fares[k] = e.optDouble(2);
            }
            routes.put(r.id, r);
        }
        a = seed.optJSONArray("trips");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.optJSONObject(i);
            Trip t = new Trip();
            t.id = j.optLong("id");
            t.route = routes.get(j.optLong("route"));
            t.depart = LocalTime.parse(j.optString("depart"));
            t.seats = j.optInt("seats");
            t.dayFrom = j.optJSONArray("days").optInt(0);
            t.dayTo = j.optJSONArray("days").optInt(1);
            t.fareFactor = j.optDouble("fare_factor", 1);
            t.driver = j.optLong("driver");
            trips.put(t.id, t);
        }
        list(seed, "coupons", coupons);
        list(seed, "voucher_products", voucherProducts);
        list(seed, "addons", addOns);
        list(seed, "places", places);
        list(seed, "amenities", amenities);
        list(seed, "drivers", drivers);
        list(seed, "feedback_options", feedback);
        a = seed.optJSONArray("users");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject j = a.optJSONObject(i);
            User u = newUser(j.optString("email"), j.optString("name"), 1);
            u.passHash = sha256(j.optString("password"));
            u.phone = j.optString("phone");
        }
        a = seed.optJSONArray("route_requests");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject j = a.optJSONObject(i);
            RouteRequest rr = new RouteRequest();
            rr.id = id();
            rr.creator = userByEmail(j.optString("user"));
            j.remove("user");
            rr.fields = j;
            rr.created = now().format(STAMP);
            requests.put(rr.id, rr);
        }
    }

    private static void list(JSONObject seed, String key, List<JSONObject> into) {
        JSONArray a = seed.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) into.add(a.optJSONObject(i));
    }

    /** A store filled from the seed.json resource that ships beside this class. */
    public static Store seeded() {
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("backend/seed.json is not on the classpath");
            return new Store(new JSONObject(BackendServer.read(in)));
        } catch (Exception e) {
            throw new IllegalStateException("seed.json could not be loaded", e);
        }
    }

    // ---- time ----

    LocalDate today() {
        return LocalDate.now(clock.withZone(zone));
    }

    LocalDateTime now() {
        return LocalDateTime.now(clock.withZone(zone));
    }

    long epoch(LocalDate d, LocalTime t) {
        return d.atTime(t).atZone(zone).toEpochSecond();
    }

    // ---- ids, tokens, users ----

    long id() {
        return ++nextId;
    }

    String newToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(Character.forDigit(random.nextInt(16), 16));
        return sb.toString();
    }

    String code(String prefix, int len) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder(prefix);
        for (int i = 0; i < len; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    static String sha256(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.trim().getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    User newUser(String email, String name, int medium) {
        User u = new User();
        u.id = id();
        u.email = email;
        u.name = name == null || name.isEmpty() ? email.split("@")[0] : name;
        u.medium = medium;
        u.referCode = "REF" + u.id;
        users.put(u.id, u);
        return u;
    }

    User userByEmail(String email) {
        if (email == null) return null;
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    User userByLogin(String login, String countryCode) {
        User u = userByEmail(login);
        if (u != null || login == null || !login.matches("[+\\d\\s()-]+")) return u;
        String digits = login.replaceAll("\\D", "");
        for (User v : users.values()) {
            if (!digits.isEmpty() && v.phone.replaceAll("\\D", "").equals(digits)
                    && (countryCode == null || countryCode.isEmpty() || countryCode.replace("+", "").equals(v.countryCode))) return v;
        }
        return null;
    }

    String startSession(User u) {
        String token = newToken();
        sessions.put(token, u.id);
        return token;
    }

    String tokenFor(Map<String, Long> tokens, String email) {
        User u = userByEmail(email);
        String last = null;
        for (Map.Entry<String, Long> e : tokens.entrySet()) if (u != null && e.getValue() == u.id) last = e.getKey();
        return last;
    }

    // ---- wallet and notifications ----

    /** Moves money in or out of the wallet (negative = debit) and writes a statement line. */
    void ledger(User u, double amount, String type, String reason, String source) {
        u.balance = BackendServer.money(u.balance + amount);
        u.ledger.add(0, obj("type", type, "remaining_bal", u.balance, "trx_date", now().format(STAMP),
                "amount", BackendServer.money(Math.abs(amount)), "reason", reason, "source", source));
    }

    void notify(User u, String type, long routeId, String title, String msg) {
        notifications.add(obj("notify_id", id(), "commuter_id", u.id, "notify_type", type, "route_id", routeId,
                "notify_time", String.valueOf(Instant.now(clock).toEpochMilli()), "is_deleted", 0,
                "eta_in_min", JSONObject.NULL, "notify_title", title, "notify_msg", msg));
    }

    // ---- catalogue look-ups ----

    Stop stopByName(String name) {
        for (Stop s : stops.values()) if (s.name.equalsIgnoreCase(name == null ? "" : name.trim())) return s;
        return null;
    }

    JSONObject coupon(String code) {
        for (JSONObject c : coupons) if (c.optString("code").equalsIgnoreCase(code)) return c;
        return null;
    }

    JSONObject voucherProduct(long id) {
        for (JSONObject v : voucherProducts) if (v.optLong("id") == id) return v;
        return null;
    }

    JSONObject addOn(long id) {
        for (JSONObject a : addOns) if (a.optLong("id") == id) return a;
        return null;
    }

    Order orderByRef(String ref) {
        for (Order o : orders.values()) if (o.ref.equalsIgnoreCase(ref == null ? "" : ref.trim())) return o;
        return null;
    }

    // ---- dates ----

    static LocalDate usDate(String s) {
        return LocalDate.parse(s.trim(), US_DATE);
    }

    /** "March,2025" (the month pass's month). */
    static YearMonth month(String s) {
        String[] p = s.split(",");
        for (Month m : Month.values())
            if (m.getDisplayName(TextStyle.FULL, Locale.US).regionMatches(true, 0, p[0].trim(), 0, 3))
                return YearMonth.of(Integer.parseInt(p[1].trim()), m);
        throw new IllegalArgumentException("month " + s);
    }

    /** Days a month pass is used on a trip: the days it runs in that month, from the given day on. */
    List<LocalDate> monthDays(YearMonth m, Trip t, LocalDate from) {
        List<LocalDate> out = new ArrayList<>();
        for (LocalDate d = m.atDay(1); !d.isAfter(m.atEndOfMonth()); d = d.plusDays(1))
            if (!d.isBefore(from) && t.runsOn(d)) out.add(d);
        return out;
    }

    /** Days an order's leg is travelled on, without the days cancelled one by one. */
    List<LocalDate> serviceDates(Order o, Leg l) {
        List<LocalDate> days = new ArrayList<>(o.month != null
                ? monthDays(o.month, l.trip, LocalDate.ofInstant(o.created, zone)) : o.dates);
        for (JSONObject c : o.cancelledDates)
            if (c.optLong("route_id") == l.trip.id) days.remove(LocalDate.parse(c.optString("date")));
        return days;
    }

    /** Last day an order is valid: its last travel date, or the month's last day. */
    LocalDate endDate(Order o) {
        if (o.month != null) return o.month.atEndOfMonth();
        LocalDate last = o.dates.get(0);
        for (LocalDate d : o.dates) if (d.isAfter(last)) last = d;
        return last;
    }

    /** Over once its last day's last leg has departed. */
    boolean expired(Order o) {
        LocalDate end = endDate(o);
        boolean left = true;
        for (Leg l : o.legs()) left &= l.trip.at(l.pick).isBefore(now().toLocalTime());
        return end.isBefore(today()) || end.equals(today()) && left;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }
}
