/*
 * Part of the stand-in backend (stands in for the app's own web service), contract section C: creating an order
 * (holding seats, pricing, coupon or voucher, wallet credit, reschedule, add-ons, voucher purchase), paying it,
 * releasing held seats and the order details used to buy add-ons later. Card payment is billing and is not
 * rebuilt: chkout/trx declines every card until a test calls BackendServer.approveCardPayments(true). Orders
 * paid in full by wallet credit, a coupon or a voucher are completed at once by the backend's own logic.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer.Req;
import backend.Store.AddOnLine;
import backend.Store.Checkout;
import backend.Store.Leg;
import backend.Store.Order;
import backend.Store.Trip;
import backend.Store.User;

import static backend.BackendServer.arr;
import static backend.BackendServer.err;
import static backend.BackendServer.fail;
import static backend.BackendServer.money;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;
import static backend.BackendServer.put;
import static backend.BackendServer.status;

final class CheckoutHandlers {

    static void register(BackendServer s) {
        s.on("POST", "chkout/order", CheckoutHandlers::order);
        s.on("POST", "chkout/trx", CheckoutHandlers::trx);
        s.on("PUT", "commuter/reservations/release", CheckoutHandlers::release);
        s.on("GET", "v1/order/details", CheckoutHandlers::orderDetails);
    }

    private static Object order(Req r) {
        Store st = r.st;
        User u = r.user401();
        JSONObject td = r.body.optJSONObject("ticket_detail"), vd = r.body.optJSONObject("voucher_detail");
        Checkout c = new Checkout();
        c.no = String.valueOf(100000 + st.id());
        c.user = u;
        JSONObject couponFrom = r.body;
        if (td != null && td.length() > 0) {
            ticketOrders(st, c, td, r.body.optJSONArray("addOnOrders"));
            couponFrom = td;
        } else if (r.body.optLong("addOnOrderId") > 0) {
            addOnPurchase(st, c, r.body.optLong("addOnOrderId"), r.body.optJSONArray("addOnOrders"));
        }
        if (vd != null && vd.optLong("voucher_id") > 0) {
            c.voucherProduct = st.voucherProduct(vd.optLong("voucher_id"));
            if (c.voucherProduct == null) throw fail(400, "This pass is no longer offered");
        }
        if (c.orders.isEmpty() && c.newAddOns.isEmpty() && c.voucherProduct == null) throw fail(400, "Nothing to order");
        c.kind = c.addOnTarget != null ? "addon" : c.orders.isEmpty() ? "voucher" : "ticket";
        c.total = money(c.orders.stream().mapToDouble(CheckoutHandlers::gross).sum() + lines(c.newAddOns)
                + (c.voucherProduct == null ? 0 : c.voucherProduct.optDouble("price")));
        applyCoupon(st, c, couponFrom);
        double due = c.total - c.discount - rescheduleCredit(c);
        if (r.body.optBoolean("credit_used") && u.walletActive) c.credit = money(Math.min(u.balance, Math.max(0, due)));
        c.payable = money(Math.max(0, due - c.credit));
        st.checkouts.put(c.no, c);
        for (int i = 0; i < Math.max(1, c.orders.size()); i++) {
            long id = st.id();
            c.reservationIds.add(id);
            st.reservations.put(id, c);
        }
        if (c.payable <= 0) return complete(st, c, null);
        return status(201, "order_no", c.no, "amount", c.payable, "client_token", "", "pgId", "AN",
                "reservation_ids", arr(c.reservationIds), "usdAmount", obj("amount", c.payable, "tax", taxOf(c)));
    }

    /** Creates the pending order(s) of a ticket: one per leg for intercity, one with both legs for commuters. */
    private static void ticketOrders(Store st, Checkout c, JSONObject td, JSONArray addOnOrders) {
        String type = td.optString("route_type", "L");
        int members = Math.max(1, td.optInt("member_count", 1));
        YearMonth month = td.optString("month").isEmpty() || td.optString("month").equals("null") ? null : Store.month(td.optString("month"));
        List<LocalDate> dates = new ArrayList<>();
        if (month == null) for (String d : td.optString("date").split(",")) if (!d.trim().isEmpty()) dates.add(Store.usDate(d));
        Leg up = leg(st, td.optLong("up_id"), td.optLong("up_pick_stop_id"), td.optLong("up_drop_stop_id"));
        Leg down = td.optLong("down_id") > 0
                ? leg(st, td.optLong("down_id"), td.optLong("down_pick_stop_id"), td.optLong("down_drop_stop_id")) : null;
        if (up == null || td.optLong("down_id") > 0 && down == null) throw fail(400, "Unknown trip or stops");
        if (month == null && dates.isEmpty()) throw fail(400, "Please choose a travel date");
        if (td.optLong("reschedule_order_id") > 0) {
            c.replaces = st.orders.get(td.optLong("reschedule_order_id"));
            if (c.replaces == null || c.replaces.user != c.user || !c.replaces.status.equals("PAID") || st.expired(c.replaces))
                throw fail(400, "This booking can't be rescheduled");
        }
        if (type.equals("L") && down != null) {
            List<LocalDate> back = new ArrayList<>();
            back.add(parseDay(td.optString("return_date"), dates.get(0)));
            c.orders.add(newOrder(st, c, type, up, null, dates, null, members, td));
            c.orders.add(newOrder(st, c, type, down, null, back, null, members, td));
        } else {
            c.orders.add(newOrder(st, c, type, up, down, dates, month, members, td));
        }
        for (int i = 0; addOnOrders != null && i < addOnOrders.length(); i++) {
            JSONObject a = addOnOrders.optJSONObject(i);
            Order target = c.orders.get(0);
            for (Order o : c.orders) if (o.up.trip.id == a.optLong("tripId")) target = o;
            AddOnLine l = line(st, a, target);
            if (l != null) target.addOns.add(l);
        }
    }

    static LocalDate parseDay(String s, LocalDate fallback) {
        try {
            return s.contains("/") ? Store.usDate(s.split(",")[0]) : LocalDate.parse(s.trim().substring(0, 10));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static Leg leg(Store st, long tripId, long pick, long drop) {
        Trip t = st.trips.get(tripId);
        return t == null || !t.route.serves(pick, drop) ? null : new Leg(t, pick, drop);
    }

    private static Order newOrder(Store st, Checkout c, String type, Leg up, Leg down, List<LocalDate> dates, YearMonth month,
                                  int members, JSONObject td) {
        Order o = new Order();
        o.id = st.id();
        o.ref = st.code("TK", 6);
        o.user = c.user;
        o.routeType = type;
        o.passType = month != null ? "month" : "date";
        o.up = up;
        o.down = down;
        o.dates.addAll(dates);
        o.month = month;
        o.members = members;
        o.created = Instant.now(st.clock);
        o.returnDate = td.optString("return_date");
        JSONArray pax = td.optJSONArray("passengers");
        for (int i = 0; i < members; i++) {
            JSONObject p = pax == null ? null : pax.optJSONObject(i);
            o.passengers.add(new String[]{p == null ? c.user.name + (i == 0 ? "" : " +" + i) : p.optString("name"),
                    p == null ? "" : p.optString("country_code"), p == null ? "" : p.optString("phone")});
        }
        o.firstPassengerId = st.id();
        for (int i = 1; i < members; i++) st.id();
        for (Leg l : o.legs()) {
            if (SearchHandlers.serviceDays(st, l.trip, st.stops.get(l.pick), st.stops.get(l.drop), dates, month, members) == null)
                throw fail(204, "Sorry, there are not enough seats left on this trip");
            int units = month != null ? 1 : dates.size();
            o.ticket += SearchHandlers.unitPrice(l.trip, l.pick, l.drop, month != null) * members * units;
            // As the app's summary counts them: the facility fee per seat and leg, the booking fee once a booking.
            double fees = (c.orders.isEmpty() && l == o.up ? l.trip.route.bookingFee : 0) + l.trip.route.facilityFee * members;
            o.fees += fees;
            // Each leg taxed as its search quotes it (the summary adds the legs' taxes): on the fares, the fees untaxed.
            o.tax += money(l.trip.route.taxRate * SearchHandlers.unitPrice(l.trip, l.pick, l.drop, month != null) * members * units);
        }
        o.ticket = money(o.ticket);
        o.fees = money(o.fees);
        o.tax = money(o.tax);
        st.orders.put(o.id, o);
        return o;
    }

    static AddOnLine line(Store st, JSONObject a, Order target) {
        JSONObject p = st.addOn(a.optLong("id"));
        if (p == null || a.optInt("qty") <= 0) return null;
        if (a.optInt("qty") > p.optInt("maxPerPax") * target.members) throw fail(400, "Too many " + p.optString("name"));
        AddOnLine l = new AddOnLine();
        l.id = st.id();
        l.orderId = target.id;
        l.product = p;
        l.qty = a.optInt("qty");
        l.amt = p.optDouble("price");
        l.tax = p.optDouble("tax");
        return l;
    }

    static double lines(List<AddOnLine> lines) {
        double sum = 0;
        for (AddOnLine l : lines) sum += (l.amt + l.tax) * l.qty;
        return money(sum);
    }

    /** What an order costs before discounts and credit. */
    static double gross(Order o) {
        return money(o.ticket + o.fees + o.tax + lines(o.addOns));
    }

    private static double taxOf(Checkout c) {
        double tax = 0;
        for (Order o : c.orders) tax += o.tax;
        for (AddOnLine l : c.newAddOns) tax += l.tax * l.qty;
        return money(tax);
    }

    private static double rescheduleCredit(Checkout c) {
        return c.replaces == null ? 0 : c.replaces.paid();
    }

    private static void addOnPurchase(Store st, Checkout c, long orderId, JSONArray items) {
        Order o = st.orders.get(orderId);
        if (o == null || o.user != c.user || !o.status.equals("PAID")) throw fail(400, "Unknown booking");
        c.addOnTarget = o;
        for (int i = 0; items != null && i < items.length(); i++) {
            AddOnLine l = line(st, items.optJSONObject(i), o);
            if (l != null) c.newAddOns.add(l);
        }
    }

    /** Re-checks a coupon or voucher code server-side (the discount the client shows is not trusted). */
    private static void applyCoupon(Store st, Checkout c, JSONObject from) {
        String code = from.optString("coupon_code"), id = from.optString("coupon_id");
        if (code.isEmpty() || code.equals("null")) {
            JSONObject byId = null;
            for (JSONObject k : st.coupons) if (!id.isEmpty() && k.optString("id").equals(id)) byId = k;
            // A pass is quoted as P<offered pass id> or V<owned pass id> (OfferHandlers.reply): its code.
            Store.Voucher owned = id.startsWith("V") ? st.vouchers.get(BackendServer.num(id.substring(1))) : null;
            if (id.startsWith("P")) byId = st.voucherProduct(BackendServer.num(id.substring(1)));
            if (owned != null) byId = obj("code", owned.code);
            if (byId == null) return;
            code = byId.optString("code");
        }
        int trips = 0;
        // A month pass counts its route's month_trips rides, as validatecoupon quotes it.
        for (Order o : c.orders) for (Leg l : o.legs()) trips += o.members * (o.month != null ? l.trip.route.monthTrips : st.serviceDates(o, l).size());
        double tickets = c.orders.stream().mapToDouble(o -> o.ticket).sum();
        Order first = c.orders.isEmpty() ? null : c.orders.get(0);
        String type = first != null ? first.routeType : c.addOnTarget != null ? c.addOnTarget.routeType
                : c.voucherProduct != null ? c.voucherProduct.optString("route_type") : "B";
        // A ticket's code is quoted on the fares and a pass at the departure's fare a ride, as the app's summary quotes them.
        OfferHandlers.Quote q = OfferHandlers.quote(st, c.user, code, type, first == null ? c.total : tickets,
                first == null ? 0 : first.up.trip.fare(first.up.pick, first.up.drop), trips,
                first == null ? 0 : first.up.pick, first == null ? 0 : first.up.drop);
        if (q.product != null && c.voucherProduct != q.product) throw fail(400, "Add the pass to use its code");
        c.discount = money(Math.min(q.discount, c.total));
        c.coupon = q.coupon;
        c.voucherUsed = q.voucher;
        c.voucherTrips = q.trips;
        // Then the tax the quote gives the summary: on the discounted fares at the first trip's rate, rounded once (the
        // last order takes what the others leave of it), the fees added untaxed.
        double left = c.discount, taxLeft = first == null ? 0 : money(first.up.trip.route.taxRate * (tickets - c.discount));
        for (Order o : c.orders) {
            o.discount = money(Math.min(left, o.ticket));
            o.couponCode = code;
            left -= o.discount;
            double tax = o == c.orders.get(c.orders.size() - 1) ? taxLeft : money(o.up.trip.route.taxRate * (o.ticket - o.discount));
            taxLeft = money(taxLeft - tax);
            c.total = money(c.total - o.tax + tax);
            o.tax = tax;
        }
    }

    /** Marks a checkout paid: wallet debit, passes issued, coupon/voucher consumed, add-ons and cabs attached. */
    static JSONObject complete(Store st, Checkout c, JSONObject card) {
        User u = c.user;
        c.status = "PAID";
        c.trxId = st.code("TX", 10);
        String last4 = card == null ? "" : card.optString("number").replaceAll("\\D", "");
        last4 = last4.length() >= 4 ? last4.substring(last4.length() - 4) : "";
        double net = 0;
        for (Order o : c.orders) net += gross(o) - o.discount;
        double carried = rescheduleCredit(c), card$ = c.payable, credit = c.credit;
        for (Order o : c.orders) {
            double share = net <= 0 ? 1.0 / c.orders.size() : (gross(o) - o.discount) / net;
            o.status = "PAID";
            o.card = money(card$ * share);
            o.credit = money(credit * share);
            o.last4 = last4;
            st.notify(u, "booking", o.up.trip.id, "Booking confirmed", "Your pass " + o.ref + " is booked.");
        }
        if (c.replaces != null) {
            Order old = c.replaces, now = c.orders.get(0);
            old.status = "RESCHEDULED";
            now.card = money(now.card + old.card);
            now.credit = money(now.credit + old.credit);
            now.last4 = old.last4.isEmpty() ? last4 : old.last4;
            if (now.addOns.isEmpty()) now.addOns.addAll(old.addOns);   // the app sends the carried add-ons in the new order
            double surplus = money(carried - (c.total - c.discount));
            if (surplus > 0) st.ledger(u, surplus, "cr", old.ref, "Ticket Reschedule");
        }
        if (c.credit > 0) st.ledger(u, -c.credit, "dr", c.kind.equals("voucher") ? c.voucherProduct.optString("name") : ledgerRef(c),
                c.kind.equals("voucher") ? "voucher" : c.kind.equals("ticket") ? "Ticket " : "Ticket Add-On ");
        if (c.coupon != null) u.couponUses.merge(c.coupon.optString("code"), 1, Integer::sum);
        if (c.voucherUsed != null) c.voucherUsed.used += c.voucherTrips;
        if (c.voucherProduct != null) c.bought = OfferHandlers.issueVoucher(st, u, c.voucherProduct, c.no);
        if (c.bought != null && c.voucherUsed == null) c.bought.used += c.voucherTrips;
        List<AddOnLine> before = new ArrayList<>();
        if (c.addOnTarget != null) {
            before.addAll(c.addOnTarget.addOns);
            c.addOnTarget.addOns.addAll(c.newAddOns);
            c.addOnTarget.card = money(c.addOnTarget.card + card$);
            c.addOnTarget.credit = money(c.addOnTarget.credit + credit);
        }
        for (Store.Cab cab : c.cabs) CabHandlers.booked(st, cab, card$ > 0 ? card$ / c.cabs.size() : 0);
        JSONArray passes = new JSONArray();
        for (Order o : c.orders) passes.put(passDetail(st, o));
        if (c.addOnTarget != null) passes.put(passDetail(st, c.addOnTarget));
        for (Store.Cab cab : c.cabs) if (!contains(passes, cab.order)) passes.put(passDetail(st, cab.order));
        boolean oneWay = c.orders.size() == 1 && c.orders.get(0).down == null;
        JSONObject out = ok("transaction_detail", obj("transaction_id", c.trxId, "order_no", Long.parseLong(c.no),
                        "card_type", cardType(last4.isEmpty() ? "" : card.optString("number")), "amount", c.payable),
                "balance", u.balance, "commuter_email", u.email, "currency", st.currency,
                "ticket_clever_tap_data", obj("trip_type", oneWay ? "one way" : "round trip"),
                "cabAvailable", c.orders.stream().anyMatch(o -> st.stops.get(o.up.pick).d2d || st.stops.get(o.up.drop).d2d),
                // 1 also for a guest whose e-mail has an account: the app then offers that account's log-in.
                "profile_visibility", st.userByEmail(u.email).medium == AuthHandlers.GUEST ? 0 : 1);
        // A voucher-only order has no pass_details key (the app tells that confirmation by its absence).
        if (passes.length() > 0) put(out, "pass_details", passes);
        if (c.bought != null) put(out, "voucher_detail", OfferHandlers.owned(st, c.bought));
        if (c.addOnTarget != null) {
            put(out, "oldAddOnsDetail", lineArray(st, before));
            put(out, "newPurchasedAddOnsDetail", lineArray(st, c.newAddOns));
        }
        return out;
    }

    private static String ledgerRef(Checkout c) {
        return !c.orders.isEmpty() ? c.orders.get(0).ref : c.addOnTarget != null ? c.addOnTarget.ref : c.cabs.get(0).order.ref;
    }

    private static boolean contains(JSONArray passes, Order o) {
        for (int i = 0; i < passes.length(); i++) if (passes.optJSONObject(i).optLong("order_id") == o.id) return true;
        return false;
    }

    static JSONObject passDetail(Store st, Order o) {
        JSONObject p = PassHandlers.pass(st, o);
        put(p, "upTripId", (int) o.up.trip.id);
        put(p, "cabEligibility", obj("pickStopCab", st.stops.get(o.up.pick).d2d ? "AVAILABLE" : "NOT_AVAILABLE",
                "dropStopCab", st.stops.get(o.up.drop).d2d ? "AVAILABLE" : "NOT_AVAILABLE"));
        return p;
    }

    private static String cardType(String number) {
        return number.startsWith("4") ? "Visa" : number.startsWith("5") ? "MasterCard" : number.startsWith("3") ? "Amex" : "Card";
    }

    /** Add-on line in the checkout shape (the pass list uses PassHandlers' shorter shape). */
    static JSONArray lineArray(Store st, List<AddOnLine> lines) {
        JSONArray a = new JSONArray();
        for (AddOnLine l : lines)
            a.put(obj("id", l.id, "addOnId", l.product.optInt("id"), "reqdSpace", l.product.optInt("requiredSeatSpace"),
                    "orderId", l.orderId, "qty", l.qty, "name", l.product.optString("name"),
                    "iconUrl", "https://www.busline.example/icons/addon-" + l.product.optInt("id") + ".png", "currency", st.currency,
                    "addOnDesc", l.product.optString("description"), "amt", l.amt, "addOnAmt", l.amt,
                    "totalAmtInUsd", money((l.amt + l.tax) * l.qty), "totalAmt", money((l.amt + l.tax) * l.qty), "tax", l.tax));
        return a;
    }

    private static Object trx(Req r) {
        Store st = r.st;
        Checkout c = st.checkouts.get(r.body.optString("order_no"));
        if (c == null) return err(400, "Unknown order");
        User u = r.user();
        if (u != null && u != c.user) return err(400, "This order belongs to another account");
        if (!c.status.equals("PENDING")) return err(400, "This order is already " + c.status.toLowerCase());
        if (Math.abs(r.body.optDouble("amount", c.payable) - c.payable) > 0.009)
            return failed(st, c, "The amount does not match the order", "amount_mismatch");
        if (!st.approveCards) return failed(st, c, "Your card was declined", "declined");
        return complete(st, c, r.body.optJSONObject("card_info") == null ? new JSONObject() : r.body.optJSONObject("card_info"));
    }

    private static JSONObject failed(Store st, Checkout c, String reason, String type) {
        Order o = c.orders.isEmpty() ? c.addOnTarget : c.orders.get(0);
        Order back = c.orders.size() > 1 ? c.orders.get(1) : null;
        JSONObject d = obj("amount", c.payable, "coupon_discount", c.discount, "payment_method", "card",
                "pax_count", o == null ? 0 : o.members, "route_name", o == null ? "" : o.up.trip.route.name,
                "pick_stop_name", o == null ? "" : st.stops.get(o.up.pick).name,
                "drop_stop_name", o == null ? "" : st.stops.get(o.up.drop).name,
                "trip_type", back == null ? "one way" : "round trip", "trx_failure_reason", reason, "fail_type", type,
                "is_coupon_applied", c.coupon != null || c.voucherUsed != null,
                "coupon_code", c.coupon == null ? "" : c.coupon.optString("code"),
                "return_pick_stop_name", back == null ? "" : st.stops.get(back.up.pick).name,
                "return_drop_stop_name", back == null ? "" : st.stops.get(back.up.drop).name);
        return status(400, "errorMsg", reason, "payment_failed_details", d);
    }

    private static Object release(Req r) {
        int released = 0;
        for (String id : String.valueOf(r.q("reservation_ids")).split(",")) {
            Checkout c = r.st.reservations.get(BackendServer.num(id));
            if (c == null || !c.status.equals("PENDING") || r.user() != null && r.user() != c.user) continue;
            c.status = "RELEASED";
            for (Order o : c.orders) o.status = "RELEASED";
            for (Store.Cab cab : c.cabs) cab.status = "RELEASED";
            released++;
        }
        return ok("released", released);
    }

    private static Object orderDetails(Req r) {
        Store st = r.st;
        Order o = st.orderByRef(r.q("passRef"));
        if (o == null || !o.user.email.equalsIgnoreCase(String.valueOf(r.q("email")).trim()))
            return err(400, "No booking found for this reference and e-mail");
        if (!o.status.equals("PAID") || st.expired(o) || !o.routeType.equals("L"))
            return err(400, "Add-ons can't be bought for this booking");
        JSONArray pax = new JSONArray();
        for (String[] p : o.passengers) pax.put(obj("name", p[0]));
        return ok("result", obj("id", o.id, "tripId", o.up.trip.id, "email", o.user.email, "currency", st.currency,
                "travelDate", st.serviceDates(o, o.up).isEmpty() ? st.endDate(o).toString() : st.serviceDates(o, o.up).get(0).toString(),
                "pickStopName", st.stops.get(o.up.pick).name, "dropStopName", st.stops.get(o.up.drop).name,
                "pickStopLandmark", st.stops.get(o.up.pick).landmark, "dropStopLandmark", st.stops.get(o.up.drop).landmark,
                "pickTime", SearchHandlers.time(o.up.trip, o.up.pick), "dropTime", SearchHandlers.time(o.up.trip, o.up.drop),
                "passengerDetail", pax, "orderAddOnDetails", lineArray(st, o.addOns),
                "walletResponse", obj("balance", o.user.balance, "is_active", o.user.walletActive ? 1 : 0)));
    }
}
