/*
 * Binds a list of purchased bus passes to ticket-style cards in a RecyclerView and wires every
 * action on a card: directions, ETA sharing, cancellation, rescheduling, add-on purchase, cab
 * details, detail screens and live tracking. onBindViewHolder copies each GetMyPasses into the
 * card views and into two carrier objects, a TicketRecord and a TripSchedule, which are stored as
 * view tags so click handlers read per-row data from the tapped view. A track tap flows from the
 * row listener through requestTracking and sendRouteRequest to a Volley GET, whose reply goes to
 * handleTrackResponse, which opens TripMap or one of the two dialog methods. The adapter-wide
 * canTrack flag gates that path, and the Context must be an Activity because several handlers cast
 * it.
 */
package app.booking;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.BookUberPopup;
import com.obretor.commuter.activity.DToDCabDetailActivity;
import com.obretor.commuter.activity.DToDDetailActivity;
import com.obretor.commuter.activity.LuggageAddOnsPaymentSummary;
import com.obretor.commuter.activity.PassDetail;
import com.obretor.commuter.activity.RescheduleActivity;
import com.obretor.commuter.activity.TripMap;
import com.obretor.commuter.activity.WebViewActivity;
import com.obretor.commuter.models.GetMyPasses;
import com.obretor.commuter.models.PassengerInfo;
import com.obretor.commuter.models.PriceBreakdown;
import com.obretor.commuter.models.TicketRecord;
import com.obretor.commuter.models.TransferStopDetails;
import com.obretor.commuter.models.TripSchedule;
import com.obretor.commuter.webservices.AppController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.booking3.QueryBuilder;
import app.booking3.RefundRequest;
import app.booking3.RefundResultListener;
import app.booking3.ReschedulePresenter;
import app.booking3.ResponseCallback;
import app.booking3.TripOrderApi;
import app.data.CommuterContract;
import dialog.AlertBuilder;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.CookieStore;
import app.util.VolleyErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class PassAdapter extends RecyclerView.Adapter<PassAdapter.PassViewHolder> implements View.OnClickListener
{
    /**
     * Boxed flag shared by all rows and by the Volley callbacks. It starts true so the first tap
     * on any row's track button is accepted.
     */
    Boolean canTrack = true;
    /**
     * One AppUtils instance reused by the binder for parsing order, return and end dates into
     * Calendars, and by the share button for building the ETA text.
     */
    AppUtils utils = new AppUtils();
    /**
     * Backing list held by reference. getItemCount and onBindViewHolder read it directly, so
     * changes made by the owner reach the screen only after the owner notifies the adapter.
     */
    private ArrayList<GetMyPasses> passes;
    /**
     * Used for every dialog, Intent, resource lookup and content-resolver call. The cab-detail and
     * cancel handlers cast it to Activity, and the progress dialog needs a window, so it must be
     * an Activity context.
     */
    private Context context;

    public PassAdapter(ArrayList<GetMyPasses> passes, Context context) {
        this.passes = passes;
        this.context = context;
    }

    /**
     * Static accessor that the anonymous listeners and Volley callbacks use to reach the adapter's
     * context through PassAdapter.this. It returns the field as stored.
     */
    static Context getContext(PassAdapter adapter) {
        return adapter.context;
    }

    /**
     * Issues the tracking GET and shows a non-cancelable progress dialog until a reply or an error
     * arrives. passId, key, name and passReference are not used in the request; they are only
     * carried through to handleTrackResponse. The request goes onto the app-wide queue held by
     * AppController, so this method returns at once and the listeners run later.
     */
    private void sendRouteRequest(String url, final Long passId, final Long key, final CharSequence name, final String passReference) {
        // Each dismissal below checks isShowing first, so a dialog already closed by other means
        // is left alone.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // handleTrackResponse catches its own exceptions and resets canTrack on every
                    // path, so the dismiss that follows still runs on a malformed reply.
                    handleTrackResponse(response, passId, key, name, passReference);

                    if (null != progressDialog && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {

                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Any failure re-enables tracking here.
                    canTrack = true;

                    // The error goes to VolleyErrorHandler for user feedback before the dialog is
                    // dismissed. The surrounding catch keeps a failure in either step inside the
                    // Volley callback.
                    VolleyErrorHandler mVolleyErrorHandler = new VolleyErrorHandler(getContext(PassAdapter.this));
                    mVolleyErrorHandler.handleError(error);
                    if (null != progressDialog && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {

                }
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every call sends JSON Content-Type and Accept headers. The stored session cookie
                // is attached only when CookieStore holds a value other than the empty string.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                if(!CookieStore.getInstance(getContext(PassAdapter.this)).getCookie().equals(""))
                    headers.put("Cookie", CookieStore.getInstance(getContext(PassAdapter.this)).getCookie());
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                //Extract the header here
                String cookie = response.headers.get("Set-Cookie");
                // Passes the reply's Set-Cookie value to CookieStore before Volley parses the
                // body. The value is null when the reply has no such header. The next request's
                // getHeaders reads the stored value back.
                CookieStore.getInstance(getContext(PassAdapter.this)).setCookie(cookie);
                return super.parseNetworkResponse(response);
            }

        };

        // Volley delivers both listeners on the main thread, long after onBindViewHolder has
        // returned, so the dialog stays up across scrolling.
        AppController.getInstance().addToRequestQueue(jsObjRequest);
    }

    /**
     * Converts HTML policy text to styled text. It uses the flags overload from API 24 (N) up and
     * the single-argument form below that; legacy mode keeps the older parsing behaviour.
     */
    private Spanned htmlToSpanned(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Same conversion as htmlToSpanned. The binder uses this one for the reschedule and refund
     * texts and the other one for the luggage text.
     */
    private Spanned htmlToSpannedCompat(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Builds one line per passenger, numbered from 1, and each line ends in a newline: passengers
     * A and B give "1. A\n2. B\n". An empty list returns an empty string. The binder calls it only
     * for a non-empty list and strips the final newline itself.
     */
    private String formatNumberedList(List<PassengerInfo> passengers) {
        String result = "";
        int index = 1;
        for (PassengerInfo item : passengers) {
            result += index + ". " + item.getPassengerName() + "\n";
            index++;
        }
        return result;
    }

    @Override
    public int getItemCount() {
        // Size of the backing list, so the list passed to the constructor must not be null.
        return passes.size();
    }

    /**
     * Builds the query part from the pass reference through QueryBuilder, appends it to the fixed
     * tracking endpoint and starts the request. orderId becomes passId and key is the leg id
     * chosen by the track handler. Both end up as TripMap extras, and key also selects the cached
     * stop rows that are deleted on a failed reply.
     */
    public void requestTracking(long orderId, long key, String name, String passReference) {
        QueryBuilder trackingParams = new QueryBuilder();
        final String trackingEndpoint = trackingParams.buildTrackParams(passReference);
        final String url = "https://api.busline.example/transit/wsapi/v1/track" + trackingEndpoint;
        sendRouteRequest(url, orderId, key, name, passReference);
    }

    @Override
    public void onBindViewHolder(@NonNull PassViewHolder holder, final int position) {
        final GetMyPasses order = passes.get(position);
        try {
            // A new AcquiredLuggageAdapter and layout manager are set on every bind, with the
            // order's currency passed through. With no add-ons both the list and its heading are
            // hidden, so a recycled card does not show another pass's luggage.
            if (order.getAddOns() != null && order.getAddOns().size() > 0) {
                AcquiredLuggageAdapter adapter = new AcquiredLuggageAdapter(order.getAddOns(),
                        context, true, order.getCurrency());
                holder.acquiredLuggageList.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
                holder.acquiredLuggageList.setAdapter(adapter);
                holder.acquiredLuggageList.setVisibility(View.VISIBLE);
                holder.acquiredLuggageText.setVisibility(View.VISIBLE);
            } else {
                holder.acquiredLuggageList.setVisibility(View.GONE);
                holder.acquiredLuggageText.setVisibility(View.GONE);
            }
            // The explore-add-ons card appears only when add-ons apply to the trip, the cancelled
            // value is 0 and the expired flag is the string "0". A null expired flag throws here
            // and ends this section.
            if (order.isAddOnsApplicableOnTrip() && order.getIsCancelled() == 0 && order.getIsExpired().equals("0")) {
                holder.exploreAddOnCard.setVisibility(View.VISIBLE);
                holder.exploreDivider.setVisibility(View.VISIBLE);
            } else {
                holder.exploreAddOnCard.setVisibility(View.GONE);
                holder.exploreDivider.setVisibility(View.GONE);
            }
            holder.referenceNo.setText(order.getPassReference());
            // A non-empty QR URL is handed to the Fresco drawee view, which loads the image.
            // Otherwise both the image and its caption are hidden.
            if (order.getQrUrl() != null && !order.getQrUrl().isEmpty()) {
                Uri uri = Uri.parse(order.getQrUrl());
                holder.ivQrCode.setImageURI(uri);
                holder.qrText.setVisibility(View.VISIBLE);
                holder.ivQrCode.setVisibility(View.VISIBLE);
            } else {
                holder.ivQrCode.setVisibility(View.GONE);
                holder.qrText.setVisibility(View.GONE);
            }
            // Shown as the short month name in the default locale, then the day and the year, in
            // the shape "Mon D, YYYY".
            Calendar orderTime = utils.parseCalendar(order.getOrderTime());
            holder.purchasingDate.setText(orderTime.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
                    + " " + orderTime.get(Calendar.DAY_OF_MONTH) + ", " + orderTime.get(Calendar.YEAR));

            // The total is amountInUsd minus discountAmount, formatted to two decimals. It gets
            // the order's currency as a prefix, or a dollar sign when the currency is null or
            // empty: 25.0 and 5.0 with currency € give "€20.00". The default locale picks the
            // decimal separator, so some locales print "€20,00".
            double fare = (order.getAmountInUsd() - order.getDiscountAmount());
            if (order.getCurrency() != null && !order.getCurrency().equals(""))
                holder.amountValue.setText(order.getCurrency() + String.format(Locale.getDefault(), "%.2f", fare));
            else
                holder.amountValue.setText("$" + String.format(Locale.getDefault(), "%.2f", fare));
            // Passengers are listed one per line. The trailing newline from formatNumberedList is
            // cut off so no blank line follows the last name. With no passengers the text keeps
            // whatever an earlier bind left.
            if (order.getPassengerList() != null && order.getPassengerList().size() != 0) {
                String text = formatNumberedList(order.getPassengerList());
                holder.passengerName.setText(text.substring(0, text.length() - 1));
            }
            holder.transportProvider.setText(order.getTransportProvider());
            // Policy texts are read by fixed position: index 0 is luggage, 1 is refund (shown in
            // tvSpecialNeeds) and 2 is reschedule. The list must have at least three entries; with
            // one or two, get(2) throws and the rest of this section is skipped. With no policies,
            // only the one named provider gets a fixed reschedule text from resources.
            if (order.getPolicies() != null && order.getPolicies().size() > 0) {
                String reschedulePolicyText = order.getPolicies().get(2).getText();
                String luggagePolicyText = order.getPolicies().get(0).getText();
                String refundPolicyText = order.getPolicies().get(1).getText();
                holder.reschedulePolicyText.setText(htmlToSpannedCompat(reschedulePolicyText));
                holder.luggagePolicyText.setText(htmlToSpanned(luggagePolicyText));
                holder.tvSpecialNeeds.setText(htmlToSpannedCompat(refundPolicyText));
            } else if (order.getTransportProvider().equalsIgnoreCase("DC Trail"))
                holder.reschedulePolicyText.setText(context.getResources().getString(R.string.reschedule_policy_text_best_bus));
            // Only the first transfer stop is shown, and it replaces the pointer layout. Its ETA
            // string is read as "HH:mm" in 24-hour form and converted to 12-hour text with an
            // am/pm suffix taken from resources.
            if (order.getBusTransferDetails() != null && order.getBusTransferDetails().size() > 0) {
                holder.pointerPassLayout.setVisibility(View.GONE);
                holder.transferTagLayout.setVisibility(View.VISIBLE);
                TransferStopDetails transferStopDetails = order.getBusTransferDetails().get(0);
                holder.transferStopText.setText(transferStopDetails.getTransferStopName());
                String[] parts = transferStopDetails.getTransferStopEta().split(":");
                int hour = Integer.parseInt(parts[0]);
                String eta;
                // "13:45" gives hour 13, so the text is "1:45" plus the pm string. "12:05" stays
                // "12:05" with pm. "00:10" becomes "12:10" with am. "09:30" gives "9:30" with am,
                // because parseInt drops the leading zero. The minutes keep their own text after
                // trimming.
                if (hour >= 12) {
                    eta = (hour != 12 ? hour - 12 : hour) + ":" + parts[1].trim();
                    eta += context.getString(R.string.pm);
                } else {
                    eta = (hour == 0 ? 12 : hour) + ":" + parts[1].trim();
                    eta += context.getString(R.string.am);
                }
                holder.transferEtaText.setText(eta);
            } else {
                holder.pointerPassLayout.setVisibility(View.VISIBLE);
                holder.transferTagLayout.setVisibility(View.GONE);
            }
            // The reschedule button's weight is changed in place on its existing LinearLayout
            // params. It is 1 when a reschedule URL exists alongside a track URL. It is 3 when a
            // reschedule URL exists without a track URL, so the button fills the freed row. It is
            // 1 when neither URL is present. The button must sit in a LinearLayout or the cast
            // throws and ends this section.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.rescheduleButton.getLayoutParams();
            if (order.getReschUrl() != null && !order.getReschUrl().isEmpty()) {
                holder.rescheduleButton.setVisibility(View.VISIBLE);
                holder.dividerTrackShare.setVisibility(View.VISIBLE);
                params.weight = 1.0f;
            } else {
                holder.rescheduleButton.setVisibility(View.GONE);
                holder.dividerTrackShare.setVisibility(View.GONE);
            }

            // The track and share buttons follow the track URL. Cancel is also shown here, but the
            // route-type check further down sets it again, and that later setting is the one that
            // stays.
            if (order.getTrackUrl() != null && !order.getTrackUrl().isEmpty()) {
                holder.shareEta.setVisibility(View.VISIBLE);
                holder.routeTrack.setVisibility(View.VISIBLE);
                holder.cancelButton.setVisibility(View.VISIBLE);
            } else {
                holder.shareEta.setVisibility(View.GONE);
                holder.routeTrack.setVisibility(View.GONE);
                if (order.getReschUrl() != null && !order.getReschUrl().isEmpty())
                    params.weight = 3.0f;
                else
                    params.weight = 1.0f;
            }
            // Wallet credits get their own line. The paid amount is the fare minus the credits: a
            // fare of 20.00 with 3.50 in credits shows 3.50 in the wallet line and 16.50 as paid.
            // The same currency-or-dollar prefix rule as the total applies.
            holder.transportProvider.setTextColor(context.getResources().getColor(R.color.color_4eab50));
            double walletAmount = order.getCredits();
            holder.amountHeader.setText(context.getResources().getString(R.string.obretor_pass_total_amount_text));
            holder.walletPriceSection.setVisibility(View.VISIBLE);
            if (order.getCurrency() != null && !order.getCurrency().equals("")) {
                String ticketPaidAmount = order.getCurrency() + String.format(Locale.getDefault(), "%.2f", walletAmount);
                String fair = order.getCurrency() + String.format(Locale.getDefault(), "%.2f", (fare - walletAmount));
                holder.walletAmount.setText(ticketPaidAmount);
                holder.tcktPaidAmount.setText(fair);
            } else {
                String ticketPaidAmount = "$" + String.format(Locale.getDefault(), "%.2f", walletAmount);
                String fair = "$" + String.format(Locale.getDefault(), "%.2f", (fare - walletAmount));
                holder.walletAmount.setText(ticketPaidAmount);
                holder.tcktPaidAmount.setText(fair);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each of the four leg ETAs is formatted only when both its timestamp and its timezone are
        // present; otherwise it stays null. Later code sets a time view only for non-null values,
        // so an absent ETA leaves that view's earlier text. All four share one try, so a failure
        // in an earlier format leaves the later ETAs null.
        String upFirstStopEta = null, upLastStopEta = null, downFirstStopEta = null, downLastStopEta = null;
        try {
            if (order.getUpFirstStopEtaTimestamp() != null && order.getUpFirstStopEtaTimezone() != null) {
                upFirstStopEta = new AppUtils().formatTime12h(order.getUpFirstStopEtaTimestamp().toString(), order.getUpFirstStopEtaTimezone());
            }
            if (order.getUpLastStopEtaTimestamp() != null && order.getUpLastStopEtaTimezone() != null) {
                upLastStopEta = new AppUtils().formatTime12h(order.getUpLastStopEtaTimestamp().toString(), order.getUpLastStopEtaTimezone());
            }
            if (order.getDownFirstStopEtaTimestamp() != null && order.getDownFirstStopEtaTimezone() != null) {
                downFirstStopEta = new AppUtils().formatTime12h(order.getDownFirstStopEtaTimestamp().toString(), order.getDownFirstStopEtaTimezone());
            }
            if (order.getDownLastStopEtaTimestamp() != null && order.getDownLastStopEtaTimezone() != null) {
                downLastStopEta = new AppUtils().formatTime12h(order.getDownLastStopEtaTimestamp().toString(), order.getDownLastStopEtaTimezone());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // TripSchedule is the cancel button's tag. status holds the route type and duration the
        // order id. Later lines add the route label, the pass reference as originName, the start
        // and return dates, "date" or "month" as destinationName, whether both legs exist, and
        // whether a cab is booked.
        final TripSchedule track = new TripSchedule();
        track.setStatus(order.getRouteType());
        track.setDuration(order.getOrderId());

        // TicketRecord is the tag read by the share and track buttons. Its fields hold pass data
        // under other names: terminal is the pass reference, boardingPoint the onward last-stop
        // ETA and serialNumber the return last-stop ETA. vehicleId is the end date, departureEpoch
        // the up leg id and arrivalEpoch the down leg id. seatLabel is the route name,
        // operatorCode the route type, qrData and tripName the onward and return "from to" labels,
        // and ticketId the order id.
        final TicketRecord ticket = new TicketRecord();
        ticket.setTerminal(order.getPassReference());
        if (downLastStopEta != null)
            ticket.setSerialNumber(downLastStopEta);
        if (upLastStopEta != null)
            ticket.setBoardingPoint(upLastStopEta);
        ticket.setVehicleId(order.getEndDate());
        ticket.setDepartureEpoch(order.getUpId());
        // The down leg id is converted to Long only when present, so a pass with just an onward
        // leg leaves arrivalEpoch unset.
        if (order.getDownId() != null)
            ticket.setArrivalEpoch(Long.valueOf(order.getDownId()));
        ticket.setSeatLabel(order.getRouteName());
        ticket.setOperatorCode(order.getRouteType());
        // The labels are built even when stop names are null, in which case they read "null to
        // null".
        ticket.setQrData(order.getUpFirstStopName() + " to " + order.getUpLastStopName());
        ticket.setTripName(order.getDownFirstStopName() + " to " + order.getDownLastStopName());
        ticket.setContactPhone(order.getUpLastStopName());
        ticket.setContactName(order.getDownLastStopName());
        ticket.setTicketId(order.getOrderId());

        try {
            // Each stored coordinate string is split on commas, and its first two parts are parsed
            // as doubles. A string with one part, or a part that is not a number, throws and is
            // logged by this block's catch.
            List<String> fromLatList = order.getUpFirstStopLatLong() != null ? Arrays.asList(order.getUpFirstStopLatLong().split(",")) : null;
            List<String> fromLngList = order.getUpLastStopLatLong() != null ? Arrays.asList(order.getUpLastStopLatLong().split(",")) : null;
            List<String> toLatList = order.getDownFirstStopLatLong() != null ? Arrays.asList(order.getDownFirstStopLatLong().split(",")) : null;
            List<String> toLngList = order.getDownLastStopLatLong() != null ? Arrays.asList(order.getDownLastStopLatLong().split(",")) : null;
            Double fromLongitude = null, tolongitude = null, fromLatitude = null, toLatitude = null;
            if (fromLatList != null && fromLatList.size() > 0) {
                fromLongitude = Double.valueOf(fromLatList.get(0));
                fromLatitude = Double.valueOf(fromLatList.get(1));
            }
            if (fromLngList != null && fromLngList.size() > 0) {
                toLatitude = Double.valueOf(fromLngList.get(0));
                tolongitude = Double.valueOf(fromLngList.get(1));
            }
            Double toLat = null, fromLong = null, toLong = null, fromLat = null;
            if (toLatList != null && toLatList.size() > 0) {
                toLat = Double.valueOf(toLatList.get(0));
                fromLong = Double.valueOf(toLatList.get(1));
            }
            if (toLngList != null && toLngList.size() > 0) {
                fromLat = Double.valueOf(toLngList.get(0));
                toLong = Double.valueOf(toLngList.get(1));
            }
            PriceBreakdown adult = new PriceBreakdown();
            adult.setTollFee(fromLongitude);
            adult.setGrandTotal(fromLatitude);
            adult.setSubtotal(toLatitude);
            adult.setSurcharge(tolongitude);
            adult.setMinFare(toLat);
            adult.setBaseRate(fromLong);
            adult.setMaxFare(fromLat);
            adult.setSurcharge(toLong);
            adult.setNote(order.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The cab strip is hidden first, so a recycled card shows it only when this pass
        // qualifies. The availability string is parsed as an int, with null counting as 0. A value
        // of 1 offers a cab with an underlined show-details link, 2 shows the booked label, and
        // any other value leaves the strip hidden. A non-numeric string throws into this block's
        // catch.
        try {
            holder.llMyPassDtod.setVisibility(View.GONE);
            int cabAvailability = order.getCabAvailable() != null ? Integer.parseInt(order.getCabAvailable()) : 0;
            // The schedule's active flag is set only when availability was given, and it is true
            // only for 2. A null value leaves TripSchedule's default.
            if (order.getCabAvailable() != null)
                track.setActive(cabAvailability == 2 ? true : false);
            if (cabAvailability == 1) {
                holder.llMyPassDtod.setVisibility(View.VISIBLE);
                holder.rlMyPassDtod.setVisibility(View.VISIBLE);
                holder.tvMyPassDtodBooked.setVisibility(View.GONE);
                SpannableString content = new SpannableString(context.getString(R.string.show_details));
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                holder.tvShowDetails.setText(content);
                final String passReference = order.getPassReference() != null ? order.getPassReference() : null;
                holder.llMyPassDtod.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The door-to-door detail screen opens only when the pass has a
                            // reference. AnalyticsTracker then logs the tap with the booked
                            // label's text, and it needs the context as an Activity.
                            if (!TextUtils.isEmpty(passReference)) {
                                Intent intent = new Intent(getContext(PassAdapter.this), DToDDetailActivity.class);
                                intent.putExtra("PASS_REF_ONE", passReference);
                                intent.putExtra("SCREEN_NAME", getContext(PassAdapter.this).getString(R.string.my_passes));
                                intent.putExtra("isShowBookPassCall", true);
                                getContext(PassAdapter.this).startActivity(intent);
                                new AnalyticsTracker((Activity) getContext(PassAdapter.this))
                                        .logMyPassInteraction(passReference, holder.tvMyPassDtodBooked.getText().toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (cabAvailability == 2) {
                holder.llMyPassDtod.setVisibility(View.VISIBLE);
                holder.rlMyPassDtod.setVisibility(View.GONE);
                holder.tvMyPassDtodBooked.setVisibility(View.VISIBLE);
                final String passReference = order.getPassReference() != null ? order.getPassReference() : null;
                final String pickBookingRef = order.getPickBookingId() != null ? order.getPickBookingId() : null;
                final String bookingId = order.getDropBookingId() != null ? order.getDropBookingId() : null;
                holder.llMyPassDtod.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (!TextUtils.isEmpty(passReference)) {
                                Intent intent = new Intent(getContext(PassAdapter.this), DToDCabDetailActivity.class);
                                // The cab screen gets the drop booking id, or the pick booking id
                                // when the drop id is null or empty.
                                intent.putExtra("BookingId", TextUtils.isEmpty(bookingId) ? pickBookingRef : bookingId);
                                intent.putExtra("PASS_REF_ONE", passReference);
                                intent.putExtra("isShowBookPassCall", true);
                                getContext(PassAdapter.this).startActivity(intent);
                                new AnalyticsTracker((Activity) getContext(PassAdapter.this))
                                        .logMyPassInteraction(passReference, holder.tvShowDetails.getText().toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An expired flag of "1" or a cancelled value of 1 hides every action row, including the
        // cab strip the block above may have shown. The cancelled stamp is shown only for
        // cancellations, so an expired pass that was not cancelled has no stamp.
        if (Objects.equals(order.getIsExpired(), "1") || order.getIsCancelled() == 1) {
            holder.returnTicketPickup.setVisibility(View.GONE);
            holder.ticketPickup.setVisibility(View.GONE);
            holder.trackRouteLayout.setVisibility(View.GONE);
            holder.llMyPassDtod.setVisibility(View.GONE);
            holder.bookUber.setVisibility(View.GONE);
            holder.directionLayout.setVisibility(View.GONE);
            holder.directionText.setVisibility(View.GONE);
            holder.directionLayoutLl.setVisibility(View.GONE);
            if (order.getIsCancelled() == 1)
                holder.cancelLogo.setVisibility(View.VISIBLE);
            else
                holder.cancelLogo.setVisibility(View.GONE);
        } else {
            // A recycled holder may come from an expired or cancelled pass, so what that branch
            // hid is shown again; llMyPassDtod stays as the cab block above left it.
            holder.trackRouteLayout.setVisibility(View.VISIBLE);
            holder.cancelLogo.setVisibility(View.GONE);
            holder.returnTicketPickup.setVisibility(View.VISIBLE);
            holder.ticketPickup.setVisibility(View.VISIBLE);
            holder.bookUber.setVisibility(View.VISIBLE);
            holder.directionLayout.setVisibility(View.VISIBLE);
            holder.directionText.setVisibility(View.VISIBLE);
            holder.directionLayoutLl.setVisibility(View.VISIBLE);
        }

        // The return date is parsed only when present, so one-way passes leave the schedule's end
        // date unset.
        if (order.getReturnDate() != null) {
            Calendar returnDate = utils.parseCalendar(order.getReturnDate());
            track.setEndDate(returnDate);
        }

        try {
            // Route type "L", in any case, labels the card with the onward "first to last" stop
            // names and keeps cancel visible. Any other type uses the up route name and hides
            // cancel. A null route type throws here and skips the rest of this block, including
            // all the listener wiring below.
            if (order.getRouteType().equalsIgnoreCase("L")) {
                holder.routeName.setText(order.getUpFirstStopName() + " to " + order.getUpLastStopName());
                track.setRouteId(order.getUpFirstStopName() + " to " + order.getUpLastStopName());
                holder.cancelButton.setVisibility(View.VISIBLE);
            } else {
                holder.routeName.setText(order.getUpRouteName());
                track.setRouteId(order.getUpRouteName());
                holder.cancelButton.setVisibility(View.GONE);
            }
            if (order.getAdult() != null)
                holder.noOfAdult.setText(order.getAdult() > 1 ? (order.getAdult() + " Passengers") : "1 Passenger");
            // The card's date comes from the pass end date, not from the order time. It is logged
            // together with the pass type.
            String startDate = order.getEndDate();
            Log.d("#PassAdapterLog", "endDate = " + startDate);
            Log.d("#PassAdapterLog", "type = " + order.getType());

            Calendar startDateCalendar = utils.parseCalendar(startDate);
            track.setStartDate(startDateCalendar);
            ticket.setStatus(order.getType());
            track.setOriginName(order.getPassReference());

            // A pass type of "date" first fills the day, month and year from the parsed date. When
            // formatDateLong then returns a non-empty string, those three views are hidden and
            // that string is shown instead. When it returns an empty string, the day and month
            // keep their text and the year is made visible.
            if (order.getType().equalsIgnoreCase("date")) {
                holder.date.setVisibility(View.VISIBLE);
                holder.date.setText(" " + startDateCalendar.get(Calendar.DAY_OF_MONTH));
                holder.dateMonth.setText(startDateCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
                holder.year.setText(", " + startDateCalendar.get(Calendar.YEAR));
                track.setDestinationName("date");


                String expiredDateFinal = AppUtils.formatDateLong(startDate);
                if (!expiredDateFinal.equals("")) {
                    holder.date.setVisibility(View.GONE);
                    holder.dateMonth.setVisibility(View.GONE);
                    holder.year.setVisibility(View.GONE);
                    holder.passDateText.setText(expiredDateFinal);
                } else
                    holder.year.setVisibility(View.VISIBLE);
            } else {
                // Any other pass type shows only the month and year and records "month" on the
                // schedule.
                holder.date.setVisibility(View.GONE);
                holder.dateMonth.setVisibility(View.VISIBLE);
                holder.year.setVisibility(View.VISIBLE);
                holder.dateMonth.setText(startDateCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
                holder.year.setText(", " + startDateCalendar.get(Calendar.YEAR));
                track.setDestinationName("month");
            }
            // There are four cases, by which leg ids exist. With both ids the pass is a round
            // trip: the return block is filled, the departure and return headings are shown, and
            // the onward block is filled only for non-"L" routes. With only the up id, only the
            // onward block is shown under a one-way label. With only the down id, only the return
            // block is shown. With neither, only the headings are hidden.
            if (order.getUpId() != null && order.getDownId() != null) {
                // The track handler reads this flag as "has both legs" and picks a leg by the time
                // of day only when it is true.
                ticket.setRefundable(true);
                holder.returnLayout.setVisibility(View.VISIBLE);
                track.setFavorite(true);
                if (!order.getRouteType().equalsIgnoreCase("L")) {
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.passType.setText(R.string.round_trip_text);
                    holder.passType.setVisibility(View.VISIBLE);
                    holder.ticketHeader.setBackgroundResource(R.drawable.black_ticket_card);
                    holder.onwardsLayout.setVisibility(View.VISIBLE);
                    holder.pickStopName.setText(order.getUpFirstStopName());
                    if (upFirstStopEta != null)
                        holder.pickTime.setText(upFirstStopEta);
                    holder.pickPinCode.setText(order.getUpFirstStopZip());
                    holder.dropStopName.setText(order.getUpLastStopName());
                    if (upLastStopEta != null)
                        holder.dropTime.setText(upLastStopEta);
                    holder.dropPinCode.setText(order.getUpLastStopZip());
                }
                ticket.setContactPhone(order.getUpLastStopName());
                ticket.setContactName(order.getDownLastStopName());

                holder.returnPickStopName.setText(order.getDownFirstStopName());
                if (downFirstStopEta != null)
                    holder.returnPickTime.setText(downFirstStopEta);
                holder.returnPickPinCode.setText(order.getDownFirstStopZip());
                holder.returnDropStopName.setText(order.getDownLastStopName());
                if (downLastStopEta != null)
                    holder.returnDropTime.setText(downLastStopEta);
                holder.returnDropPinCode.setText(order.getDownLastStopZip());

                holder.departureText.setVisibility(View.VISIBLE);
                holder.returnText.setVisibility(View.VISIBLE);

                holder.routeDownName.setText(order.getDownRouteName());

            } else if (order.getUpId() != null) {
                if (order.getRouteType().equalsIgnoreCase("L")) {
                    holder.ticketHeader.setBackgroundResource(R.drawable.black_ticket_card);
                } else {
                    holder.ticketHeader.setBackgroundResource(R.drawable.black_ticket_card);
                }
                ticket.setRefundable(false);
                holder.returnLayout.setVisibility(View.GONE);
                holder.onwardsLayout.setVisibility(View.VISIBLE);
                holder.passType.setText(R.string.oneway_text);
                holder.passType.setVisibility(View.VISIBLE);
                track.setFavorite(false);
                // For "L" routes the stop text is the landmark; otherwise it is the stop name. The
                // view's tag stores a stop id alongside the text.
                if (order.getRouteType().equalsIgnoreCase("L")) {
                    holder.pickStopName.setText(order.getUpFirstStopLandmark());
                    holder.pickStopName.setTag(order.getUpFirstStopId());
                } else {
                    holder.pickStopName.setText(order.getUpFirstStopName());
                    holder.pickStopName.setTag(order.getUpFirstStopId());
                }
                if (upFirstStopEta != null)
                    holder.pickTime.setText(upFirstStopEta);
                holder.pickPinCode.setText(order.getUpFirstStopZip());
                if (order.getRouteType().equalsIgnoreCase("L")) {
                    holder.dropStopName.setText(order.getUpLastStopLandmark());
                    holder.dropStopName.setTag(order.getUpLastStopId());
                } else {
                    holder.dropStopName.setText(order.getUpLastStopName());
                    holder.dropStopName.setTag(order.getDownLastStopId());
                }
                if (upLastStopEta != null)
                    holder.dropTime.setText(upLastStopEta);
                holder.dropPinCode.setText(order.getUpLastStopZip());
                holder.departureText.setVisibility(View.GONE);
                holder.returnText.setVisibility(View.GONE);
            } else if (order.getDownId() != null) {
                if (order.getRouteType().equalsIgnoreCase("L")) {
                    holder.ticketHeader.setBackgroundResource(R.drawable.black_ticket_card);
                } else {
                    holder.ticketHeader.setBackgroundResource(R.drawable.black_ticket_card);
                }
                ticket.setRefundable(false);
                holder.divider.setVisibility(View.GONE);
                holder.returnLayout.setVisibility(View.VISIBLE);
                holder.onwardsLayout.setVisibility(View.GONE);
                holder.passType.setText(R.string.oneway_text);
                holder.passType.setVisibility(View.VISIBLE);
                track.setFavorite(false);
                if (order.getDownFirstStopName() != null)
                    holder.returnPickStopName.setText(order.getDownFirstStopName());
                if (order.getDownFirstStopZip() != null)
                    holder.returnPickPinCode.setText(order.getDownFirstStopZip());
                if (order.getDownLastStopName() != null) {
                    holder.returnDropStopName.setText(order.getDownLastStopName());
                    ticket.setContactName(order.getDownLastStopName());
                }
                if (order.getDownLastStopZip() != null)
                    holder.returnDropPinCode.setText(order.getDownLastStopZip());
                if (downFirstStopEta != null)
                    holder.returnPickTime.setText(downFirstStopEta);
                if (downLastStopEta != null)
                    holder.returnDropTime.setText(downLastStopEta);
                holder.departureText.setVisibility(View.GONE);
                holder.returnText.setVisibility(View.GONE);
            } else {
                holder.departureText.setVisibility(View.GONE);
                holder.returnText.setVisibility(View.GONE);
            }
            // The pickup button's tag holds the onward first stop's "lat,long" string and is set
            // only when present. The listener appends it to a maps directions query and starts an
            // ACTION_VIEW intent, so any installed map app or browser can take it. When no tag was
            // ever set, getTag() is null and the listener's catch absorbs the failure.
            if (order.getUpFirstStopLatLong() != null)
                holder.ticketPickup.setTag(order.getUpFirstStopLatLong());

            holder.ticketPickup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Each direction tap logs the same directions event to Firebase Analytics
                        // and to the event pusher on AppController before the map opens.
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext(PassAdapter.this));
                        mFirebaseAnalytics.logEvent(getContext(PassAdapter.this).getString(R.string.analytics_directions), null);
                        AppController.getInstance().cleverTap.pushEvent(getContext(PassAdapter.this).getString(R.string.analytics_directions));
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?daddr=" + v.getTag().toString()));
                        getContext(PassAdapter.this).startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Works the same way as the onward button, but with the return leg's first stop.
            if (order.getDownFirstStopLatLong() != null)
                holder.returnTicketPickup.setTag(order.getDownFirstStopLatLong());

            holder.returnTicketPickup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext(PassAdapter.this));
                        mFirebaseAnalytics.logEvent(getContext(PassAdapter.this).getString(R.string.analytics_directions), null);
                        AppController.getInstance().cleverTap.pushEvent(getContext(PassAdapter.this).getString(R.string.analytics_directions));
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?daddr=" + v.getTag().toString()));
                        getContext(PassAdapter.this).startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The track URL is stored in the ticket's gate field, and the same TicketRecord
            // instance is then tagged on both shareEta and routeTrack.
            ticket.setGate(order.getTrackUrl());
            holder.shareEta.setTag(ticket);
            holder.shareEta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a plain-text ACTION_SEND intent whose body comes from
                    // AppUtils.buildShareEtaMessage for this row's ticket, and shows it through
                    // the system chooser.
                    TicketRecord data = (TicketRecord) v.getTag();
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext(PassAdapter.this));
                    mFirebaseAnalytics.logEvent(getContext(PassAdapter.this).getString(R.string.analytics_share_eta_list), null);
                    AppController.getInstance().cleverTap.pushEvent(getContext(PassAdapter.this).getString(R.string.analytics_share_eta_list));
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getContext(PassAdapter.this).getString(R.string.subject_eta_share));
                    String message = utils.buildShareEtaMessage(data, getContext(PassAdapter.this));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    sendIntent.setType("text/plain");
                    getContext(PassAdapter.this).startActivity(Intent.createChooser(sendIntent, "Share ETA"));
                }
            });

            // Tagged with this row's TripSchedule. RefundRequest receives that schedule, its
            // originName (the pass reference), and the partner flag and provider read from the
            // captured order.
            holder.cancelButton.setTag(track);
            holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext(PassAdapter.this));
                    mFirebaseAnalytics.logEvent(getContext(PassAdapter.this).getString(R.string.analytics_cancel_ticket_list), null);
                    AppController.getInstance().cleverTap.pushEvent(getContext(PassAdapter.this).getString(R.string.analytics_cancel_ticket_list));
                    TripSchedule data = (TripSchedule) v.getTag();
                    RefundRequest mRefundAsync = new RefundRequest((Activity) getContext(PassAdapter.this),
                            order.isPartner(),
                            order.getTransportProvider(),
                            data.getOriginName(),
                            data,
                            new ResponseCallback() {
                                @Override
                                public void onResult(final JSONObject object, final int responseCode) {
                                    // Only a 400 reply gets UI here. Posting to the main looper
                                    // makes the dialog code run on the UI thread whichever thread
                                    // delivers the callback. The dialog shows errorMsg when it is
                                    // present and readable, and the transaction-failure text
                                    // otherwise.
                                    if (responseCode == 400) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertBuilder mBuilder = new AlertBuilder(getContext(PassAdapter.this));
                                                mBuilder.setTitle("");
                                                mBuilder.setPositiveButton(R.string.ok_alert, null);
                                                if (object.has("errorMsg")) {
                                                    try {
                                                        mBuilder.setMessage(object.getString("errorMsg"));
                                                    } catch (JSONException e) {
                                                        mBuilder.setMessage(getContext(PassAdapter.this).getString(R.string.transaction_fail));
                                                    }
                                                } else
                                                    mBuilder.setMessage(getContext(PassAdapter.this).getString(R.string.transaction_fail));
                                                mBuilder.show();
                                            }
                                        });

                                    }
                                }
                            });
                    // requestRefund starts the cancellation, and its reply arrives later through
                    // the callback above.
                    mRefundAsync.requestRefund();
                }
            });

            holder.rescheduleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A reschedule URL outside the service's own site opens externally through
                    // ACTION_VIEW. A URL on that site, and the case with no URL, both run the
                    // in-app flow. That flow reads the first commuter row's email, logs the event,
                    // stores the two ETA strings on AppController, then asks ReschedulePresenter
                    // for details keyed by the pass reference and the email.
                    if (order.getReschUrl() != null && !order.getReschUrl().isEmpty()) {
                        if (!order.getReschUrl().contains("https://www.busline.example/")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(order.getReschUrl()));
                            getContext(PassAdapter.this).startActivity(intent);
                        } else {
                            String email = "";
                            try {
                                // The email comes from the first row of the commuters provider.
                                // With no row, or a failing query, it stays "" and the request
                                // still goes ahead. The cursor is closed whenever the query
                                // returned one.
                                Cursor userCursor = getContext(PassAdapter.this).getContentResolver().query(CommuterContract.COMMUTERS_URI,
                                        null, null, null, null);
                                if (userCursor != null && userCursor.moveToFirst())
                                    email = userCursor.getString(userCursor.getColumnIndexOrThrow("email"));
                                if (userCursor != null)
                                    userCursor.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            logRescheduleEvent(order);
                            // Both strings are formatted with the onward first stop's timezone and
                            // get ":00" appended. A null timestamp yields "". They are then handed
                            // to AppController through setCouponCode and setPaymentId.
                            String arrivalDateTime = order.getUpFirstStopEtaTimestamp() != null ? new AppUtils().formatEpochTime(order.getUpFirstStopEtaTimestamp().toString(), order.getUpFirstStopEtaTimezone()) + ":00" : "";
                            String departureDateTime = order.getUpLastStopEtaTimestamp() != null ? new AppUtils().formatEpochTime(order.getUpLastStopEtaTimestamp().toString(), order.getUpFirstStopEtaTimezone()) + ":00" : "";

                            AppController.getInstance().setCouponCode(arrivalDateTime);
                            AppController.getInstance().setPaymentId(departureDateTime);
                            ReschedulePresenter le = new ReschedulePresenter(getContext(PassAdapter.this), new ResponseCallback() {
                                @Override
                                public void onResult(final JSONObject responseJson, int responseCode) {
                                    try {
                                        if (responseJson != null) {
                                            // A 200 reply opens RescheduleActivity with the raw
                                            // JSON and the onward stops' coordinates. A 400 shows
                                            // the reply's msg or the reschedule error text. Any
                                            // other code shows the reschedule error text. A null
                                            // reply shows nothing.
                                            if (responseCode == 200) {
                                                Intent intent = new Intent(getContext(PassAdapter.this), RescheduleActivity.class);
                                                intent.putExtra("rescheduleObject", responseJson.toString());
                                                intent.putExtra("srcLatLong", order.getUpFirstStopLatLong());
                                                intent.putExtra("destLatLong", order.getUpLastStopLatLong());
                                                getContext(PassAdapter.this).startActivity(intent);
                                            } else if (responseCode == 400) {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AlertBuilder mBuilder = new AlertBuilder(getContext(PassAdapter.this));
                                                        mBuilder.setTitle("");
                                                        mBuilder.setPositiveButton(R.string.ok_alert, null);
                                                        if (responseJson.has("msg")) {
                                                            try {
                                                                mBuilder.setMessage(responseJson.getString("msg"));
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        } else
                                                            mBuilder.setMessage(getContext(PassAdapter.this).getString(R.string.reschedule_500_error));
                                                        mBuilder.show();
                                                    }
                                                });
                                            } else {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AlertBuilder mBuilder = new AlertBuilder(getContext(PassAdapter.this));
                                                        mBuilder.setTitle("");
                                                        mBuilder.setPositiveButton(R.string.ok_alert, null);
                                                        try {
                                                            mBuilder.setMessage(getContext(PassAdapter.this).getString(R.string.reschedule_500_error));
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        mBuilder.show();
                                                    }
                                                });
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // fetchDetails starts the request, and its result comes back through
                            // the callback defined above.
                            le.fetchDetails(order.getPassReference(), email);
                        }
                    } else {
                        String email = "";
                        try {
                            Cursor userCursor = getContext(PassAdapter.this).getContentResolver().query(CommuterContract.COMMUTERS_URI,
                                    null, null, null, null);
                            if (userCursor != null && userCursor.moveToFirst())
                                email = userCursor.getString(userCursor.getColumnIndexOrThrow("email"));
                            if (userCursor != null)
                                userCursor.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        logRescheduleEvent(order);
                        String arrivalDateTime = order.getUpFirstStopEtaTimestamp() != null ? new AppUtils().formatEpochTime(order.getUpFirstStopEtaTimestamp().toString(), order.getUpFirstStopEtaTimezone()) + ":00" : "";
                        String departureDateTime = order.getUpLastStopEtaTimestamp() != null ? new AppUtils().formatEpochTime(order.getUpLastStopEtaTimestamp().toString(), order.getUpFirstStopEtaTimezone()) + ":00" : "";
                        AppController.getInstance().setCouponCode(arrivalDateTime);
                        AppController.getInstance().setPaymentId(departureDateTime);
                        ReschedulePresenter le = new ReschedulePresenter(getContext(PassAdapter.this),
                                new ResponseCallback() {
                                    @Override
                                    public void onResult(final JSONObject responseJson, int responseCode) {
                                        try {
                                            if (responseJson != null) {
                                                // This copy of the flow handles only 200 and 400. A
                                                // 400 without msg shows the transaction-failure
                                                // text, and other codes show nothing.
                                                if (responseCode == 200) {
                                                    Intent intent = new Intent(getContext(PassAdapter.this), RescheduleActivity.class);
                                                    intent.putExtra("rescheduleObject", responseJson.toString());
                                                    intent.putExtra("srcLatLong", order.getUpFirstStopLatLong());
                                                    intent.putExtra("destLatLong", order.getUpLastStopLatLong());
                                                    getContext(PassAdapter.this).startActivity(intent);
                                                } else if (responseCode == 400) {
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            AlertBuilder mBuilder = new AlertBuilder(getContext(PassAdapter.this));
                                                            mBuilder.setTitle("");
                                                            mBuilder.setPositiveButton(R.string.ok_alert, null);
                                                            if (responseJson.has("msg")) {
                                                                try {
                                                                    mBuilder.setMessage(responseJson.getString("msg"));
                                                                } catch (JSONException e) {
                                                                    mBuilder.setMessage(getContext(PassAdapter.this).getString(R.string.transaction_fail));
                                                                }
                                                            } else
                                                                mBuilder.setMessage(getContext(PassAdapter.this).getString(R.string.transaction_fail));
                                                            mBuilder.show();
                                                        }
                                                    });
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                        le.fetchDetails(order.getPassReference(), email);
                    }
                }
            });

            holder.routeTrack.setTag(ticket);
            holder.routeTrack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // canTrack is one flag for the whole adapter, not per row. While one tracking
                    // request is being prepared or is in flight, taps on every row's track button
                    // are ignored. It is set back to true by handleTrackResponse, by the catch
                    // below, and by the error listener.
                    if (canTrack) {
                        try {
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext(PassAdapter.this));
                            mFirebaseAnalytics.logEvent(getContext(PassAdapter.this).getString(R.string.analytics_track_bus_list), null);
                            AppController.getInstance().cleverTap.pushEvent(getContext(PassAdapter.this).getString(R.string.analytics_track_bus_list));

                            canTrack = false;
                            TicketRecord data = (TicketRecord) v.getTag();
                            // True only for passes with both legs. The branch picks the onward or
                            // the return leg by comparing the current time with the onward leg's
                            // last-stop time.
                            if (data.isRefundable()) {
                                // Both formatters use the default timezone; ft reads the US
                                // AM/PM marker that formatTime12h writes. Formatting
                                // the current time and parsing it back drops seconds and
                                // milliseconds, so currentTime is minute-precise and today is
                                // local midnight. The equals and before comparisons work at those
                                // granularities.
                                SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US);
                                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                                Date date = null, currentTime = null;
                                Date tripDate = null, today = null;

                                try {
                                    // The cutoff is today's date joined with the onward leg's last
                                    // stop time (boardingPoint, as the share builder reads it) and
                                    // read as "yyyy-MM-dd hh:mm a". A ParseException leaves this and
                                    // the later dates null. The comparisons below then throw into
                                    // the outer catch, which re-enables tracking.
                                    date = ft.parse(dateFormatter.format(new Date()) + " " + data.getBoardingPoint());
                                    currentTime = ft.parse(ft.format(new Date()));
                                    tripDate = dateFormatter.parse(data.getVehicleId());
                                    today = dateFormatter.parse(dateFormatter.format(new Date()));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                if (data.getStatus().equals("date")) {
                                    // A date pass travelling today tracks the onward leg until the
                                    // onward end time and the return leg after it. With
                                    // boardingPoint "09:00 AM" and the time 08:10 AM, currentTime
                                    // is before date, so the up id is sent. At 09:00 AM itself
                                    // before() is false, so the down id is sent. For "L" routes
                                    // the name is the leg's stop label; otherwise it is the route
                                    // name.
                                    if (tripDate.equals(today)) {
                                        if (currentTime.before(date))
                                            requestTracking(data.getTicketId(), data.getDepartureEpoch(),
                                                    (data.getOperatorCode().equalsIgnoreCase("L") ?
                                                            data.getQrData() : data.getSeatLabel()), data.getTerminal());
                                        else
                                            requestTracking(data.getTicketId(), data.getArrivalEpoch(),
                                                    (data.getOperatorCode().equalsIgnoreCase("L") ?
                                                            data.getTripName() : data.getSeatLabel()), data.getTerminal());
                                    } else if (data.getOperatorCode().equalsIgnoreCase("L")) {
                                        // On other days an "L" route tracks the onward leg for
                                        // future trips and the return leg for past ones. Other
                                        // route types take the onward leg under the route name.
                                        if (tripDate.after(today))
                                            requestTracking(data.getTicketId(), data.getDepartureEpoch(), data.getQrData(), data.getTerminal());
                                        else
                                            requestTracking(data.getTicketId(), data.getArrivalEpoch(), data.getTripName(), data.getTerminal());
                                    } else
                                        requestTracking(data.getTicketId(), data.getDepartureEpoch(),
                                                (data.getOperatorCode().equalsIgnoreCase("L") ?
                                                        data.getQrData() : data.getSeatLabel()), data.getTerminal());
                                } else {
                                    // Non-date passes compare only the time of day. The onward leg
                                    // is tracked each day until its end time and the return leg
                                    // after it, both under the route name.
                                    if (currentTime.before(date))
                                        requestTracking(data.getTicketId(), data.getDepartureEpoch(), data.getSeatLabel(), data.getTerminal());
                                    else
                                        requestTracking(data.getTicketId(), data.getArrivalEpoch(), data.getSeatLabel(), data.getTerminal());
                                }
                            } else {
                                // Passes with one leg use the up id when it is non-null and
                                // non-zero, and the down id otherwise. For "L" routes the name
                                // follows the same choice between the onward and return labels;
                                // other routes use the route name.
                                requestTracking(data.getTicketId(),
                                        (data.getDepartureEpoch() != null && data.getDepartureEpoch() != 0) ?
                                                data.getDepartureEpoch() : data.getArrivalEpoch(),
                                        (data.getOperatorCode().equalsIgnoreCase("L")) ?
                                                (data.getDepartureEpoch() != null && data.getDepartureEpoch() != 0) ?
                                                        data.getQrData() : data.getTripName() : data.getSeatLabel(),
                                        data.getTerminal());
                            }
                        } catch (Exception e) {
                            canTrack = true;
                            e.printStackTrace();
                        }
                    }
                }
            });


            holder.pickStopName.setOnClickListener(this);
            holder.dropStopName.setOnClickListener(this);
            // The order id is kept as the tag and parsed back from its string form, then sent to
            // PassDetail as a long extra named passId.
            holder.showDetail.setTag(order.getOrderId());
            holder.showDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long orderId = Long.valueOf(v.getTag().toString());
                    Intent intent = new Intent(getContext(PassAdapter.this), PassDetail.class);
                    intent.putExtra("passId", orderId);
                    getContext(PassAdapter.this).startActivity(intent);


                }
            });
            // The pick and drop stop-detail links open WebViewActivity with the onward leg's first
            // or last stop path.
            holder.stopDetailsPick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(PassAdapter.this), WebViewActivity.class);
                    intent.putExtra("stopPath", order.getUpFirstStopPath());
                    getContext(PassAdapter.this).startActivity(intent);
                }
            });
            holder.stopDetailsDrop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(PassAdapter.this), WebViewActivity.class);
                    intent.putExtra("stopPath", order.getUpLastStopPath());
                    getContext(PassAdapter.this).startActivity(intent);
                }
            });
            holder.uberBookLayout.setTag(order.getOrderId());
            holder.uberBookLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs the tap through AppUtils, then opens the booking popup activity with
                    // the order id as upOrderId and the my-passes screen name as its origin.
                    new AppUtils().trackUberClick(getContext(PassAdapter.this));
                    long orderId = Long.valueOf(v.getTag().toString());
                    Intent intent = new Intent(getContext(PassAdapter.this), BookUberPopup.class);
                    intent.putExtra("upOrderId", orderId);
                    intent.putExtra("fromWhichScreen", getContext(PassAdapter.this).getResources().getString(R.string.my_passes));
                    getContext(PassAdapter.this).startActivity(intent);
                }
            });
            holder.exploreAddOnCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the commuter email in the same way as the reschedule flow, then
                    // requests the order's add-on details from TripOrderApi by pass reference and
                    // email.
                    String email = "";
                    try {
                        Cursor userCursor = getContext(PassAdapter.this).getContentResolver().query(CommuterContract.COMMUTERS_URI,
                                null, null, null, null);
                        if (userCursor != null && userCursor.moveToFirst())
                            email = userCursor.getString(userCursor.getColumnIndexOrThrow("email"));
                        if (userCursor != null)
                            userCursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final TripOrderApi mApi = new TripOrderApi(getContext(PassAdapter.this),
                            new RefundResultListener() {
                                @Override
                                public void onResult(final JSONObject responseJson, int responseCode) {
                                    if (null != responseJson) {
                                        // A 200 reply opens the add-ons payment summary with the
                                        // reply JSON and the currency. The stop ids and up leg id
                                        // are added only when the pass has an up leg, so a
                                        // return-only pass sends none. A 400 shows msg or the
                                        // generic error. Any other code, or a null reply, shows
                                        // the generic error, posted to the main looper.
                                        if (responseCode == 200) {
                                            Intent intent = new Intent(getContext(PassAdapter.this), LuggageAddOnsPaymentSummary.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("addOnOrderStr", responseJson.toString());
                                            if (order.getUpId() != null) {
                                                bundle.putLong("firstStopId", order.getUpFirstStopId());
                                                bundle.putLong("lastStopId", order.getUpLastStopId());
                                                bundle.putLong("upId", order.getUpId());
                                            }
                                            bundle.putString("currencySymbol", order.getCurrency());
                                            intent.putExtras(bundle);
                                            getContext(PassAdapter.this).startActivity(intent);
                                        } else if (responseCode == 400) {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertBuilder mBuilder = new AlertBuilder(getContext(PassAdapter.this));
                                                    mBuilder.setTitle("");
                                                    mBuilder.setPositiveButton(R.string.ok_alert, null);
                                                    if (responseJson.has("msg")) {
                                                        try {
                                                            mBuilder.setMessage(responseJson.getString("msg"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else
                                                        mBuilder.setMessage(getContext(PassAdapter.this).getString(R.string.cancel_500_error));
                                                    mBuilder.show();
                                                }
                                            });
                                        } else {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertBuilder mBuilder = new AlertBuilder(getContext(PassAdapter.this));
                                                    mBuilder.setTitle("");
                                                    mBuilder.setPositiveButton(R.string.ok_alert, null);
                                                    mBuilder.setMessage(getContext(PassAdapter.this).getString(R.string.cancel_500_error));
                                                    mBuilder.show();
                                                }
                                            });
                                        }
                                    } else {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertBuilder mBuilder = new AlertBuilder(getContext(PassAdapter.this));
                                                mBuilder.setTitle("");
                                                mBuilder.setPositiveButton(R.string.ok_alert, null);
                                                mBuilder.setMessage(getContext(PassAdapter.this).getString(R.string.cancel_500_error));
                                                mBuilder.show();
                                            }
                                        });
                                    }
                                }
                            });
                    mApi.fetchOrderDetails(order.getPassReference(), email);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public PassViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the card against the parent without attaching it, because RecyclerView attaches
        // item views itself. Every row uses this one layout whatever the viewType.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pass_black_layout,
                parent, false);
        PassViewHolder holder = new PassViewHolder(view);
        return holder;
    }

    /**
     * Looks up every card view once per holder and wires the four expand/collapse sections here
     * rather than in bind. Their open state therefore belongs to the holder and carries over to
     * whichever pass is bound into it next.
     */
    public class PassViewHolder extends RecyclerView.ViewHolder
    {
        public TextView passType, noOfAdult, routeTrack, shareEta, rescheduleButton, cancelButton, date, dateMonth, year,
                routeName, routeDownName, pickTime, pickTimeSuffix, pickStopName, pickPinCode, dropTime, dropTimeSuffix, dropStopName,
                dropPinCode, returnPickTime, returnPickTimeSuffix, returnPickStopName, returnPickPinCode, returnDropTime, returnDropTimeSuffix, returnDropStopName,
                returnDropPinCode, ticketPickup, returnTicketPickup, departureText, returnText, showDetail;
        public LinearLayout returnLayout, onwardsLayout, ticketHeader, llMain, trackRouteLayout, uberBookLayout, bookUber, directionLayout, llMyPassDtod,
                llTicketDetails, llSpecialNeeds, llLuggagePolicy, llRefundPolicy, directionLayoutLl;
        public RelativeLayout rlMyPassDtod;
        public TextView tvShowDetails, tvMyPassDtodBooked, tvSpecialNeeds, directionText, referenceNo, purchasingDate, amountValue, passengerName,
                transportProvider, tcktPaidAmount, walletAmount, amountHeader, qrText;
        public LinearLayout walletPriceSection, llTicketDetailsExpand, llSpecialNeedsExpand, llLuggagePolicyExpand, llRefundPolicyExpand;
        public ImageView cancelLogo, ivTicketDetails, ivSpecialNeeds, ivLuggagePolicy, ivReschedulePolicy;
        public SimpleDraweeView ivQrCode;
        public TextView stopDetailsPick, stopDetailsDrop, reschedulePolicyText, luggagePolicyText;
        public View divider, dividerTrackShare;
        public RecyclerView acquiredLuggageList;
        public TextView acquiredLuggageText;
        public TextView passDateText;
        public CardView exploreAddOnCard;
        public View exploreDivider;

        LinearLayout pointerPassLayout;
        LinearLayout transferTagLayout;
        TextView transferStopText, transferEtaText;

        public PassViewHolder(View itemView) {
            super(itemView);
            // Each cast assumes the view type declared in the layout. A mismatch fails with
            // ClassCastException when the holder is created.
            passType = (TextView) itemView.findViewById(R.id.pass_type);
            noOfAdult = (TextView) itemView.findViewById(R.id.no_of_adult);
            routeTrack = (TextView) itemView.findViewById(R.id.route_track);
            shareEta = (TextView) itemView.findViewById(R.id.share_eta);
            rescheduleButton = (TextView) itemView.findViewById(R.id.reschedule);
            cancelButton = (TextView) itemView.findViewById(R.id.cancel);
            date = (TextView) itemView.findViewById(R.id.date);
            dateMonth = (TextView) itemView.findViewById(R.id.date_month);
            year = (TextView) itemView.findViewById(R.id.year);
            routeName = (TextView) itemView.findViewById(R.id.route_name);
            routeDownName = (TextView) itemView.findViewById(R.id.route_down_name);
            pickTime = (TextView) itemView.findViewById(R.id.pick_time);
            pickTimeSuffix = (TextView) itemView.findViewById(R.id.pick_time_suffix);
            pickStopName = (TextView) itemView.findViewById(R.id.pick_stop_name);
            pickPinCode = (TextView) itemView.findViewById(R.id.pick_pin_code);
            dropTime = (TextView) itemView.findViewById(R.id.drop_time);
            dropTimeSuffix = (TextView) itemView.findViewById(R.id.drop_time_suffix);
            dropStopName = (TextView) itemView.findViewById(R.id.drop_stop_name);
            dropPinCode = (TextView) itemView.findViewById(R.id.drop_pin_code);
            returnPickTime = (TextView) itemView.findViewById(R.id.retrn_pick_time);
            returnPickTimeSuffix = (TextView) itemView.findViewById(R.id.retrn_pick_time_suffix);
            returnPickStopName = (TextView) itemView.findViewById(R.id.retrn_pick_stop_name);
            returnPickPinCode = (TextView) itemView.findViewById(R.id.retrn_pick_pin_code);
            returnDropTime = (TextView) itemView.findViewById(R.id.retrn_drop_time);
            returnDropTimeSuffix = (TextView) itemView.findViewById(R.id.retrn_drop_time_suffix);
            returnDropStopName = (TextView) itemView.findViewById(R.id.retrn_drop_stop_name);
            returnDropPinCode = (TextView) itemView.findViewById(R.id.retrn_drop_pin_code);
            returnLayout = (LinearLayout) itemView.findViewById(R.id.retrn);
            onwardsLayout = (LinearLayout) itemView.findViewById(R.id.onwards);
            divider = (View) itemView.findViewById(R.id.divider);
            ticketHeader = (LinearLayout) itemView.findViewById(R.id.ticket_header);
            llMain = (LinearLayout) itemView.findViewById(R.id.ll_main);
            trackRouteLayout = (LinearLayout) itemView.findViewById(R.id.track_route_layout);
            cancelLogo = (ImageView) itemView.findViewById(R.id.cancel_logo);
            ticketPickup = (TextView) itemView.findViewById(R.id.ticket_pickup);
            returnTicketPickup = (TextView) itemView.findViewById(R.id.return_ticket_pickup);

            departureText = (TextView) itemView.findViewById(R.id.departure_text);
            returnText = (TextView) itemView.findViewById(R.id.return_text);
            showDetail = (TextView) itemView.findViewById(R.id.show_detail);
            uberBookLayout = (LinearLayout) itemView.findViewById(R.id.uber_book_layout);
            bookUber = (LinearLayout) itemView.findViewById(R.id.book_uber);
            directionLayout = (LinearLayout) itemView.findViewById(R.id.direction_layout);
            llMyPassDtod = (LinearLayout) itemView.findViewById(R.id.ll_my_pass_dtod);
            rlMyPassDtod = (RelativeLayout) itemView.findViewById(R.id.rl_my_pass_dtod);
            tvShowDetails = (TextView) itemView.findViewById(R.id.tv_show_details);
            tvMyPassDtodBooked = (TextView) itemView.findViewById(R.id.tv_my_pass_dtod_booked);
            llTicketDetails = (LinearLayout) itemView.findViewById(R.id.ll_ticket_details);
            llSpecialNeeds = (LinearLayout) itemView.findViewById(R.id.ll_special_needs);
            llLuggagePolicy = (LinearLayout) itemView.findViewById(R.id.ll_luggage_policy);
            llRefundPolicy = (LinearLayout) itemView.findViewById(R.id.ll_refund_policy);
            tvSpecialNeeds = (TextView) itemView.findViewById(R.id.tv_special_needs);
            directionText = (TextView) itemView.findViewById(R.id.direction_TV);
            directionLayoutLl = (LinearLayout) itemView.findViewById(R.id.direction_ll);

            referenceNo = (TextView) itemView.findViewById(R.id.reference_no);
            purchasingDate = (TextView) itemView.findViewById(R.id.purchasing_date);
            amountValue = (TextView) itemView.findViewById(R.id.amount_value);
            passengerName = (TextView) itemView.findViewById(R.id.passenger_name);
            transportProvider = (TextView) itemView.findViewById(R.id.transport_provider);
            tcktPaidAmount = (TextView) itemView.findViewById(R.id.tckt_paid_amount);
            walletPriceSection = (LinearLayout) itemView.findViewById(R.id.wallet_price_section);
            walletAmount = (TextView) itemView.findViewById(R.id.wallet_amount);
            amountHeader = (TextView) itemView.findViewById(R.id.amount_header);
            qrText = (TextView) itemView.findViewById(R.id.Qr_tv);

            ivTicketDetails = (ImageView) itemView.findViewById(R.id.iv_ticket_details);
            ivSpecialNeeds = (ImageView) itemView.findViewById(R.id.iv_special_needs);
            ivLuggagePolicy = (ImageView) itemView.findViewById(R.id.iv_luggage_policy);
            ivReschedulePolicy = (ImageView) itemView.findViewById(R.id.iv_reschedule_policy);
            ivQrCode = (SimpleDraweeView) itemView.findViewById(R.id.iv_qr_code);
            stopDetailsPick = (TextView) itemView.findViewById(R.id.stop_details_pick);
            stopDetailsDrop = (TextView) itemView.findViewById(R.id.stop_details_drop);
            llTicketDetailsExpand = (LinearLayout) itemView.findViewById(R.id.ll_ticket_details_expand);
            llSpecialNeedsExpand = (LinearLayout) itemView.findViewById(R.id.ll_special_needs_expand);
            llLuggagePolicyExpand = (LinearLayout) itemView.findViewById(R.id.ll_luggage_policy_expand);
            llRefundPolicyExpand = (LinearLayout) itemView.findViewById(R.id.ll_refund_policy_expand);
            reschedulePolicyText = (TextView) itemView.findViewById(R.id.reschedule_policy_text);
            luggagePolicyText = (TextView) itemView.findViewById(R.id.luggage_policy_text);
            dividerTrackShare = (View) itemView.findViewById(R.id.divider_track_share);

            acquiredLuggageList = (RecyclerView) itemView.findViewById(R.id.acquired_luggage_rc);
            acquiredLuggageText = (TextView) itemView.findViewById(R.id.acquired_luggage_tv);
            pointerPassLayout = (LinearLayout) itemView.findViewById(R.id.pointer_pass_ll);
            transferTagLayout = (LinearLayout) itemView.findViewById(R.id.transfer_tag_ll);
            transferStopText = (TextView) itemView.findViewById(R.id.transfer_stop_tv);
            transferEtaText = (TextView) itemView.findViewById(R.id.transfer_eta_tv);

            passDateText = (TextView) itemView.findViewById(R.id.pass_date_tv);

            exploreAddOnCard = (CardView) itemView.findViewById(R.id.explore_add_on_cv);
            exploreDivider = (View) itemView.findViewById(R.id.explore_divider);
            //clickables
            llTicketDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each toggle flips its body between VISIBLE and GONE, then picks the icon
                    // from the new state: the collapse icon when open and the expand icon when
                    // closed.
                    llTicketDetailsExpand.setVisibility(llTicketDetailsExpand.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    ivTicketDetails.setImageResource(llTicketDetailsExpand.getVisibility() == View.VISIBLE ? R.drawable.discount_breakup_collapse : R.drawable.discount_breakup_expand);
                }
            });
            llSpecialNeeds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // tvSpecialNeeds holds the refund policy text that the binder set from index
                    // 1. Expanding it re-wraps that text as described below.
                    llSpecialNeedsExpand.setVisibility(llSpecialNeedsExpand.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    ivSpecialNeeds.setImageResource(llSpecialNeedsExpand.getVisibility() == View.VISIBLE ? R.drawable.discount_breakup_collapse : R.drawable.discount_breakup_expand);
                    SpannableString content = new SpannableString(tvSpecialNeeds.getText());
                    // Characters 76 to 89 of the text are colored when the text is at least 89
                    // characters long. Each expand tap wraps the text again and
                    // replaces the text's click listener.
                    if (content.length() >= 89)
                        content.setSpan(new ForegroundColorSpan(getContext(PassAdapter.this).getResources().getColor(R.color.color_4eab50)), 76, 89, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvSpecialNeeds.setText(content);
                    tvSpecialNeeds.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping the text sends an octet-stream ACTION_SEND with a fixed
                            // recipient, subject and body through the chooser. The catch shows a
                            // short toast when no activity is found.
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("application/octet-stream");
                            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"pr@busline.example"});
                            i.putExtra(Intent.EXTRA_SUBJECT, "Your subject");
                            i.putExtra(Intent.EXTRA_TEXT, "Email message goes here");
                            try {
                                getContext(PassAdapter.this).startActivity(Intent.createChooser(i, "Send mail..."));
                                Log.i("Finished", "");
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(getContext(PassAdapter.this),
                                        "There is no email client installed.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            llLuggagePolicy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    llLuggagePolicyExpand.setVisibility(llLuggagePolicyExpand.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    ivLuggagePolicy.setImageResource(llLuggagePolicyExpand.getVisibility() == View.VISIBLE ? R.drawable.discount_breakup_collapse : R.drawable.discount_breakup_expand);
                }
            });
            llRefundPolicy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    llRefundPolicyExpand.setVisibility(llRefundPolicyExpand.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    ivReschedulePolicy.setImageResource(llRefundPolicyExpand.getVisibility() == View.VISIBLE ? R.drawable.discount_breakup_collapse : R.drawable.discount_breakup_expand);
                }
            });

            // Every section starts collapsed with the expand icon. This runs only when the holder
            // is created, not on each bind.
            llTicketDetailsExpand.setVisibility(View.GONE);
            llSpecialNeedsExpand.setVisibility(View.GONE);
            llLuggagePolicyExpand.setVisibility(View.GONE);
            llRefundPolicyExpand.setVisibility(View.GONE);
            ivTicketDetails.setImageResource(R.drawable.discount_breakup_expand);
            ivSpecialNeeds.setImageResource(R.drawable.discount_breakup_expand);
            ivLuggagePolicy.setImageResource(R.drawable.discount_breakup_expand);
            ivReschedulePolicy.setImageResource(R.drawable.discount_breakup_expand);
        }

    }

    /**
     * Receives the parsed tracking reply from sendRouteRequest together with the values that
     * requestTracking chose. Every path, including the catch, sets canTrack back to true.
     */
    public void handleTrackResponse(JSONObject response, Long passId, Long key, CharSequence name, String passReference) {
        try {
            // Only statusCode 200 opens TripMap. Every other code re-enables tracking and shows a
            // dialog; 204 with errorMsg shows that message. Every dialog path here deletes the cached
            // route rows for key before showing.
            if (response.has("statusCode") && response.getInt("statusCode") == 200) {
                // On success the result object is passed on as a JSON string, with the leg key,
                // the order id, the route label and the pass reference (the last only when
                // non-null). TripMap is started with the clear-top and clear-task flags.
                JSONObject body = response.getJSONObject("result");

                Intent intent = new Intent(context, TripMap.class);

                intent.putExtra("key", key);
                intent.putExtra("passId", passId);

                intent.putExtra("result", body.toString());
                intent.putExtra("routeName", name);
                if (passReference != null) {
                    intent.putExtra("passReference", passReference);
                }
                // Finally, let's start next activity
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                canTrack = true;
                context.startActivity(intent);
            } else if (response.has("statusCode") && response.getInt("statusCode") == 204) {
                canTrack = true;
                if (response.has("errorMsg"))
                    showMessageDialog(key, response.getString("errorMsg"), true);
                else
                    showConnectionError(key, true);
            } else {
                canTrack = true;
                showConnectionError(key, true);
            }
        } catch (Exception e) {
            canTrack = true;
            e.printStackTrace();
        }
    }

    /**
     * Pushes one reschedule event through the event pusher on AppController, with the route type,
     * onward stop names, times and ticket price. trip_type is always "One way", and departure_date
     * and pick_time both carry the onward first-stop ETA. A failure is only logged, so the
     * reschedule request still goes out.
     */
    void logRescheduleEvent(GetMyPasses order) {
        try {
            Map<String, Object> productObj = new HashMap<>();
            productObj.put("source_name", "Reschedule");
            productObj.put("trip_type", "One way");

            productObj.put("route_type", order.getRouteType());
            productObj.put("pick_stop_name", order.getUpFirstStopName());
            productObj.put("drop_stop_name", order.getUpLastStopName());
            productObj.put("departure_date", order.getUpFirstStopEta());
            productObj.put("pick_time", order.getUpFirstStopEta());
            productObj.put("drop_time", order.getUpLastStopEta());
            productObj.put("ticket_price", order.getAmountInUsd());
            productObj.put("app_version", "1.10.1.20250512");
            productObj.put("app_os", "Android");
            AppController.getInstance().cleverTap.pushEvent(context.getString(R.string.analytics_reschedule_button), productObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows message in an alert with one neutral button that closes it, and touches outside the
     * dialog do not close it. When shouldDelete is true, it first deletes the stop rows whose
     * route_id equals key from the stops provider. The key is written into the where clause as its
     * decimal text, for example route_id=4521.
     */
    public void showMessageDialog(final Long key, String message, boolean shouldDelete) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        if (shouldDelete) {
            String where = "route_id=" + key;
            context.getContentResolver().delete(CommuterContract.STOPS_URI, where, null);
            dialog.setMessage(message);
        } else {
            dialog.setMessage(message);
        }

        dialog.setButton(Dialog.BUTTON_POSITIVE, context.getResources().getString(R.string.text_neutral_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onClick(View v) {

    }


    /**
     * Has the same dialog shape as showMessageDialog. With shouldDelete true it deletes the key's
     * stop rows and shows the server-error text. With false it shows the internet-connection text
     * and deletes nothing. Within this adapter it is called only with true.
     */
    public void showConnectionError(final Long key, boolean shouldDelete) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        if (shouldDelete) {
            String where = "route_id=" + key;
            context.getContentResolver().delete(CommuterContract.STOPS_URI, where, null);
            dialog.setMessage(context.getResources().getString(R.string.server_error));
        } else {
            dialog.setMessage(context.getResources().getString(R.string.internet_connection_error));
        }

        dialog.setButton(Dialog.BUTTON_POSITIVE, context.getResources().getString(R.string.text_neutral_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
