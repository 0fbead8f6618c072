/*
 * Part of the stand-in backend (stands in for the app's own web service), contract section D: the pass object,
 * the full pass sync and the paged pass tabs, the refund preview, cancelling a whole pass (refund to wallet or
 * card), cancelling single days of a pass, and the details of a booking to reschedule.
 */
package backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import backend.BackendServer.Req;
import backend.Store.AddOnLine;
import backend.Store.Leg;
import backend.Store.Order;
import backend.Store.Stop;
import backend.Store.User;

import static backend.BackendServer.err;
import static backend.BackendServer.money;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;
import static backend.BackendServer.put;
import static backend.BackendServer.status;

final class PassHandlers {

    static void register(BackendServer s) {
        s.on("GET", "commuter/pass/list", PassHandlers::passList);
        s.on("GET", "v2/pass", PassHandlers::passPage);
        s.on("GET", "commuter/refund/medium", PassHandlers::refundPreview);
        s.on("POST", "chkout/cancel/v1", PassHandlers::cancel);
        s.on("POST", "commuter/cancellation", PassHandlers::cancelDays);
        s.on("GET", "commuter/reschedule/details", PassHandlers::rescheduleDetails);
        s.on("GET", "qr/*", PassHandlers::qrCode);
    }

    /** The picture at a pass's qrUrl: a PNG of a QR code that encodes the pass reference. */
    static Object qrCode(Req r) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(r.param.replaceAll("\\.png$", ""), BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int x = 0; x < code.getWidth(); x++)
            for (int y = 0; y < code.getHeight(); y++) image.setRGB(x, y, code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new BackendServer.Bytes("image/png", png.toByteArray());
    }

    static boolean cancelled(Order o) {
        return o.status.equals("CANCELLED") || o.status.equals("RESCHEDULED");
    }

    /** Every cancelled day of a pass: route_id and cancel_date (yyyy-MM-dd). */
    private static JSONArray cancelledDays(Order o) {
        JSONArray out = new JSONArray();
        for (JSONObject c : o.cancelledDates) out.put(obj("route_id", c.optInt("route_id"), "cancel_date", c.optString("date")));
        return out;
    }

    /** The pass object (P) of the contract. */
    static JSONObject pass(Store st, Order o) {
        boolean l = o.routeType.equals("L"), live = o.status.equals("PAID") && !st.expired(o);
        JSONArray pax = new JSONArray(), addOns = new JSONArray();
        for (int i = 0; i < o.passengers.size(); i++) pax.put(obj("id", o.firstPassengerId + i, "passenger_name", o.passengers.get(i)[0]));
        for (AddOnLine a : o.addOns)
            addOns.put(obj("id", a.product.optInt("id"), "name", a.product.optString("name"),
                    "iconUrl", "https://www.busline.example/icons/addon-" + a.product.optInt("id") + ".png", "amt", a.amt,
                    "quantity", a.qty, "qty", a.qty, "totalAmt", CheckoutHandlers.lines(List.of(a)),
                    "autoSelect", a.product.optBoolean("autoSelect") ? 1 : 0, "tax", a.tax));
        JSONArray policies = new JSONArray();
        policies.put(obj("type", "luggage", "heading", "Luggage", "text", "One bag up to 20 kg in the hold.", "imageUrl", ""));
        policies.put(obj("type", "special_needs", "heading", "Special needs", "text", "Need a wheelchair space or help on board?"
                + " Tell us before you travel, simply tap this text to mail pr@busline.example.", "imageUrl", ""));
        policies.put(obj("type", "reschedule", "heading", "Reschedule", "text", "<p>Change your trip before departure.</p>", "imageUrl", ""));
        boolean cab = live && (st.stops.get(o.up.pick).d2d || st.stops.get(o.up.drop).d2d);
        JSONObject p = obj("order_id", o.id, "pass_reference", o.ref,
                "order_time", LocalDateTime.ofInstant(o.created, st.zone).format(Store.STAMP), "end_date", st.endDate(o).toString(),
                "return_date", o.returnDate, "type", o.passType, "description", description(o), "route_type", o.routeType,
                "route_name", o.up.trip.route.name, "adult", o.members, "passengerList", pax,
                "amount_in_usd", CheckoutHandlers.gross(o), "discount_amount", o.discount, "credits", o.credit,
                "currency", st.currency, "is_cancelled", cancelled(o) ? 1 : 0, "is_expired", st.expired(o) ? "1" : "0",
                "track_url", "https://www.busline.example/track/" + o.ref, "qrUrl", st.baseUrl + "/qr/" + o.ref + ".png",
                "transport_provider", o.up.trip.route.operator, "partner", false, "policies", policies, "addOns", addOns,
                "addOnsApplicableOnTrip", l && live, "cab_available", booked(o.pickCab) || booked(o.dropCab) ? "2" : cab ? "1" : "0",
                "pick_booking_id", o.pickCab == null ? "" : String.valueOf(o.pickCab.id),
                "drop_booking_id", o.dropCab == null ? "" : String.valueOf(o.dropCab.id),
                "pick_cab_cancelled", o.pickCab != null && o.pickCab.status.equals("CANCELLED"),
                "drop_cab_cancelled", o.dropCab != null && o.dropCab.status.equals("CANCELLED"),
                "reschUrl", l ? "https://www.busline.example/reschedule/" + o.ref : "", "coupon_code", o.couponCode,
                "cancelledDates", cancelledDays(o), "time_zone", st.zone.getId(), "bus_transfer_details", new JSONArray());
        leg(st, p, "up", o, o.up);
        if (o.down != null) leg(st, p, "down", o, o.down);
        return p;
    }

    /** A booked door-to-door cab makes the pass card open its details (cab_available 2) instead of booking. */
    private static boolean booked(Store.Cab c) {
        return c != null && c.status.equals("BOOKED");
    }

    private static String description(Order o) {
        String seats = o.members + (o.members == 1 ? " seat" : " seats");
        return o.month != null ? "Month pass, " + o.month + ", " + seats : o.dates.size() + " day(s), " + seats;
    }

    /** The up_* or down_* fields of a leg, timed on its next travel day (or its last one). */
    private static void leg(Store st, JSONObject p, String side, Order o, Leg l) {
        List<LocalDate> days = st.serviceDates(o, l);
        LocalDate day = days.isEmpty() ? st.endDate(o) : days.get(days.size() - 1);
        for (LocalDate d : days) if (!d.isBefore(st.today())) { day = d; break; }
        put(p, side + "_id", l.trip.id);
        put(p, side + "_route_name", l.trip.route.name);
        stop(st, p, side + "_first_stop", l, l.pick, day);
        stop(st, p, side + "_last_stop", l, l.drop, day);
    }

    private static void stop(Store st, JSONObject p, String k, Leg l, long stopId, LocalDate day) {
        Stop s = st.stops.get(stopId);
        long ts = st.epoch(day, l.trip.at(stopId));
        put(p, k + "_id", s.id);
        put(p, k + "_name", s.name);
        put(p, k + "_eta", SearchHandlers.time(l.trip, stopId));
        put(p, k + "_eta_timestamp", ts);
        put(p, k + "_eta_timezone", st.zone.getId());
        put(p, k + "_eta_offset", st.zone.getRules().getOffset(java.time.Instant.ofEpochSecond(ts)).getId());
        put(p, k + "_zip", s.zip);
        put(p, k + "_lat_long", s.lat + "," + s.lng);
        put(p, k + "_landmark", s.landmark);
        put(p, k + "_path", s.path);
    }

    private static List<Order> ordersOf(Store st, User u) {
        List<Order> out = new ArrayList<>();
        for (Order o : st.orders.values()) if (o.user == u && (o.status.equals("PAID") || cancelled(o))) out.add(o);
        return out;
    }

    private static Object passList(Req r) {
        User u = r.user403();
        String after = r.q("afterdate") == null ? "" : r.q("afterdate");
        JSONArray list = new JSONArray();
        for (Order o : ordersOf(r.st, u)) {
            String time = LocalDateTime.ofInstant(o.created, r.st.zone).format(Store.STAMP);
            if (after.startsWith("0000") || time.compareTo(after) >= 0) list.put(pass(r.st, o));
        }
        return ok("list", list);
    }

    /** UPCOMING = paid and not over, COMPLETED = paid and over, CANCELED = cancelled or replaced; pages start at 1. */
    private static Object passPage(Req r) {
        int page = (int) Math.max(1, BackendServer.num(r.q("page"))), size = (int) Math.max(1, BackendServer.num(r.q("size")));
        // My Passes asks for its tabs for a guest too, with no session: an empty page, not an expired session.
        if (r.noSession()) return ok("result", obj("content", new JSONArray(), "hasNext", false, "page", page));
        User u = r.user403();
        String tab = String.valueOf(r.q("passStatus")).toUpperCase();
        List<Order> match = new ArrayList<>();
        for (Order o : ordersOf(r.st, u)) {
            boolean c = cancelled(o), done = r.st.expired(o);
            if (tab.startsWith("CANCEL") ? c : !c && (tab.equals("COMPLETED") == done)) match.add(o);
        }
        Comparator<Order> byEnd = Comparator.comparing(r.st::endDate);
        match.sort(tab.equals("UPCOMING") ? byEnd : byEnd.reversed());
        JSONArray content = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(match.size(), page * size); i++) content.put(pass(r.st, match.get(i)));
        return ok("result", obj("content", content, "hasNext", page * size < match.size(), "page", page));
    }

    private static Order owned(Req r, String ref) {
        Order o = r.st.orderByRef(ref);
        User u = r.user();
        if (o == null || u != null && o.user != u) throw BackendServer.fail(400, "No booking found with reference " + ref);
        return o;
    }

    private static double refundable(Store st, Order o) {
        return money(Math.max(0, o.paid() - st.cancellationFee));
    }

    private static Object refundPreview(Req r) {
        Order o = owned(r, r.q("pass_reference"));
        if (!o.status.equals("PAID")) return err(400, "This booking is already cancelled");
        if (r.st.expired(o)) return err(410, "The trip has departed, so it can no longer be refunded");
        double total = refundable(r.st, o), card = money(Math.min(total, o.card));
        JSONArray cards = new JSONArray();
        if (card > 0) cards.put(obj("cardAmount", card, "lastFourDigit", o.last4));
        return ok("card", card > 0 ? 1 : 0, "wallet", total > 0 ? 1 : 0, "actual", (int) Math.round(CheckoutHandlers.gross(o)),
                "cardAmount", card, "walletAmount", money(total - card), "lastFourDigit", o.last4, "currency", r.st.currency, "cardInfos", cards);
    }

    /** refund_medium: 1 wallet, 2 card, 5 back to source (card part to the card, the rest to the wallet), 0 free. */
    private static Object cancel(Req r) {
        Store st = r.st;
        Order o = owned(r, r.body.optString("pass_reference"));
        if (cancelled(o)) return err(304, "This booking is already cancelled");
        if (!o.status.equals("PAID") || st.expired(o)) return err(400, "This booking can no longer be cancelled");
        int medium = r.body.optInt("refund_medium");
        double total = refundable(st, o), toCard = medium == 2 || medium == 5 ? money(Math.min(total, o.card)) : 0;
        double toWallet = medium == 0 ? 0 : money(total - toCard);
        o.status = "CANCELLED";
        if (toWallet > 0) st.ledger(o.user, toWallet, "cr", o.ref, "Ticket Cancellation ");
        double cabRefund = 0;
        boolean cabCancelled = false;
        for (Store.Cab c : new Store.Cab[]{o.pickCab, o.dropCab}) {
            if (c == null || !c.status.equals("BOOKED")) continue;
            cabRefund += CabHandlers.cancel(st, c);
            cabCancelled = true;
        }
        st.notify(o.user, "cancel", o.up.trip.id, "Booking cancelled", "Your pass " + o.ref + " is cancelled.");
        return ok("orderId", o.id, "refundAmount", money(toCard + toWallet), "refundId", st.code("RF", 8), "passReference", o.ref,
                "cabCancelled", cabCancelled, "cabRefundAmount", BackendServer.fmt(cabRefund), "currency", st.currency,
                "balance", o.user.balance);
    }

    /**
     * Cancels single travel days ("yyyy-M-d" per route id); each day's fare goes back to the wallet. The answer lists every
     * cancelled day of the pass as yyyy-MM-dd, since the app replaces its stored row per route with that list.
     */
    private static Object cancelDays(Req r) {
        Store st = r.st;
        Order o = owned(r, r.body.optString("pass_reference"));
        if (!o.status.equals("PAID")) return err(400, "This booking is not active");
        JSONArray dates = r.body.optJSONArray("dates") == null ? new JSONArray() : r.body.optJSONArray("dates");
        if (dates.length() == 0) return err(400, "Please choose a date to cancel");
        List<JSONObject> done = new ArrayList<>();
        double refund = 0;
        for (int i = 0; i < dates.length(); i++) {
            JSONObject d = dates.optJSONObject(i);
            LocalDate day = LocalDate.parse(d.optString("cancel_date"), DateTimeFormatter.ofPattern("yyyy-M-d"));
            Leg leg = o.up.trip.id == d.optLong("route_id") ? o.up : o.down != null && o.down.trip.id == d.optLong("route_id") ? o.down : null;
            boolean future = day.isAfter(st.today()) || day.equals(st.today()) && leg != null && leg.trip.at(leg.pick).isAfter(st.now().toLocalTime());
            if (leg == null || !future || !st.serviceDates(o, leg).contains(day))
                return err(400, "The trip on " + d.optString("cancel_date") + " can't be cancelled");
            refund += leg.trip.fare(leg.pick, leg.drop) * o.members;
            done.add(obj("route_id", leg.trip.id, "date", day.toString()));
        }
        o.cancelledDates.addAll(done);
        refund = money(refund);
        if (refund > 0) st.ledger(o.user, refund, "cr", o.ref, "Ticket Day Cancellation ");
        return status(200, "orderId", String.valueOf(o.id), "refundState", "CREDITED_TO_WALLET", "refundAmount", refund,
                "refundId", st.code("RF", 8), "cancelled_dates", cancelledDays(o));
    }

    private static Object rescheduleDetails(Req r) {
        Store st = r.st;
        Order o = st.orderByRef(r.q("passRef"));
        if (o == null || !o.user.email.equalsIgnoreCase(String.valueOf(r.q("email")).trim()))
            return err(400, "No booking found for this reference and e-mail");
        if (!o.status.equals("PAID") || st.expired(o) || !o.routeType.equals("L"))
            return err(400, "This booking can't be rescheduled");
        JSONArray pax = new JSONArray();
        for (String[] p : o.passengers) pax.put(obj("name", p[0], "countryCode", p[1], "phone", p[2]));
        return ok("result", obj("id", o.id, "passReference", o.ref, "email", o.user.email,
                "travelDate", st.serviceDates(o, o.up).isEmpty() ? st.endDate(o).toString() : st.serviceDates(o, o.up).get(0).toString(),
                "pickTime", SearchHandlers.time(o.up.trip, o.up.pick), "dropTime", SearchHandlers.time(o.up.trip, o.up.drop),
                "pickStopName", st.stops.get(o.up.pick).name, "pickStopLandmark", st.stops.get(o.up.pick).landmark,
                "dropStopName", st.stops.get(o.up.drop).name, "dropStopLandmark", st.stops.get(o.up.drop).landmark,
                "seatBooked", String.valueOf(o.members), "paidAmt", BackendServer.fmt(o.paid()), "ticketAmt", BackendServer.fmt(o.ticket),
                "facilityFee", BackendServer.fmt(o.up.trip.route.facilityFee), "bookingFee", BackendServer.fmt(o.up.trip.route.bookingFee),
                "fuelSurcharge", "0.00", "discountAmt", BackendServer.fmt(o.discount), "tax", o.tax,
                "pick_tax_rate", o.up.trip.route.taxRate * 100, "edited", 0L, "convRate", 1.0, "clientCC", st.clientCC,
                "addOnsDetail", CheckoutHandlers.lineArray(st, o.addOns), "passengerDetail", pax));
    }
}
