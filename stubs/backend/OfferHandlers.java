/*
 * Part of the stand-in backend (stands in for the app's own web service), contract section F: coupon quotes
 * (coupons and owned voucher codes), the coupon list and details, super-saver vouchers / memberships (offers,
 * owned vouchers, details, "show me later"), and referral codes, info and invitations.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import backend.BackendServer.Req;
import backend.Store.Route;
import backend.Store.Trip;
import backend.Store.User;
import backend.Store.Voucher;

import static backend.BackendServer.arr;
import static backend.BackendServer.err;
import static backend.BackendServer.fail;
import static backend.BackendServer.money;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;
import static backend.BackendServer.status;

final class OfferHandlers {

    static void register(BackendServer s) {
        s.on("POST", "commuter/validatecoupon/v3", OfferHandlers::validate);
        s.on("GET", "v1/coupons", OfferHandlers::couponList);
        s.on("GET", "v1/coupons/details", OfferHandlers::couponDetails);
        s.on("GET", "commuter/myvouchers", OfferHandlers::myVouchers);
        s.on("GET", "commuter/voucherinfo", OfferHandlers::voucherInfo);
        s.on("GET", "commuter/voucherinfo/v2", OfferHandlers::voucherInfoList);
        s.on("GET", "commuter/voucherdetail/*", OfferHandlers::voucherDetail);
        s.on("POST", "commuter/hidevoucher", OfferHandlers::hide);
        s.on("GET", "commuter/refercode", r -> {
            User u = r.user401();
            return ok("refer_code", u.referCode, "message", "Use my code " + u.referCode + " and get " + r.st.currency
                    + BackendServer.fmt(r.st.referralAmount) + " off: https://www.transit-company.example/signup/" + u.referCode);
        });
        s.on("GET", "commuter/referralinfo", r -> ok("discount_amount", r.st.referralAmount));
        s.on("POST", "commuter/referralshare", OfferHandlers::share);
    }

    /** A checked code: the discount, and what it consumes on payment (a coupon use or voucher trips). */
    static final class Quote {
        double discount;
        JSONObject coupon;
        Voucher voucher;
        /** An offered pass quoted by its code: bought with the order, it pays for these trips. */
        JSONObject product;
        int trips;
    }

    /** Coupon validity is seeded as day offsets from today, so it is judged at offset 0. */
    static boolean couponLive(JSONObject c) {
        JSONArray days = c.optJSONArray("valid_days");
        return days.optInt(0) <= 0 && 0 <= days.optInt(1);
    }

    static LocalDate validTill(Store st, JSONObject c) {
        return st.today().plusDays(c.optJSONArray("valid_days").optInt(1));
    }

    static int uses(User u, JSONObject c) {
        return u == null ? 0 : u.couponUses.getOrDefault(c.optString("code"), 0);
    }

    /** Checks a coupon or owned voucher code against an order's figures (400 with a reason when it doesn't apply). */
    static Quote quote(Store st, User u, String code, String routeType, double amount, double perTrip, int trips, long pick, long drop) {
        Quote q = new Quote();
        // An owned pass is found by its own code or, as checkout quotes the offer, by the offer's code.
        for (Voucher v : st.vouchers.values())
            if ((v.code.equalsIgnoreCase(code.trim()) || v.product.optString("code").equalsIgnoreCase(code.trim()) && voucherLive(st, v))
                    && v.user == u && v.status.equals("PAID")) q.voucher = v;
        for (JSONObject p : st.voucherProducts) if (q.voucher == null && p.optString("code").equalsIgnoreCase(code.trim())) q.product = p;
        if (q.product != null) {
            if (!q.product.optString("route_type").equals(routeType)) throw fail(400, "This pass is not valid on this route");
            q.trips = Math.min(trips, q.product.optInt("trips"));
            q.discount = money(Math.min(amount, Math.min(perTrip, q.product.optDouble("value_per_trip")) * q.trips));
            return q;
        }
        if (q.voucher != null) {
            Voucher v = q.voucher;
            if (!v.product.optString("route_type").equals(routeType)) throw fail(400, "This pass is not valid on this route");
            if (v.validTill.isBefore(st.today())) throw fail(400, "This pass has expired");
            if (trips > v.allowed - v.used) throw fail(400, "Only " + (v.allowed - v.used) + " trips are left on this pass");
            q.trips = trips;
            q.discount = money(Math.min(amount, Math.min(perTrip, v.product.optDouble("value_per_trip")) * trips));
            return q;
        }
        JSONObject c = st.coupon(code.trim());
        if (c == null) throw fail(400, "This code is not valid");
        if (!couponLive(c)) throw fail(400, "This coupon has expired");
        if (!c.optString("route_type").equals("B") && !c.optString("route_type").equals(routeType))
            throw fail(400, "This coupon is not valid on this route");
        if (amount < c.optDouble("min_purchase")) throw fail(400, "Minimum purchase is " + st.currency + BackendServer.fmt(c.optDouble("min_purchase")));
        if (uses(u, c) >= c.optInt("uses_per_user", 1)) throw fail(400, "You have already used this coupon");
        if (c.optInt("nth_order") > 0) {
            long paid = st.orders.values().stream().filter(o -> o.user == u && !o.status.equals("PENDING") && !o.status.equals("RELEASED")).count();
            if (paid + 1 != c.optInt("nth_order")) throw fail(400, "This coupon is valid on order number " + c.optInt("nth_order") + " only");
        }
        JSONArray stops = c.optJSONArray("stops");
        boolean atStop = stops == null;
        for (int i = 0; stops != null && i < stops.length(); i++) atStop |= stops.optLong(i) == pick || stops.optLong(i) == drop;
        if (!atStop) throw fail(400, "This coupon is not valid for these stops");
        double d = c.optString("type").equals("flat") ? c.optDouble("value") : amount * c.optDouble("value") / 100;
        if (c.optDouble("max_discount") > 0) d = Math.min(d, c.optDouble("max_discount"));
        q.discount = money(Math.min(d, amount));
        q.coupon = c;
        return q;
    }

    private static Object validate(Req r) {
        Store st = r.st;
        User u = r.user401();
        JSONObject b = r.body;
        String code = b.optString("coupon_code").trim();
        if (code.isEmpty()) return err(400, "Please enter a code");
        if (b.has("voucher_id")) {
            JSONObject p = st.voucherProduct(b.optLong("voucher_id"));
            if (p == null) return err(400, "Unknown pass");
            Quote q = quote(st, u, code, p.optString("route_type"), b.optDouble("voucher_amount", p.optDouble("price")), 0, 0, 0, 0);
            if (q.voucher != null || q.product != null) return err(400, "A pass can't be paid with a pass");
            return reply(q, 0, q.discount, 0, 0);
        }
        Trip t = st.trips.get(b.optLong("route_id"));
        boolean round = b.has("inbound_leg_amount") || b.optLong("return_route_id") > 0;
        double out = b.has("order_amount") ? b.optDouble("order_amount") : b.optDouble("outbound_leg_amount", 0);
        double in = b.has("order_amount") ? 0 : b.optDouble("inbound_leg_amount", 0);
        int days = Math.max(1, b.optString("travel_date").split(",").length);
        if (b.optString("pass_type").equals("month") && t != null) days = t.route.monthTrips;
        int trips = Math.max(1, b.optInt("member_count", 1)) * days * (round ? 2 : 1);
        long pick = b.optLong("pick_stop_id"), drop = b.optLong("drop_stop_id");
        double perTrip = t != null && t.route.serves(pick, drop) ? t.fare(pick, drop) : (out + in) / trips;
        Quote q = quote(st, u, code, b.optString("route_type", "L"), out + in, perTrip, trips, pick, drop);
        double outShare = out + in <= 0 ? 0 : money(q.discount * out / (out + in));
        double rate = t == null ? 0 : t.route.taxRate;
        return reply(q, in + out, outShare, money(q.discount - outShare), money(rate * Math.max(0, out + in - q.discount)));
    }

    private static JSONObject reply(Quote q, double amount, double outbound, double inbound, double tax) {
        String id = q.voucher != null ? "V" + q.voucher.id : q.product != null ? "P" + q.product.optLong("id") : q.coupon.optString("id");
        String note = q.voucher != null || q.product != null ? q.trips + " trip(s) will be used from your pass" : q.coupon.optString("title");
        return ok("coupon_id", id, "discount_amount", q.discount, "total_discount", q.discount,
                "outbound_discount_amount", outbound, "inbound_discount_amount", inbound, "tax", tax, "bf_discount", 0,
                "ff_discount", 0, "note", note, "usdCouponAmount", obj("total_discount", q.discount, "discount_amount", q.discount, "tax", tax));
    }

    private static boolean voucherLive(Store st, Voucher v) {
        return v.used < v.allowed && !v.validTill.isBefore(st.today());
    }

    /** Coupons (all published ones) and the user's vouchers; isActive=true lists what can still be used. */
    private static Object couponList(Req r) {
        Store st = r.st;
        User u = r.user403();
        boolean active = !"false".equalsIgnoreCase(r.q("isActive"));
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject c : st.coupons) {
            boolean usedUp = uses(u, c) >= c.optInt("uses_per_user", 1);
            if (active == (couponLive(c) && !usedUp))
                all.add(obj("id", c.optLong("id"), "code", c.optString("code"), "title", c.optString("title"), "uuid", c.optString("uuid"),
                        "email", c.optInt("email"), "is_completed", usedUp ? 1 : 0, "is_voucher", 0, "nthOrder", c.optInt("nth_order")));
        }
        for (Voucher v : st.vouchers.values())
            if (v.user == u && v.status.equals("PAID") && active == voucherLive(st, v))
                all.add(obj("id", v.id, "code", v.code, "title", v.product.optString("name"), "uuid", "v-" + v.id, "email", 0,
                        "is_completed", voucherLive(st, v) ? 0 : 1, "is_voucher", 1, "nthOrder", 0));
        int page = (int) Math.max(1, BackendServer.num(r.q("page"))), size = (int) Math.max(1, BackendServer.num(r.q("size")));
        List<JSONObject> slice = all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size));
        return ok("result", obj("content", arr(slice), "hasNext", page * size < all.size(), "page", page));
    }

    private static Object couponDetails(Req r) {
        Store st = r.st;
        String uuid = String.valueOf(r.q("uuid"));
        User u = r.user();
        for (Voucher v : st.vouchers.values()) {
            if (!uuid.equals("v-" + v.id)) continue;
            return ok("coupon_id", "V" + v.id, "coupon_name", v.product.optString("name"), "paid_amount", v.product.optDouble("price"),
                    "discount_value", v.product.optDouble("value_per_trip"), "discount_type", "per trip",
                    "coupon_validity", v.purchased.format(Store.US_DATE) + " - " + v.validTill.format(Store.US_DATE),
                    "is_multiuse", 1, "consumption_count", v.used, "consumption_allowed", v.allowed,
                    "travel_type", travelType(v.product.optString("route_type")));
        }
        for (JSONObject c : st.coupons) {
            if (!c.optString("uuid").equals(uuid)) continue;
            String validity = st.today().plusDays(c.optJSONArray("valid_days").optInt(0)).format(Store.US_DATE) + " - "
                    + validTill(st, c).format(Store.US_DATE);
            JSONObject out = ok("coupon_id", c.optString("id"), "coupon_name", c.optString("title"), "discount_value", c.optDouble("value"),
                    "discount_type", c.optString("type"), "min_purchase", c.optDouble("min_purchase"), "max_discount", c.optDouble("max_discount"),
                    "coupon_validity", validity, "is_multiuse", c.optInt("uses_per_user", 1) > 1 ? 1 : 0,
                    "consumption_count", uses(u, c), "consumption_allowed", c.optInt("uses_per_user", 1),
                    "travel_type", travelType(c.optString("route_type")), "blackoutDate", "", "travel_validity", validity,
                    "applicable_on", "Ticket fare", "valid_for", "All passengers");
            if (c.optInt("nth_order") > 0) {
                BackendServer.put(out, "nthLabel", "Valid on order number");
                BackendServer.put(out, "nthValue", c.optInt("nth_order"));
            }
            JSONArray stops = c.optJSONArray("stops");
            Set<String> names = new LinkedHashSet<>(), operators = new LinkedHashSet<>();
            for (int i = 0; stops != null && i < stops.length(); i++) names.add(st.stops.get(stops.optLong(i)).name);
            for (Route rt : st.routes.values())
                if (c.optString("route_type").equals("B") || c.optString("route_type").equals(rt.type)) operators.add(rt.operator);
            if (!names.isEmpty()) BackendServer.put(out, "stop_name", arr(names));
            BackendServer.put(out, "tp_name", arr(operators));
            return out;
        }
        return err(204, "This coupon no longer exists");
    }

    private static String travelType(String routeType) {
        return routeType.equals("L") ? "Intercity" : routeType.equals("C") ? "Commuter" : "Intercity and commuter";
    }

    static Voucher issueVoucher(Store st, User u, JSONObject product, String orderNo) {
        Voucher v = new Voucher();
        v.id = st.id();
        v.product = product;
        v.user = u;
        v.code = product.optString("code") + "-" + v.id;
        v.orderNo = orderNo;
        v.status = "PAID";
        v.purchased = st.today();
        v.validTill = st.today().plusDays(product.optInt("duration_days"));
        v.allowed = product.optInt("trips");
        st.vouchers.put(v.id, v);
        return v;
    }

    /**
     * An owned voucher (my_vouchers entry, also voucher_detail of a payment). Its id is the offer's voucher_id:
     * the app matches owned rows to offers by that id and asks commuter/voucherdetail/{id} with it.
     */
    static JSONObject owned(Store st, Voucher v) {
        JSONObject p = v.product;
        return obj("id", p.optLong("id"), "code", v.code, "title", p.optString("name"), "voucher_order_id", v.orderNo, "amount", p.optDouble("price"),
                "valid_till", v.validTill.toString(), "consumption_count", v.used, "allowed_consumption", v.allowed,
                "is_completed", voucherLive(st, v) ? 0 : 1, "voucher_name", p.optString("name"), "route_type", p.optString("route_type"),
                "duration_in_days", p.optInt("duration_days"), "trips_left", v.allowed - v.used,
                "actual_duration", Math.max(0, ChronoUnit.DAYS.between(st.today(), v.validTill)));
    }

    private static final String[] TEXT_KEYS = {"landing_title_not_purchased", "landing_description_not_purchased", "landing_title_purchased",
            "landing_description_purchased", "landing_title_expire_trips", "landing_description_expire_trips", "landing_title_expire_days",
            "landing_description_expire_days", "summary_title_purchased", "summary_description_purchased", "summary_title_not_purchased",
            "summary_description_not_purchased", "summary_title_added", "summary_description_added", "selected_voucher_title_notvalid",
            "selected_voucher_description_notvalid"};

    /** Percent-encoded HTML templates with the placeholders the app fills in (spaces as %20: the app decodes with Uri.decode). */
    static JSONArray description() {
        JSONArray a = new JSONArray();
        for (String k : TEXT_KEYS) {
            String text = k.contains("title") ? "<b>{trips} rides for {price}</b>"
                    : "Ride {trips} times within {duration_in_days} days at up to {trip_amount} a ride.";
            a.put(obj("key", k, "value", URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20")));
        }
        return a;
    }

    static boolean owns(Store st, User u, JSONObject product) {
        for (Voucher v : st.vouchers.values()) if (v.user == u && v.product == product && v.status.equals("PAID") && voucherLive(st, v)) return true;
        return false;
    }

    /** The voucher offers of a search (voucher[]), without those the user hid. */
    static JSONArray offers(Store st, String routeType, User u) {
        JSONArray a = new JSONArray();
        for (JSONObject p : st.voucherProducts) {
            if (!p.optString("route_type").equals(routeType) || u != null && u.hiddenVouchers.contains(p.optLong("id"))) continue;
            double face = p.optDouble("value_per_trip") * p.optInt("trips");
            a.put(obj("id", p.optLong("id"), "code", p.optString("code"), "title", p.optString("name"), "price", BackendServer.fmt(p.optDouble("price")),
                    "duration_in_days", p.optInt("duration_days"), "trip_amount", BackendServer.fmt(p.optDouble("value_per_trip")),
                    "trips", p.optInt("trips"), "tnc", p.optString("tnc"), "voucher_description", description(),
                    "is_purchased", u != null && owns(st, u, p), "show_on_android", true, "trips_left", p.optInt("trips"),
                    "discount_amount", p.optDouble("value_per_trip"), "total_discount", money(face - p.optDouble("price"))));
        }
        return a;
    }

    private static Object myVouchers(Req r) {
        User u = r.user401();
        JSONArray a = new JSONArray();
        for (Voucher v : r.st.vouchers.values()) if (v.user == u && v.status.equals("PAID")) a.put(owned(r.st, v));
        // none: 204 (Super Saver clears its stored passes) with the empty list that checkout reads to hide its voucher area
        return a.length() == 0 ? status(204, "errorMsg", "You have no passes yet", "msg", "You have no passes yet", "my_vouchers", a)
                : ok("my_vouchers", a);
    }

    private static List<JSONObject> products(Store st, String routeType) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : st.voucherProducts) if (p.optString("route_type").equalsIgnoreCase(String.valueOf(routeType))) out.add(p);
        out.sort((a, b) -> a.optInt("position") - b.optInt("position"));
        return out;
    }

    private static Object voucherInfo(Req r) {
        List<JSONObject> ps = products(r.st, r.q("routetype"));
        if (ps.isEmpty()) return err(204, "No offer for this route type");
        JSONObject p = ps.get(0);
        return ok("voucher_info", obj("voucher_id", p.optLong("id"), "voucher_code", p.optString("code"),
                "value_per_trip", p.optDouble("value_per_trip"), "tnc", p.optString("tnc"), "duration", p.optInt("duration_days"),
                "allowed_consumption", p.optInt("trips"), "voucher_price", p.optDouble("price"), "voucher_description", description()));
    }

    private static Object voucherInfoList(Req r) {
        User u = r.user();
        JSONArray a = new JSONArray();
        for (JSONObject p : products(r.st, r.q("routetype"))) {
            double face = p.optDouble("value_per_trip") * p.optInt("trips");
            a.put(obj("voucher_id", p.optLong("id"), "voucher_code", p.optString("code"), "voucher_name", p.optString("name"),
                    "value_per_trip", p.optInt("value_per_trip"), "min_purchase", 0, "voucher_price", p.optInt("price"),
                    "discount_type", p.optString("discount_type"), "allowed_consumption", p.optInt("trips"),
                    "duration", p.optInt("duration_days"), "tnc", p.optString("tnc"), "shown_on_web", 1, "shown_on_ios", 1,
                    "shown_on_android", 1, "shown_on_listing_page", 1, "shown_on_trip_summary_page", 1, "position", p.optInt("position"),
                    "isPurchased", u != null && owns(r.st, u, p), "tax", 0, "durationInMonth", Math.max(1, p.optInt("duration_days") / 30),
                    "benefitPerc", (int) Math.round(100 * (1 - p.optDouble("price") / face)), "voucher_description", description()));
        }
        return a.length() == 0 ? err(204, "No offer for this route type") : ok("voucher_info", a);
    }

    private static Object voucherDetail(Req r) {
        User u = r.user();
        Voucher v = null;
        for (Voucher x : r.st.vouchers.values())
            if (x.user == u && x.status.equals("PAID") && x.product.optLong("id") == BackendServer.num(r.param)) v = x;
        if (v == null) return err(204, "Unknown pass");
        JSONObject p = v.product;
        return ok("voucher_detail", obj("value_per_trip", p.optDouble("value_per_trip"), "tnc", p.optString("tnc"),
                "voucher_description", description(), "voucher_price", p.optDouble("price"), "allowed_consumption", v.allowed,
                "duration", p.optInt("duration_days")));
    }

    private static Object hide(Req r) {
        User u = r.user401();
        JSONObject p = r.st.voucherProduct(BackendServer.num(r.q("voucherid")));
        if (p == null) return err(400, "Unknown offer");
        u.hiddenVouchers.add(p.optLong("id"));
        return status(201, "msg", "We won't show this offer again");
    }

    private static Object share(Req r) {
        User u = r.user401();
        JSONArray emails = r.body.optJSONArray("emails") == null ? new JSONArray() : r.body.optJSONArray("emails");
        int sent = 0;
        for (int i = 0; i < emails.length(); i++) {
            String e = emails.optJSONObject(i) == null ? "" : emails.optJSONObject(i).optString("email").trim();
            if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) continue;
            r.st.invitations.add(obj("from", u.email, "to", e, "refer_code", u.referCode));
            sent++;
        }
        return sent == 0 ? err(400, "No valid e-mail address") : ok("sent", sent);
    }
}
