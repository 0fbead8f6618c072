/*
 * Turns user actions and server responses into analytics events. Each public log method runs at
 * one point in a screen's flow, maps int codes, flags, view ids or JSON fields to fixed property
 * values, and sends the result at once. No state is kept between calls apart from the activity and
 * Firebase instance set in the constructor, so calls need no order. Simple UI events go to
 * Firebase and to the cleverTap client held by AppController together. Charge and d2d events read
 * JSONObject responses and TripBooking getters, build only a map and end in sendEvent. Most JSON
 * methods catch and print every exception, so a malformed response loses the whole event without
 * the caller knowing, while several UI methods have no try and let a null string argument throw.
 */
package app.util;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.PaymentSummaryActivity;
import com.obretor.commuter.activity.WalletPaymentSummary;
import com.obretor.commuter.models.TripBooking;
import com.obretor.commuter.webservices.AppController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds analytics events for one Activity. Most methods fill a Firebase Bundle and a Map with the
 * same keys and values and send both, so a key or value change must be made in both. Event names
 * are read from the activity's string resources at call time. Methods that end in sendEvent or
 * call cleverTap.pushEvent directly send only the map.
 */
public class AnalyticsTracker {
    /**
     * The screen this tracker was built for. Event names and many property values are resolved
     * through it with getString, so they come from this activity's resources.
     * logOpenActivationPopup, logResendActivationCode and logActivateWallet also pick their
     * screen_name from its runtime class.
     */
    Activity activity;
    /**
     * Fetched once in the constructor and reused by each Firebase call. Methods that end in
     * sendEvent or call cleverTap.pushEvent directly never touch it.
     */
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Parses date with the pattern passed as outputFormat, which here serves as the input pattern,
     * and returns the Date or null. Text that fails to parse, including the empty string optString
     * returns for a missing key, prints the ParseException and yields null, so the caller puts a
     * null value into its map instead of failing. A null date is not a ParseException and escapes
     * this method as a NullPointerException.
     */
    public static Date parseDate(String date, String outputFormat) {
        // A new SimpleDateFormat is built on each call, so no formatter instance is shared between
        // calls or threads. It is lenient by default, and parse reads from the start of the text
        // and may stop before its end, so trailing characters after a match are ignored.
        SimpleDateFormat inputParser = new SimpleDateFormat(outputFormat);
        Date dateValue = null;
        try {
            dateValue = inputParser.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateValue;
    }

    /**
     * Keeps the activity and fetches the FirebaseAnalytics instance through it; nothing is sent
     * here.
     */
    public AnalyticsTracker(Activity activity) {
        this.activity = activity;
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Logs a completed login three times: Firebase's standard LOGIN event, the custom login-done
     * Firebase event with the same bundle, and the cleverTap event with the map. loginMedium has
     * no null check and there is no try, so a null value throws NullPointerException out of this
     * method before anything is sent.
     */
    public void logLoginDone(String loginMedium) {

        Map<String, Object> properties = new HashMap<>();
        Bundle bundleMap = new Bundle();

        // Normalizes medium to one of four fixed values, compared ignoring case. "FB" becomes "fb"
        // and "Google" becomes "google", and anything else, for example "email" or "", falls to
        // "metroline".
        if (loginMedium.equalsIgnoreCase("fb")) {
            properties.put("medium", "fb");
            bundleMap.putString("medium", "fb");
        } else if (loginMedium.equalsIgnoreCase("google")) {
            properties.put("medium", "google");
            bundleMap.putString("medium", "google");
        } else if (loginMedium.equalsIgnoreCase("guest")) {
            properties.put("medium", "guest");
            bundleMap.putString("medium", "guest");
        } else {
            properties.put("medium", "metroline");
            bundleMap.putString("medium", "metroline");
        }
        // The raw loginMedium, unlike the normalized medium, goes under method before both
        // Firebase calls; the cleverTap map never gets a method key. For loginMedium "Email" the
        // bundle holds medium "metroline" and method "Email".
        bundleMap.putString("method", loginMedium);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundleMap);
        // Uses the same bundle as the LOGIN call, so both Firebase events carry medium and method;
        // only the event name, read from the login-done resource, differs.
        firebaseAnalytics.logEvent(activity.getString(R.string.analytics_login_done), bundleMap);
        AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_login_done), properties);
    }

    /**
     * Maps sourceId 1, 2 or 3 to the screen that led to the forgot-details link. Any other id
     * leaves both the bundle and the map empty.
     */
    public void logForgotLoginDetail(int sourceId) {
        Map<String, Object> properties = new HashMap<>();
        Bundle bundleMap = new Bundle();
        switch (sourceId) {
            case 1: {
                properties.put("screen_name", "Login");
                bundleMap.putString("screen_name", "Login");
                break;
            }
            case 2: {
                properties.put("screen_name", "Change Password");
                bundleMap.putString("screen_name", "Change Password");
                break;
            }

            case 3: {
                properties.put("screen_name", "Complete Login");
                bundleMap.putString("screen_name", "Complete Login");

                break;
            }

            default:
        }

        // Both services get the event even when the switch set nothing, so an unknown sourceId
        // still counts as a forgot-details event with no screen_name.
        firebaseAnalytics.logEvent(activity.getString(R.string.analytics_forgot_login_detail), bundleMap);
        AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_forgot_login_detail), properties);
    }

    /**
     * Normalizes eventMedium exactly as logLoginDone does, so a medium rule changed there must
     * change here too. Unlike logLoginDone, the sends are guarded by an activity null check, so
     * with no activity nothing is sent. A null eventMedium still throws in the first
     * equalsIgnoreCase, before that check is reached.
     */
    public void logRegistrationDone(String eventMedium) {

        Map<String, Object> properties = new HashMap<>();
        Bundle bundleMap = new Bundle();

        if (eventMedium.equalsIgnoreCase("fb")) {
            properties.put("medium", "fb");
            bundleMap.putString("medium", "fb");
        } else if (eventMedium.equalsIgnoreCase("google")) {
            properties.put("medium", "google");
            bundleMap.putString("medium", "google");
        } else if (eventMedium.equalsIgnoreCase("guest")) {
            properties.put("medium", "guest");
            bundleMap.putString("medium", "guest");
        } else {
            properties.put("medium", "metroline");
            bundleMap.putString("medium", "metroline");
        }

        if (activity != null) {
            firebaseAnalytics.logEvent(activity.getString(R.string.analytics_registration_done), bundleMap);
            // method is put after the custom registration event has been logged and before the
            // standard SIGN_UP event. The cleverTap map never gets it.
            bundleMap.putString("method", eventMedium);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundleMap);
            AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_registration_done), properties);

        }
    }

    /**
     * Sends the charged event for a pass purchase through sendEvent, so only the map is sent and
     * no Firebase event is logged. category and currency are fixed literals; id, paidAmount and
     * payment_mode go in as given, boxed as Long, Double and String. Any exception, from the
     * resources or from reading voucher_detail, is printed and drops the whole event, base fields
     * included.
     */
    public void logPurchaseCharged(long id, double paidAmount, String payment_mode, JSONObject dataResponse) {
        try {
            Map<String, Object> properties = new HashMap<>();
            properties.put("source_name", activity.getString(R.string.checkout_result));
            properties.put("Amount", paidAmount);
            properties.put("Charged ID", id);
            properties.put("Payment mode", payment_mode);
            properties.put("category", "OBSuperSaver");
            properties.put("currency", "USD");

            // voucher_detail must be an object. getJSONObject throws rather than return null for a
            // missing key or a non-object value, and the has check keeps a missing key from
            // reaching it. A voucher_detail without voucher_id makes getLong throw, and the event
            // is lost.
            if (dataResponse != null && dataResponse.has("voucher_detail") &&
                    dataResponse.getJSONObject("voucher_detail") != null) {
                JSONObject voucherDetail = dataResponse.getJSONObject("voucher_detail");

                long voucherId = voucherDetail.getLong("voucher_id");
                properties.put("voucher_id", voucherDetail.getLong("voucher_id"));

                // Only ids 53, 54 and 55 add pass fields. Their names, rider types, ride counts,
                // discount and expiry match those sent by the first three branches of
                // logBuySuperSaverPass, so a change to one pass has to be made in both methods.
                // For example, voucher_id 54 adds SuperSaver75, frequent, 5 rides, 15 and 6. Any
                // other id sends voucher_id alone.
                if (voucherId == 53) {
                    properties.put("pass_name", "SuperSaver45");
                    properties.put("rider_type", "occasional");
                    properties.put("number_of_rides", 3);
                    properties.put("discount_per_ride", 15);
                    properties.put("months_expiry", 6);
                } else if (voucherId == 54) {
                    properties.put("pass_name", "SuperSaver75");
                    properties.put("rider_type", "frequent");
                    properties.put("number_of_rides", 5);
                    properties.put("discount_per_ride", 15);
                    properties.put("months_expiry", 6);
                } else if (voucherId == 55) {
                    properties.put("pass_name", "SuperSaver150");
                    properties.put("rider_type", "super");
                    properties.put("number_of_rides", 10);
                    properties.put("discount_per_ride", 15);
                    properties.put("months_expiry", 6);
                }
            }

            // Going through sendEvent means the map reaches cleverTap only, and the Log line tag
            // names this event.
            sendEvent(properties, activity.getString(R.string.anlytics_charged));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * source 0, 1 and 2 map to Side Drawer, Wallet and Cancellation Error; other values send the
     * event with no screen_name. Here 0 is the side drawer, while logAppWalletClick uses 1 for it,
     * so source codes are not shared between methods. Exceptions are swallowed without printing.
     */
    public void logContactUsClick(int source) {
        try {
            Bundle param = new Bundle();
            Map<String, Object> param1 = new HashMap<>();
            if (source == 0) {
                param.putString("screen_name", "Side Drawer");
                param1.put("screen_name", "Side Drawer");
            } else if (source == 1) {
                param.putString("screen_name", "Wallet");
                param1.put("screen_name", "Wallet");
            } else if (source == 2) {
                param.putString("screen_name", "Cancellation Error");
                param1.put("screen_name", "Cancellation Error");
            }
            // getResources().getString returns the same text as activity.getString used by the
            // other methods, so event names agree however they are read.
            firebaseAnalytics.logEvent(activity.getResources().getString(R.string.analytics_contact_us), param);
            AppController.getInstance().cleverTap.pushEvent(activity.getResources().getString(R.string.analytics_contact_us), param1);
        } catch (Exception e) {

        }
    }

    /**
     * screenName 1 to 4 selects the screen the signup click came from; any other value leaves
     * screen_name out. medium and platform are always added, and email only when it is not null.
     * There is no try, so a throw here reaches the caller.
     */
    public void logSignupClick(int screenName, String email, String method, String referCode) {

        Map<String, Object> properties = new HashMap<>();
        Bundle bundleMap = new Bundle();

        switch (screenName) {
            case 1: {
                properties.put("screen_name", "Signup");
                bundleMap.putString("screen_name", "Signup");
                break;
            }
            case 2: {
                properties.put("screen_name", "Social Signup");
                bundleMap.putString("screen_name", "Social Signup");
                break;
            }
            case 3: {
                properties.put("screen_name", "Deeplink");
                bundleMap.putString("screen_name", "Deeplink");

                // In the deeplink case referCode must not be null, or equalsIgnoreCase throws and
                // nothing is sent. The map gets refer_code only when it is non-empty, but the
                // bundle always gets it. For "" Firebase sees an empty refer_code and the
                // cleverTap event has none.
                if (!referCode.equalsIgnoreCase("")) {
                    properties.put("refer_code", referCode);

                }
                bundleMap.putString("refer_code", referCode);

                break;
            }
            case 4: {
                properties.put("screen_name", "Complete Signup");
                bundleMap.putString("screen_name", "Complete Signup");

                break;
            }
            default:

        }
        if (email != null) {
            properties.put("email", email);
            bundleMap.putString("email", email);
        }

        // method goes under medium as passed, without the fb/google/metroline normalization that
        // logLoginDone applies. A null method is stored as null in both sets.
        properties.put("medium", method);
        bundleMap.putString("medium", method);
        properties.put("platform", "Android");
        bundleMap.putString("platform", "Android");

        firebaseAnalytics.logEvent(activity.getString(R.string.analytics_sign_up_click), bundleMap);
        AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_sign_up_click), properties);
        // method is added after the custom Firebase event and the cleverTap.pushEvent call, so only the
        // SIGN_UP call is made with it in the bundle. SIGN_UP is also logged by
        // logRegistrationDone.
        bundleMap.putString("method", method);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundleMap);
    }

    public void logWalletFaq(String question) {

        try {
            // With no dot, index 1 is out of range; "Hello." also fails, because split drops the
            // trailing empty piece and leaves ["Hello"]. A null question throws too. In each case
            // the empty catch drops the event silently.
            question = question.split("\\.")[1];
            Map<String, Object> properties = new HashMap<>();
            Bundle bundleMap = new Bundle();

            // trim runs on each put, so both services receive the same trimmed text.
            properties.put("question", question.trim());
            bundleMap.putString("question", question.trim());
            firebaseAnalytics.logEvent(activity.getString(R.string.analytics_wallet_faq), bundleMap);
            AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_wallet_faq), properties);
        } catch (Exception e) {
        }
    }

    /**
     * isLogin true reports the Login screen as source and false the Complete Login screen; nothing
     * else varies and there is no try.
     */
    public void logLoginClick(boolean isLogin) {

        Map<String, Object> properties = new HashMap<>();
        Bundle bundleMap = new Bundle();

        if (isLogin) {
            properties.put("source", "Login");
            bundleMap.putString("source", "Login");
        } else {
            properties.put("source", "Complete Login");
            bundleMap.putString("source", "Complete Login");
        }

        firebaseAnalytics.logEvent(activity.getString(R.string.analytics_login_click), bundleMap);
        AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_login_click), properties);
    }

    /**
     * screenName 1 to 12 names the screen the user came from; other values send no screen_name.
     * The event name depends only on isSignUp: false sends the go-to-signup event and true the
     * go-to-login event, each with the same properties.
     */
    public void logGoToSignupOrLogin(int screenName, boolean isSignUp) {

        Map<String, Object> properties = new HashMap<>();
        Bundle bundleMap = new Bundle();

        switch (screenName) {

            case 1: {
                properties.put("screen_name", "My Passes");
                bundleMap.putString("screen_name", "My Passes");
                break;
            }
            case 2: {
                properties.put("screen_name", "My Coupons");
                bundleMap.putString("screen_name", "My Coupons");

                break;
            }

            case 3: {
                properties.put("screen_name", "Request Route");
                bundleMap.putString("screen_name", "Request Route");

                break;
            }


            case 4: {
                properties.put("screen_name", "My Requests");
                bundleMap.putString("screen_name", "My Requests");

                break;
            }

            case 5: {
                properties.put("screen_name", "Refer Friend");
                bundleMap.putString("screen_name", "Refer Friend");

                break;
            }

            case 6: {

                properties.put("screen_name", "Notifications");
                bundleMap.putString("screen_name", "Notifications");

                break;
            }

            case 7: {

                properties.put("screen_name", "Settings");
                bundleMap.putString("screen_name", "Settings");

                break;
            }

            case 8: {
                properties.put("screen_name", "Side Drawer");
                bundleMap.putString("screen_name", "Side Drawer");
                break;
            }

            case 9: {
                properties.put("screen_name", "Wallet");
                bundleMap.putString("screen_name", "Wallet");
                break;
            }

            case 10: {
                properties.put("screen_name", "Payment Summary");
                bundleMap.putString("screen_name", "Payment Summary");
                break;
            }

            case 11: {
                properties.put("screen_name", "Pass Summary");
                bundleMap.putString("screen_name", "Pass Summary");
                break;
            }

            case 12: {
                properties.put("screen_name", "Super Saver");
                bundleMap.putString("screen_name", "Super Saver");
                break;
            }

            default:
        }


        if (!isSignUp) {
            firebaseAnalytics.logEvent(activity.getString(R.string.analytics_go_to_signup), bundleMap);
            AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_go_to_signup), properties);
        } else {
            firebaseAnalytics.logEvent(activity.getString(R.string.analytics_go_to_login), bundleMap);
            AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_go_to_login), properties);
        }

    }

    /**
     * value 1 is reported as Success and every other value, including 0 and negatives, as Fail.
     * isBooked goes in as a real boolean, through putBoolean for Firebase and as a Boolean in the
     * map, not as a string like the other values here. Exceptions are swallowed without a trace.
     */
    public void logCancellationStatus(int value, boolean isBooked) {
        try {
            Map<String, Object> properties = new HashMap<>();
            Bundle bundleMap = new Bundle();

            if (value == 1) {
                properties.put("status", "Success");
                bundleMap.putString("status", "Success");
            } else {
                properties.put("status", "Fail");
                bundleMap.putString("status", "Fail");
            }
            properties.put("is_d2d_booked", isBooked);
            bundleMap.putBoolean("is_d2d_booked", isBooked);

            firebaseAnalytics.logEvent(activity.getString(R.string.analytics_cancellation_status), bundleMap);
            AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_cancellation_status), properties);

        } catch (Exception e) {

        }
    }

    /**
     * Two independent binary mappings. value 1 means Confirm and anything else Discard.
     * paymentMode 1 means Wallet and anything else Card, so an unknown mode such as 3 is reported
     * as Card.
     */
    public void logCancellationInitiate(int value, int paymentMode) {
        try {
            Map<String, Object> properties = new HashMap<>();
            Bundle bundleMap = new Bundle();

            if (value == 1) {
                properties.put("status", "Confirm");
                bundleMap.putString("status", "Confirm");
            } else {
                properties.put("status", "Discard");
                bundleMap.putString("status", "Discard");
            }

            if (paymentMode == 1) {
                properties.put("type", "Wallet");
                bundleMap.putString("type", "Wallet");
            } else {
                properties.put("type", "Card");
                bundleMap.putString("type", "Card");
            }

            firebaseAnalytics.logEvent(activity.getString(R.string.analytics_cancellation_initiate), bundleMap);
            AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_cancellation_initiate), properties);
        } catch (Exception e) {

        }
    }

    /**
     * The email is sent as given in both sets, with no check for null or format, under the same
     * key for both services.
     */
    public void logGuestEmailSubmit(String email) {

        Map<String, Object> properties = new HashMap<>();
        Bundle bundleMap = new Bundle();

        properties.put("guest_user_email_id", email);
        bundleMap.putString("guest_user_email_id", email);

        firebaseAnalytics.logEvent(activity.getString(R.string.analytics_continue_guest_submit), bundleMap);
        AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_continue_guest_submit), properties);
    }

    /**
     * Only the event name changes with isLogin. Both services receive null in place of a parameter
     * set, so the event carries no properties.
     */
    public void logAnotherEmailClick(boolean isLogin) {

        if (isLogin) {
            firebaseAnalytics.logEvent(activity.getString(R.string.analytics_login_another_email), null);
            AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_login_another_email), null);
        } else {
            firebaseAnalytics.logEvent(activity.getString(R.string.analytics_signup_another_email), null);
            AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_signup_another_email), null);

        }
    }

    /**
     * medium has only two outcomes: google when isGoogle is true and fb otherwise. screenName 1 to
     * 4 maps to the source screen, and any other value sends no source. These codes differ from
     * logSignupClick, where 1 is Signup rather than Login.
     */
    public void logSocialButtonClick(int screenName, boolean isGoogle) {
        Map<String, Object> properties = new HashMap<>();
        Bundle bundleMap = new Bundle();

        if (isGoogle) {
            properties.put("medium", "google");
            bundleMap.putString("medium", "google");
        } else {
            properties.put("medium", "fb");
            bundleMap.putString("medium", "fb");
        }
        switch (screenName) {
            case 1: {
                properties.put("source", "Login");
                bundleMap.putString("source", "Login");
                break;
            }
            case 2: {
                properties.put("source", "Signup");
                bundleMap.putString("source", "Signup");
                break;
            }
            case 3: {
                properties.put("source", "Deeplink");
                bundleMap.putString("source", "Deeplink");
                break;
            }
            case 4: {
                properties.put("source", "Complete Login");
                bundleMap.putString("source", "Complete Login");
                break;
            }
            default: {
            }

        }
        firebaseAnalytics.logEvent(activity.getString(R.string.analytics_social_button_click), bundleMap);
        AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_social_button_click), properties);
    }

    /**
     * isSideDrawer picks the source and isMyPasses picks the event, so the four flag combinations
     * give two events with two possible sources each. isSideDrawer false is reported as
     * Transaction Success.
     */
    public void logMyPassesOrCoupons(boolean isMyPasses, boolean isSideDrawer) {
        Map<String, Object> properties = new HashMap<>();
        Bundle bundleMap = new Bundle();

        if (isSideDrawer) {
            properties.put("source", "Side Drawer");
            bundleMap.putString("source", "Side Drawer");
        } else {
            properties.put("source", "Transaction Success");
            bundleMap.putString("source", "Transaction Success");
        }

        if (isMyPasses) {
            firebaseAnalytics.logEvent(activity.getString(R.string.analytics_my_passes), bundleMap);
            AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_my_passes), properties);
        } else {
            firebaseAnalytics.logEvent(activity.getString(R.string.analytics_my_coupons), bundleMap);
            AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_my_coupons), properties);
        }
    }

    /**
     * isPaymentSummary false reports Select Route and true reports Pass Summary as the source of
     * the voucher login click.
     */
    public void logVoucherLoginClick(boolean isPaymentSummary) {
        Map<String, Object> properties = new HashMap<>();
        Bundle bundleMap = new Bundle();

        if (!isPaymentSummary) {
            properties.put("source", "Select Route");
            bundleMap.putString("source", "Select Route");
        } else {
            properties.put("source", "Pass Summary");
            bundleMap.putString("source", "Pass Summary");
        }


        firebaseAnalytics.logEvent(activity.getString(R.string.analytics_voucher_login_click), bundleMap);
        AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_voucher_login_click), properties);
    }

    /**
     * source 1 is Side Drawer and 2 is Cancellation Success. Every other value, including 0, falls
     * to My Passes, so unlike most methods here an unknown code still yields a screen_name.
     * Exceptions are swallowed silently.
     */
    public void logAppWalletClick(int source) {
        try {
            Bundle param = new Bundle();
            Map<String, Object> param1 = new HashMap<>();
            if (source == 1) {
                param.putString("screen_name", "Side Drawer");
                param1.put("screen_name", "Side Drawer");
            } else if (source == 2) {
                param.putString("screen_name", "Cancellation Success");
                param1.put("screen_name", "Cancellation Success");
            } else {
                param.putString("screen_name", "My Passes");
                param1.put("screen_name", "My Passes");
            }
            firebaseAnalytics.logEvent(activity.getResources().getString(R.string.analytics_obretor_wallet), param);
            AppController.getInstance().cleverTap.pushEvent(activity.getResources().getString(R.string.analytics_obretor_wallet), param1);
        } catch (Exception e) {

        }
    }

    /**
     * Takes no argument and reads the screen from the activity's class. PaymentSummaryActivity and
     * WalletPaymentSummary give fixed names, and any other activity sends the event without
     * screen_name.
     */
    public void logOpenActivationPopup() {
        try {
            Bundle param = new Bundle();
            Map<String, Object> param1 = new HashMap<>();
            // instanceof checks the runtime class, so a subclass of either activity gets the same
            // name.
            if (activity instanceof PaymentSummaryActivity) {
                param.putString("screen_name", "Payment Summary");
                param1.put("screen_name", "Payment Summary");
            } else if (activity instanceof WalletPaymentSummary) {
                param.putString("screen_name", "Voucher Summary");
                param1.put("screen_name", "Voucher Summary");
            }
            firebaseAnalytics.logEvent(activity.getString(R.string.analytics_open_activation_popup), param);
            AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_open_activation_popup), param1);
        } catch (Exception e) {

        }
    }

    /**
     * screen_name values here come from string resources rather than literals, so they follow the
     * resource strings of the running locale. A positive source picks the payment or voucher
     * summary title for 1 or 2 and nothing for 3 or more. Zero or a negative source reports the
     * wallet string, but only when the activity is a MainActivity.
     */
    public void logResendActivationCode(int source) {
        try {
            Bundle param = new Bundle();
            Map<String, Object> param1 = new HashMap<>();
            if (source > 0) {
                if (source == 1) {
                    param.putString("screen_name", activity.getResources().getString(R.string.payment_summary_title));
                    param1.put("screen_name", activity.getResources().getString(R.string.payment_summary_title));
                } else if (source == 2) {
                    param.putString("screen_name", activity.getResources().getString(R.string.voucher_summary_title));
                    param1.put("screen_name", activity.getResources().getString(R.string.voucher_summary_title));
                }
            } else {
                // On this path the activity type alone decides, so calling with source 0 from any
                // other activity sends the event with no screen_name.
                if (activity instanceof MainActivity) {
                    param.putString("screen_name", activity.getResources().getString(R.string.wallet_string));
                    param1.put("screen_name", activity.getResources().getString(R.string.wallet_string));
                }
            }


            firebaseAnalytics.logEvent(activity.getResources().getString(R.string.analytics_resend_activation_code), param);
            AppController.getInstance().cleverTap.pushEvent(activity.getResources().getString(R.string.analytics_resend_activation_code), param1);
        } catch (Exception e) {

        }
    }

    /**
     * Uses the same source rules as logResendActivationCode, written out a second time, and also
     * sends the entered activation code as given.
     */
    public void logActivateWallet(String code, int source) {
        try {
            Bundle param = new Bundle();
            Map<String, Object> param1 = new HashMap<>();

            if (source > 0) {
                if (source == 1) {
                    param.putString("screen_name", activity.getResources().getString(R.string.payment_summary_title));
                    param1.put("screen_name", activity.getResources().getString(R.string.payment_summary_title));
                } else if (source == 2) {
                    param.putString("screen_name", activity.getResources().getString(R.string.voucher_summary_title));
                    param1.put("screen_name", activity.getResources().getString(R.string.voucher_summary_title));
                }
            } else {
                if (activity instanceof MainActivity) {
                    param.putString("screen_name", activity.getResources().getString(R.string.wallet_string));
                    param1.put("screen_name", activity.getResources().getString(R.string.wallet_string));
                }
            }

            // activation_code is added whatever source is, so even a source that matched no branch
            // still sends the code.
            param1.put("activation_code", code);
            param.putString("activation_code", code);
            firebaseAnalytics.logEvent(activity.getResources().getString(R.string.analytics_activate_wallet), param);
            AppController.getInstance().cleverTap.pushEvent(activity.getResources().getString(R.string.analytics_activate_wallet), param1);
        } catch (Exception e) {

        }
    }

    /**
     * source is the id of the clicked view, compared against R.id values with if/else. Each of the
     * first three passes is reached from two views, button_n and button_card_n, while the student
     * pass is reached only from button_4. Numbers go in with putInt for Firebase and as Integer in
     * the map.
     */
    public void logBuySuperSaverPass(boolean fromWallet, int source) {
        try {
            Map<String, Object> properties = new HashMap<>();
            Bundle bundleMap = new Bundle();

            // The first three passes share discount_per_ride 15, months_expiry 6 and source_name
            // super-saver, and differ in price, rider type, rides and percentage_bonus. For
            // example the button_2 pair sends pass_price 52, 5 rides and percentage_bonus 44.
            if (source == R.id.button_1 || source == R.id.button_card_1) {

                properties.put("pass_name", "SuperSaver45");
                bundleMap.putString("pass_name", "SuperSaver45");

                properties.put("pass_price", 33);
                bundleMap.putInt("pass_price", 33);

                properties.put("rider_type", "occasional");
                bundleMap.putString("rider_type", "occasional");


                properties.put("number_of_rides", 3);
                bundleMap.putInt("number_of_rides", 3);

                properties.put("discount_per_ride", 15);
                bundleMap.putInt("discount_per_ride", 15);

                properties.put("percentage_bonus", 35);
                bundleMap.putInt("percentage_bonus", 35);

                properties.put("source_name", "super-saver");
                bundleMap.putString("source_name", "super-saver");

                properties.put("months_expiry", 6);
                bundleMap.putInt("months_expiry", 6);

            } else if (source == R.id.button_2 || source == R.id.button_card_2) {

                properties.put("pass_name", "SuperSaver75");
                bundleMap.putString("pass_name", "SuperSaver75");

                properties.put("pass_price", 52);
                bundleMap.putInt("pass_price", 52);

                properties.put("rider_type", "frequent");
                bundleMap.putString("rider_type", "frequent");


                properties.put("number_of_rides", 5);
                bundleMap.putInt("number_of_rides", 5);

                properties.put("discount_per_ride", 15);
                bundleMap.putInt("discount_per_ride", 15);

                properties.put("percentage_bonus", 44);
                bundleMap.putInt("percentage_bonus", 44);

                properties.put("source_name", "super-saver");
                bundleMap.putString("source_name", "super-saver");

                properties.put("months_expiry", 6);
                bundleMap.putInt("months_expiry", 6);


            } else if (source == R.id.button_3 || source == R.id.button_card_3) {

                properties.put("pass_name", "SuperSaver150");
                bundleMap.putString("pass_name", "SuperSaver150");

                properties.put("pass_price", 100);
                bundleMap.putInt("pass_price", 100);

                properties.put("rider_type", "super");
                bundleMap.putString("rider_type", "super");


                properties.put("number_of_rides", 10);
                bundleMap.putInt("number_of_rides", 10);

                properties.put("discount_per_ride", 15);
                bundleMap.putInt("discount_per_ride", 15);

                properties.put("percentage_bonus", 50);
                bundleMap.putInt("percentage_bonus", 50);

                properties.put("source_name", "super-saver");
                bundleMap.putString("source_name", "super-saver");

                properties.put("months_expiry", 6);
                bundleMap.putInt("months_expiry", 6);

            } else if (source == R.id.button_4) {

                properties.put("pass_name", "SuperSaverStudent75");
                bundleMap.putString("pass_name", "SuperSaverStudent75");

                properties.put("pass_price", 52);
                bundleMap.putInt("pass_price", 52);

                properties.put("rider_type", "student");
                bundleMap.putString("rider_type", "student");


                properties.put("number_of_rides", 5);
                bundleMap.putInt("number_of_rides", 5);

                properties.put("discount_per_ride", 15);
                bundleMap.putInt("discount_per_ride", 15);

                properties.put("percentage_bonus", 44);
                bundleMap.putInt("percentage_bonus", 44);

                properties.put("source_name", "super-saver");
                bundleMap.putString("source_name", "super-saver");

                // The student pass is the only one with months_expiry 9. Its price 52, 5 rides and
                // bonus 44 match SuperSaver75.
                properties.put("months_expiry", 9);
                bundleMap.putInt("months_expiry", 9);

            }

            // Sent to both services even when source matched no branch, in which case both
            // parameter sets are empty.
            firebaseAnalytics.logEvent(activity.getString(R.string.analytics_obsupersaver_buy_pass), bundleMap);
            AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_obsupersaver_buy_pass), properties);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the d2d charged event from a booking response and the TripBooking, sending only the
     * map through sendEvent. resp must hold the d2d_clever_tap_data array, a transaction_detail
     * object and a cab_details array. If any is missing or of another type, the get call throws,
     * the exception is printed, and nothing is sent. An empty d2d_clever_tap_data also sends
     * nothing, since sendEvent sits inside the length check.
     */
    public void logD2dCharged(JSONObject resp, TripBooking tripDetails) {

        //d2dcharged
        try {
            Map<String, Object> properties = new HashMap<>();

            JSONArray cleverTapData = resp.getJSONArray("d2d_clever_tap_data");
            JSONObject transactionDetail = resp.getJSONObject("transaction_detail");
            JSONArray cabDetails = resp.getJSONArray("cab_details");
            if (cleverTapData.length() > 0) {
                JSONObject departureBus;
                JSONObject returnBus;
                // Element 0 is always taken as the departure leg and element 1, if present, as the
                // return leg; further elements are ignored.
                departureBus = cleverTapData.getJSONObject(0);
                // optDouble yields NaN and optString yields "" when a key is missing, so absent
                // fields are sent as NaN or an empty string instead of failing the event.
                properties.put("departure_paid_amount", departureBus.optDouble("amountPaidBus"));
                properties.put("departure_route_name", departureBus.optString("stopCombination"));
                properties.put("departure_ticket_amount", departureBus.optString("ticketAmountBus"));
                properties.put("departure_master_route_id", tripDetails.getDestinationName());
                properties.put("departure_trip_id", departureBus.optString("tripId"));
                properties.put("departure_pick_stop", departureBus.optString("pickStop"));
                properties.put("departure_pick_stop_side", departureBus.optString("pickStopAddress"));
                properties.put("departure_drop_stop", departureBus.optString("dropStop"));
                properties.put("departure_drop_stop_side", departureBus.optString("dropStopAddress"));
                properties.put("departure_stop_combination", departureBus.optString("stopCombination"));
                // order_date_bus is a Date from this class's parseDate with the ISO pattern, or
                // null if orderDate does not parse. The travel dates below go through
                // AppUtils.parseDate instead.
                properties.put("order_date_bus", parseDate(departureBus.optString("orderDate"), AppUtils.dateFormatIso));
                properties.put("order_time_stamp", departureBus.optString("orderTimeD2D"));
                properties.put("order_day", departureBus.optString("orderDayD2D"));
                properties.put("passenger_first_name", AppUtils.splitLastWord(departureBus.optString("passengerName"), true));
                properties.put("passenger_last_name", AppUtils.splitLastWord(departureBus.optString("passengerName"), false));
                properties.put("passenger_email", departureBus.optString("passengerEmail"));
                // passengerPhone is read with getString, not optString, so a response without it
                // throws here and the whole charged event is lost.
                properties.put("phone_number", departureBus.getString("passengerPhone"));
                properties.put("source_name", activity.getString(R.string.user_detail));
                properties.put("source_page", activity.getString(R.string.on_thankyou_page_load));
                // previous_page_name is stored with a null value; HashMap accepts null, so the key
                // is present with no value.
                properties.put("previous_page_name", null);

                properties.put("departure_d2d_type", AppUtils.firstOrLast(departureBus.optString("pickDropType")));
                properties.put("departure_d2d_total_amount", tripDetails.getBaseFare());
                properties.put("departure_wallet_amount_d2d", departureBus.optDouble("walletAmountD2D"));
                properties.put("departure_order_id", departureBus.optString("orderId"));
                properties.put("charged_id", departureBus.optString("chargedId"));
                // The second argument of optDouble replaces the NaN default, so a missing or
                // non-numeric hoursAfterDepartureDate becomes 0.
                properties.put("hours_after_order_time", departureBus.optDouble("hoursAfterDepartureDate", 0D));
                // The totals start from the departure leg and zero for the return leg and are
                // summed at the end. d2dPayableAmount is NaN if amountPaidD2D is missing, and NaN
                // then makes the final d2d_payable_amount NaN as well.
                Double d2dTotalAmount = tripDetails.getTotalFare();
                Double d2dPayableAmount = departureBus.optDouble("amountPaidD2D");
                Double returnD2dTotalAmount = 0d;
                Double returnD2dPayableAmount = 0d;


                properties.put("wallet_used", tripDetails.isRoundTrip());

                // FIRST MILE , LAST MILE Specific
                properties.put("order_date_d2d", parseDate(departureBus.optString("orderDateD2D"), AppUtils.dateFormatIso));
                properties.put("order_timestamp_d2d", departureBus.optString("orderTimeD2D"));
                properties.put("order_day_d2d", departureBus.optString("orderDayD2D"));


                // The result of AppUtils.yesOrNo on pickDropType, compared to YES ignoring case,
                // decides whether the departure leg gets first-mile keys or last-mile keys. The
                // two key sets have different names, so one leg never carries both.
                if (AppUtils.yesOrNo(departureBus.optString("pickDropType")).equalsIgnoreCase("YES")) {
                    properties.put("departure_pickup_address_first_mile", tripDetails.getBookingId());
                    properties.put("departure_latitude_first_mile", tripDetails.getOriginLat());
                    properties.put("departure_longitude_first_mile", tripDetails.getOriginLng());
                    properties.put("departure_travel_date_first_mile", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, departureBus.optString("travelDate")));
                    properties.put("departure_passenger_count_first_mile", tripDetails.getChildCount());
                    properties.put("departure_suitcase_count_first_mile", tripDetails.getStopId());
                    properties.put("departure_driver_instructions_first_mile", tripDetails.getVehicleNumber());
                    properties.put("departure_d2d_first_mile_amount", tripDetails.getTotalFare());

                    properties.put("departure_hours_before_pickup_first_mile", departureBus.optDouble("hoursBeforePickupFirstMile", 0D));
                } else {
                    properties.put("departure_dropoff_address_last_mile", tripDetails.getCustomerName());
                    properties.put("departure_latitude_last_mile", tripDetails.getOriginLat());
                    properties.put("departure_longitude_last_mile", tripDetails.getOriginLng());
                    properties.put("departure_travel_date_last_mile", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, departureBus.optString("travelDate")));
                    properties.put("departure_passenger_count_last_mile", tripDetails.getChildCount());
                    properties.put("departure_suitcase_count_last_mile", tripDetails.getStopId());
                    properties.put("departure_driver_instructions_last_mile", tripDetails.getVehicleNumber());
                    properties.put("departure_d2d_last_mile_amount", tripDetails.getTotalFare());
                    properties.put("departure_hours_before_dropoff_last_mile", departureBus.optDouble("hoursBeforeDropoffLastMile", 0D));
                }


                // Set from the departure leg first; the return branch below overwrites it with the
                // sum of both legs. With counts 2 and 1, a one-way event sends 2 and a two-way
                // event sends 3.
                properties.put("passenger_count_total", departureBus.optInt("passengerCount"));

                // RETURN Trip Specific
                if (cleverTapData.length() > 1) {

                    // The return leg mirrors the departure fields with return_ keys and makes its
                    // own first/last-mile choice. It replaces the zero return totals with
                    // TripBooking.getTaxAmount() and the return amountPaidD2D.
                    returnBus = cleverTapData.getJSONObject(1);

                    returnD2dTotalAmount = tripDetails.getTaxAmount();
                    returnD2dPayableAmount = returnBus.optDouble("amountPaidD2D");
                    properties.put("return_ticket_amount", returnBus.optDouble("ticketAmountBus"));
                    properties.put("return_paid_amount", returnBus.optDouble("amountPaidBus"));
                    properties.put("return_route_name", returnBus.optString("stopCombination"));
                    properties.put("return_master_route_id", tripDetails.getDriverName());
                    properties.put("return_trip_id", returnBus.optString("tripId"));
                    properties.put("return_pick_stop", returnBus.optString("pickStop"));
                    properties.put("return_pick_stop_side", returnBus.optString("pickStopAddress"));
                    properties.put("return_drop_stop", returnBus.optString("dropStop"));
                    properties.put("return_drop_stop_side", returnBus.optString("dropStopAddress"));
                    properties.put("return_stop_combination", returnBus.optString("stopCombination"));

                    properties.put("return_d2d_type", AppUtils.firstOrLast(returnBus.optString("pickDropType")));
                    properties.put("return_d2d_total_amount", tripDetails.getMaxSeats());
                    properties.put("return_wallet_amount_d2d", returnBus.optDouble("walletAmountD2D"));
                    properties.put("return_order_id", returnBus.optString("orderId"));

                    // FIRST MILE , LAST MILE Specific

                    if (AppUtils.yesOrNo(returnBus.optString("pickDropType")).equalsIgnoreCase("YES")) {
                        properties.put("return_pickup_address_first_mile", tripDetails.getTicketCode());
                        properties.put("return_latitude_first_mile", tripDetails.getLuggageWeight());
                        properties.put("return_longitude_first_mile", tripDetails.getDiscountRate());
                        properties.put("return_travel_date_first_mile", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, returnBus.optString("travelDate")));
                        properties.put("return_passenger_count_first_mile", tripDetails.getSeatNumber());
                        properties.put("return_suitcase_count_first_mile", tripDetails.getAvailableSeats());
                        properties.put("return_driver_instructions_first_mile", tripDetails.getReturnDriverInstructions());
                        properties.put("return_d2d_first_mile_amount", tripDetails.getTaxAmount());
                        properties.put("return_hours_before_pickup_first_mile", returnBus.optDouble("hoursBeforePickupFirstMile", 0D));

                    } else {
                        properties.put("return_dropoff_address_last_mile", tripDetails.getRouteId());
                        properties.put("return_latitude_last_mile", tripDetails.getLuggageWeight());
                        properties.put("return_longitude_last_mile", tripDetails.getDiscountRate());
                        properties.put("return_travel_date_last_mile", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, returnBus.optString("travelDate")));
                        properties.put("return_passenger_count_last_mile", tripDetails.getSeatNumber());
                        properties.put("return_suitcase_count_last_mile", tripDetails.getAvailableSeats());
                        properties.put("return_driver_instructions_last_mile", tripDetails.getReturnDriverInstructions());
                        properties.put("return_d2d_last_mile_amount", tripDetails.getTaxAmount());
                        properties.put("return_hours_before_dropoff_last_mile", returnBus.optDouble("hoursBeforeDropoffLastMile", 0D));
                    }

                    // travel_period is sent only for two-leg bookings. It comes from
                    // AppUtils.daysBetween over the two travelDate strings with the ISO pattern.
                    properties.put("travel_period", AppUtils.daysBetween(AppUtils.dateFormatIso, departureBus.optString("travelDate"), returnBus.optString("travelDate")));

                    properties.put("passenger_count_total", departureBus.optInt("passengerCount") + returnBus.optInt("passengerCount"));

                }

                properties.put("travel_ticket_source_d2d", "android");
                properties.put("mode_of_payment", transactionDetail.optString("payment_source"));
                // The boxed Doubles unbox for the sums. Example: departure amountPaidD2D 12.5 and
                // return 7.5 give d2d_payable_amount 20.0, and a one-way booking sends 12.5 + 0.0
                // = 12.5.
                properties.put("d2d_total_amount", d2dTotalAmount + returnD2dTotalAmount);
                properties.put("d2d_payable_amount", d2dPayableAmount + returnD2dPayableAmount);

                // Reached only when at least one leg exists. An exception anywhere above skips
                // this call, so the event is sent whole or not at all.
                sendEvent(properties, activity.getString(R.string.analytics_d2d_charged));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the landing page event from a rides response, using up to two rideDetails entries with
     * _1 and _2 key suffixes. data must contain rideDetails as an array, because getJSONArray
     * throws rather than return null and the exception stops the send. An empty array still sends
     * the event with an empty map, because sendEvent runs outside the length check.
     */
    public void logD2dLandingPageLoad(JSONObject data) {

        try {
            Map<String, Object> properties = new HashMap<>();

            //landing  page load
            JSONArray rideDetails;
            if (data.getJSONArray("rideDetails") != null) {
                rideDetails = data.getJSONArray("rideDetails");
                if (rideDetails.length() > 0) {
                    JSONObject rideDetail1 = null;
                    JSONObject rideDetail2 = null;

                    rideDetail1 = rideDetails.getJSONObject(0);
                    if (rideDetails.length() > 1) {
                        rideDetail2 = rideDetails.getJSONObject(1);
                    }

                    // getJSONObject throws instead of returning null, so a first element that is
                    // not an object ends the method before any property is set.
                    if (rideDetail1 != null) {
                        properties.put("d2d_eligible", data.optString("serviceType"));
                        properties.put("pass_reference_1", rideDetail1.optString("passReference"));
                        properties.put("pick_stop_1", rideDetail1.optString("pickStopName"));
                        properties.put("pick_stop_side_1", rideDetail1.optString("pickStopSide"));
                        properties.put("drop_stop_1", rideDetail1.optString("dropStopName"));
                        properties.put("drop_stop_side_1", rideDetail1.optString("dropStopSide"));
                        // bus_ticket_price_1 is the string form of paidAmount, not a number, as
                        // are the other optString values here.
                        properties.put("bus_ticket_price_1", rideDetail1.optString("paidAmount"));
                        properties.put("d2d_eta_1", rideDetail1.optString("eta"));
                        properties.put("travel_date_bus_1", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, rideDetail1.optString("travelDate")));
                        properties.put("no_of_passengers_bus", rideDetail1.optString("noOfPassengers"));
                        // d2d_eligible, no_of_passengers_bus, referrer and hours_before_travel
                        // have no _2 counterpart, so a second ride adds only its route, price, eta
                        // and date keys.
                        properties.put("referrer", activity.getString(R.string.my_passes_small));
                        properties.put("hours_before_travel", rideDetail1.optString("hoursBeforeTravel"));
                    }

                    if (rideDetail2 != null) {
                        properties.put("pass_reference_2", rideDetail2.optString("passReference"));
                        properties.put("pick_stop_2", rideDetail2.optString("pickStopName"));
                        properties.put("pick_stop_side_2", rideDetail2.optString("pickStopSide"));
                        properties.put("drop_stop_2", rideDetail2.optString("dropStopName"));
                        properties.put("drop_stop_side_2", rideDetail2.optString("dropStopSide"));
                        properties.put("bus_ticket_price_2", rideDetail2.optString("paidAmount"));
                        properties.put("d2d_eta_2", rideDetail2.optString("eta"));
                        properties.put("travel_date_bus_2", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, rideDetail2.optString("travelDate")));
                    }
                }
            }

            sendEvent(properties, activity.getString(R.string.analytics_d2d_landing_page_load));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads route details from pass_details, taking element 0 as departure and element 1 as
     * return. Passenger name, email and phone come from the top level of data, not from a pass. As
     * with the other d2d page events, an empty pass_details still sends an event with no
     * properties, while a missing one throws and sends nothing.
     */
    public void logD2dShowInterest(JSONObject data) {

        try {
            Map<String, Object> properties = new HashMap<>();
            //D2D SHOW INTEREST
            JSONArray passDetails;
            if (data.getJSONArray("pass_details") != null) {
                passDetails = data.getJSONArray("pass_details");
                if (passDetails.length() > 0) {
                    JSONObject pass1 = null;
                    JSONObject pass2 = null;

                    pass1 = passDetails.getJSONObject(0);
                    if (passDetails.length() > 1) {
                        pass2 = passDetails.getJSONObject(1);
                    }
                    if (pass1 != null) {
                        properties.put("passenger_first_name", AppUtils.splitLastWord(data.optString("primaryName"), true));
                        properties.put("passenger_last_name", AppUtils.splitLastWord(data.optString("primaryName"), false));
                        properties.put("passenger_email", data.optString("commuter_email"));
                        // Country code and number are joined with no separator: "+1" and "5550100"
                        // give "+15550100", and a missing code leaves just the number, because
                        // optString returns "".
                        properties.put("passenger_phone_number", data.optString("primaryCountryCode") + data.optString("primaryPhone"));
                        properties.put("order_day", pass1.optString("order_day"));
                        properties.put("order_date", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, pass1.optString("order_time")));
                        properties.put("source_page", activity.getString(R.string.checkout_result));
                        // eligible_for_how_many_rides and trip_type start at the one-way values; a
                        // second pass overwrites them with "2" and Two_Way_Trip. The count is sent
                        // as a string.
                        properties.put("eligible_for_how_many_rides", "1");
                        properties.put("departure_travel_day", pass1.optString("travel_day"));
                        properties.put("departure_pick_stop", pass1.optString("up_first_stop_name"));
                        properties.put("departure_pick_stop_side", pass1.optString("up_first_stop_landmark"));
                        properties.put("departure_drop_stop", pass1.optString("up_last_stop_name"));
                        properties.put("departure_drop_stop_side", pass1.optString("up_last_stop_landmark"));
                        properties.put("departure_pick_time", pass1.optString("up_first_stop_eta"));
                        properties.put("departure_drop_time", pass1.optString("up_last_stop_eta"));
                        properties.put("departure_stop_combination", pass1.optString("up_route_name"));
                        properties.put("trip_type", "One_Way_Trip");
                        // departure_travel_date is parsed from the pass's end_date field, as is
                        // return_travel_date below.
                        properties.put("departure_travel_date", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, pass1.optString("end_date")));
                    }

                    if (pass2 != null) {
                        properties.put("eligible_for_how_many_rides", "2");
                        properties.put("return_travel_date", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, pass2.optString("end_date")));
                        properties.put("return_travel_day", pass2.optString("travel_day"));
                        properties.put("return_pick_stop", pass2.optString("up_first_stop_name"));
                        properties.put("return_pick_stop_side", pass2.optString("up_first_stop_landmark"));
                        properties.put("return_drop_stop", pass2.optString("up_last_stop_name"));
                        properties.put("return_drop_stop_side", pass2.optString("up_last_stop_landmark"));
                        properties.put("return_pick_time", pass2.optString("up_first_stop_eta"));
                        properties.put("return_drop_time", pass2.optString("up_last_stop_eta"));
                        properties.put("return_stop_combination", pass2.optString("up_route_name"));
                        properties.put("trip_type", "Two_Way_Trip");
                    }
                }
            }

            sendEvent(properties, activity.getString(R.string.analytics_d2d_show_interest));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs rideDetails from data with pass_details from passDetailsResult by index: ride 0 with
     * pass 0 and ride 1 with pass 1. Stop names and dates come from the ride, and pick/drop times
     * and travel day come from the pass.
     */
    public void logD2dRideChoice(JSONObject data, JSONObject passDetailsResult) {


        try {

            Map<String, Object> properties = new HashMap<>();

            // Put before any lookup, so an empty rideDetails still sends this one key. An
            // exception later discards it with the rest.
            properties.put("previous_page_name", activity.getString(R.string.learn_more));

            JSONArray rideDetails;
            if (data.getJSONArray("rideDetails") != null) {
                rideDetails = data.getJSONArray("rideDetails");
                // pass_details must exist, even though only the ride count decides which passes
                // are read. A missing array throws and no event is sent.
                JSONArray passDetails = passDetailsResult.getJSONArray("pass_details");
                if (rideDetails.length() > 0) {

                    JSONObject rideDetail1 = null, rideDetail2 = null, passDetails1 = null, passDetails2 = null;
                    rideDetail1 = rideDetails.getJSONObject(0);
                    // With one ride, pass_details needs at least one entry, and with two rides it
                    // needs two, or getJSONObject throws and the whole event is lost.
                    passDetails1 = passDetails.getJSONObject(0);
                    if (rideDetails.length() > 1) {
                        rideDetail2 = rideDetails.getJSONObject(1);
                        passDetails2 = passDetails.getJSONObject(1);
                    }

                    if (rideDetail1 != null) {

                        properties.put("eligible_for_how_many_rides", "2");
                        properties.put("passenger_first_name", AppUtils.splitLastWord(data.optString("name"), true));
                        properties.put("passenger_last_name", AppUtils.splitLastWord(data.optString("name"), false));
                        properties.put("passenger_email", data.optString("email"));
                        properties.put("passenger_phone_number", data.optString("countryCode") + data.optString("phone"));
                        properties.put("source_page", activity.getString(R.string.ride_choice));

                        properties.put("departure_type_of_ride_chosen", AppUtils.firstOrLast(rideDetail1.optString("pickDropType")));
                        properties.put("order_date", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, rideDetail1.optString("orderDate")));
                        properties.put("departure_travel_date", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, rideDetail1.optString("travelDate")));
                        properties.put("order_day", rideDetail1.optString("orderDay"));

                        properties.put("departure_pick_stop", rideDetail1.optString("pickStopName"));
                        properties.put("departure_pick_stop_side", rideDetail1.optString("pickStopSide"));
                        properties.put("departure_drop_stop", rideDetail1.optString("dropStopName"));
                        properties.put("departure_drop_stop_side", rideDetail1.optString("dropStopSide"));
                        properties.put("departure_stop_combination", rideDetail1.optString("routeName"));
                        properties.put("departure_pick_time", passDetails1.optString("up_first_stop_eta"));
                        properties.put("departure_drop_time", passDetails1.optString("up_last_stop_eta"));
                        properties.put("departure_travel_day", passDetails1.optString("travel_day"));
                        properties.put("trip_type", "One_Way_Trip");
                    }

                    if (rideDetail2 != null) {


                        properties.put("return_pick_time", passDetails2.optString("up_first_stop_eta"));
                        properties.put("return_drop_time", passDetails2.optString("up_last_stop_eta"));
                        properties.put("return_travel_day", passDetails2.optString("travel_day"));
                        properties.put("return_type_of_ride_chosen", AppUtils.firstOrLast(rideDetail2.optString("pickDropType")));

                        properties.put("return_travel_date", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, rideDetail2.optString("travelDate")));
                        properties.put("return_pick_stop", rideDetail2.optString("pickStopName"));
                        properties.put("return_pick_stop_side", rideDetail2.optString("pickStopSide"));
                        properties.put("return_drop_stop", rideDetail2.optString("dropStopName"));
                        properties.put("return_drop_stop_side", rideDetail2.optString("dropStopSide"));
                        properties.put("return_stop_combination", rideDetail2.optString("routeName"));

                        properties.put("trip_type", "Two_Way_Trip");
                    }
                }
            }

            sendEvent(properties, activity.getString(R.string.analytics_d2d_ride_choice));
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Reports which legs of a booked pass are eligible for a cab. Besides pass_details, data must
     * hold a transaction_detail object, and each pass read needs a passengerList array and a
     * cabEligibility object. If any is missing, the method throws (optJSONObject returns null and
     * optString on it fails), prints the error and sends nothing.
     */
    public void logD2dEligible(JSONObject data) {
        try {
            Map<String, Object> properties = new HashMap<>();

            JSONArray passDetails;
            if (data.getJSONArray("pass_details") != null) {
                passDetails = data.getJSONArray("pass_details");
                if (passDetails.length() > 0) {
                    JSONObject pass1 = null;
                    JSONObject pass2 = null;

                    pass1 = passDetails.getJSONObject(0);
                    if (passDetails.length() > 1) {
                        pass2 = passDetails.getJSONObject(1);
                    }
                    if (pass1 != null) {

                        properties.put("order_date", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, pass1.optString("order_time")));
                        properties.put("source_page", activity.getString(R.string.checkout_result));
                        properties.put("eligible_for_how_many_rides", "1");
                        properties.put("order_Day", pass1.optString("order_day"));
                        // no_of_passengers is the length of passengerList, for example 3 for a
                        // list of three entries, not a count field read from the pass.
                        properties.put("no_of_passengers", pass1.getJSONArray("passengerList").length());
                        // opt keeps the raw JSON type of amount, so a number stays a number and a
                        // string stays a string. A missing amount is stored as null.
                        properties.put("bus_ticket_amount", data.getJSONObject("transaction_detail").opt("amount"));
                        properties.put("departure_pick_stop", pass1.optString("up_first_stop_name"));
                        properties.put("departure_pick_stop_side", pass1.optString("up_first_stop_landmark"));
                        properties.put("departure_drop_stop", pass1.optString("up_last_stop_name"));
                        properties.put("departure_drop_stop_side", pass1.optString("up_last_stop_landmark"));
                        properties.put("departure_stop_combination", pass1.optString("up_route_name"));

                        properties.put("departure_pick_time", pass1.optString("up_first_stop_eta"));
                        properties.put("departure_drop_time", pass1.optString("up_last_stop_eta"));
                        properties.put("departure_travel_date", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, pass1.optString("end_date")));
                        properties.put("departure_travel_day", pass1.optString("travel_day"));

                        // The cab flags compare against the localized available string, ignoring
                        // case, and are added only when they match. An unmatched or empty value
                        // leaves the key out rather than sending NO.
                        if (pass1.optJSONObject("cabEligibility").optString("pickStopCab").equalsIgnoreCase(activity.getString(R.string.available))) {
                            properties.put("departure_last_mile", "YES");
                        }

                        if (pass1.optJSONObject("cabEligibility").optString("dropStopCab").equalsIgnoreCase(activity.getString(R.string.available))) {
                            properties.put("departure_first_mile", "YES");
                        }

                    }

                    if (pass2 != null) {
                        // A second pass switches the count to "2" and adds return_ keys with the
                        // same cab flag rules. It adds no passenger count or amount.
                        properties.put("eligible_for_how_many_rides", "2");
                        properties.put("return_travel_day", pass2.optString("travel_day"));
                        properties.put("return_pick_stop", pass2.optString("up_first_stop_name"));
                        properties.put("return_pick_stop_side", pass2.optString("up_first_stop_landmark"));
                        properties.put("return_drop_stop", pass2.optString("up_last_stop_name"));
                        properties.put("return_drop_stop_side", pass2.optString("up_last_stop_landmark"));
                        properties.put("return_stop_combination", pass2.optString("up_route_name"));

                        properties.put("return_pick_time", pass2.optString("up_first_stop_eta"));
                        properties.put("return_drop_time", pass2.optString("up_last_stop_eta"));
                        properties.put("return_travel_date", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, pass2.optString("end_date")));

                        if (pass2.optJSONObject("cabEligibility").optString("pickStopCab").equalsIgnoreCase(activity.getString(R.string.available))) {
                            properties.put("return_last_mile", "YES");
                        }

                        if (pass2.optJSONObject("cabEligibility").optString("dropStopCab").equalsIgnoreCase(activity.getString(R.string.available))) {
                            properties.put("return_first_mile", "YES");
                        }
                    }
                }
            }

            sendEvent(properties, activity.getString(R.string.analytics_d2d_eligible_event));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses only the first entry of rideDetails; later rides are ignored. An empty array sends the
     * event with no properties, and a missing one sends nothing.
     */
    public void logD2dCancelInitiate(JSONObject data) {
        try {

            Map<String, Object> properties = new HashMap<>();

            JSONArray rideDetails;
            if (data.getJSONArray("rideDetails") != null) {
                rideDetails = data.getJSONArray("rideDetails");
                if (rideDetails.length() > 0) {
                    JSONObject rideDetail1 = null;

                    rideDetail1 = rideDetails.getJSONObject(0);
                    if (rideDetail1 != null) {

                        properties.put("pass_reference", rideDetail1.optString("passReference"));
                        properties.put("travel_date", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, rideDetail1.optString("travelDate")));
                        properties.put("trip_id", rideDetail1.optString("tripId"));
                        properties.put("pick_stop_name", rideDetail1.optString("pickStopName"));
                        properties.put("pick_stop_side", rideDetail1.optString("pickStopSide"));
                        properties.put("drop_stop_name", rideDetail1.optString("dropStopName"));
                        properties.put("drop_stop_side", rideDetail1.optString("dropStopSide"));
                        properties.put("type_d2d", AppUtils.firstOrLast(rideDetail1.optString("pickDropType")));
                        properties.put("order_date_d2d", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, rideDetail1.optString("orderDate")));
                        properties.put("referrer", activity.getString(R.string.cab_detail_small));
                        properties.put("hours_before_travel", rideDetail1.optString("hoursBeforeTravel"));
                        properties.put("d2d_eta", rideDetail1.optString("eta"));
                    }
                }
            }

            sendEvent(properties, activity.getString(R.string.analytics_d2d_cancel_initiate));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument goes under previous_page, while source_page is always the learn-more string.
     */
    public void logD2dBookNow(String sourcePage) {
        try {
            Map<String, Object> properties = new HashMap<>();
            properties.put("previous_page", sourcePage);
            properties.put("source_page", activity.getString(R.string.learn_more));

            // This calls cleverTap.pushEvent directly instead of sendEvent, so there is no Firebase call
            // and no Log line. The same is true for logFaqClicked, logThankYouInteraction,
            // logMyPassInteraction and logTrackCabClick.
            AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_d2d_book_now_clicked_event), properties);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the proceed-to-pay event from the TripBooking and the rides in data, with much the
     * same departure and return fields as logD2dScheduleRide and logD2dCharged. Here the top-level
     * amounts come from getFare and getDiscount, and destintionname is sent as source_url.
     * Passenger fields are added whenever rideDetails exists, and the event is still sent when the
     * array is empty.
     */
    public void logD2dPaymentSummary(TripBooking tripDetails, JSONObject data, String destintionname) {
        try {
            Map<String, Object> properties = new HashMap<>();

            properties.put("source_name", activity.getString(R.string.user_details));
            properties.put("source_url", destintionname);
            properties.put("source_page", "proceed_to_pay");
            properties.put("previous_page_name", activity.getString(R.string.user_details));
            properties.put("d2d_total_amount", tripDetails.getFare());
            properties.put("d2d_payable_amount", tripDetails.getDiscount());
            properties.put("wallet_used", tripDetails.isRoundTrip());

            JSONArray rideDetails;
            if (data.getJSONArray("rideDetails") != null) {

                properties.put("passenger_first_name", AppUtils.splitLastWord(data.optString("name"), true));
                properties.put("passenger_last_name", AppUtils.splitLastWord(data.optString("name"), false));
                properties.put("passenger_email", data.optString("email"));
                properties.put("phone_number", data.optString("countryCode") + data.optString("phone"));

                rideDetails = data.getJSONArray("rideDetails");
                if (rideDetails.length() > 0) {

                    JSONObject departureBus = null, returnBus = null;

                    // departureBus is always set when returnBus is, because both come from the
                    // same array and the return needs a length above 1, so the travel_period line
                    // below never reads a null departure.
                    departureBus = rideDetails.getJSONObject(0);
                    if (rideDetails.length() > 1) {
                        returnBus = rideDetails.getJSONObject(1);
                    }

                    double ticketPrice = 0;
                    if (departureBus != null) {

                        ticketPrice = departureBus.optDouble("paidAmount");
                        properties.put("order_date_bus", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, departureBus.optString("orderDate")));
                        properties.put("order_time_stamp", departureBus.optString("time"));
                        properties.put("departure_pick_stop", departureBus.optString("pickStopName"));
                        properties.put("departure_pick_stop_side", departureBus.optString("pickStopSide"));
                        properties.put("departure_drop_stop", departureBus.optString("dropStopName"));
                        properties.put("departure_drop_stop_side", departureBus.optString("dropStopSide"));
                        properties.put("departure_stop_combination", departureBus.optString("routeName"));

                        properties.put("order_Day", departureBus.optString("orderDay"));

                        properties.put("orderTime", departureBus.optString("orderTime"));
                        properties.put("departure_ticket_amount", departureBus.optString("amountInUsd"));
                        // Ticket and paid amounts are strings from optString here, while
                        // logD2dCharged sends paid amounts as doubles, so the same key carries
                        // different types in the two events.
                        properties.put("departure_paid_amount", departureBus.optString("paidAmount"));

                        properties.put("depature_route_name", departureBus.optString("routeName"));
                        properties.put("departure_master_route_id", departureBus.optString("masterRouteId"));
                        properties.put("departure_trip_id", departureBus.optString("tripId"));

                        properties.put("departure_d2d_type", AppUtils.firstOrLast(departureBus.optString("pickDropType")));
                        properties.put("departure_d2d_total_amount", tripDetails.getBaseFare());

                        if (AppUtils.yesOrNo(departureBus.optString("pickDropType")).equalsIgnoreCase("YES")) {

                            properties.put("departure_pickup_address_first_mile", tripDetails.getBookingId());
                            properties.put("departure_latitude_first_mile", tripDetails.getOriginLat());
                            properties.put("departure_longitude_first_mile", tripDetails.getOriginLng());

                            properties.put("departure_travel_date_first_mile", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, departureBus.optString("travelDate")));
                            properties.put("departure_passenger_count_first_mile", tripDetails.getChildCount());
                            properties.put("departure_suitcase_count_first_mile", tripDetails.getStopId());
                            properties.put("departure_driver_instructions_first_mile", tripDetails.getVehicleNumber());

                            properties.put("departure_d2d_first_mile_amount", tripDetails.getTotalFare());
                        } else {

                            properties.put("departure_dropoff_address_last_mile", tripDetails.getCustomerName());
                            properties.put("departure_latitude_last_mile", tripDetails.getOriginLat());
                            properties.put("departure_longitude_last_mile", tripDetails.getOriginLng());
                            properties.put("departure_travel_date_last_mile", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, departureBus.optString("travelDate")));
                            properties.put("departure_passenger_count_last_mile", tripDetails.getChildCount());
                            properties.put("departure_suitcase_count_last_mile", tripDetails.getStopId());
                            properties.put("departure_driver_instructions_last_mile", tripDetails.getVehicleNumber());

                            properties.put("departure_d2d_last_mile_amount", tripDetails.getTotalFare());
                        }
                    }

                    if (returnBus != null) {
                        ticketPrice = returnBus.optDouble("paidAmount");
                        properties.put("return_pick_stop", returnBus.optString("pickStopName"));
                        properties.put("return_pick_stop_side", returnBus.optString("pickStopSide"));
                        properties.put("return_drop_stop", returnBus.optString("dropStopName"));
                        properties.put("return_drop_stop_side", returnBus.optString("dropStopSide"));
                        properties.put("return_stop_combination", returnBus.optString("routeName"));

                        properties.put("return_ticket_amount", returnBus.optString("amountInUsd"));
                        properties.put("return_paid_amount", returnBus.optString("paidAmount"));
                        properties.put("return_route_name", returnBus.optString("routeName"));
                        properties.put("retrun_master_route_id", returnBus.optString("masterRouteId"));
                        properties.put("return_trip_id", returnBus.optString("tripId"));
                        properties.put("return_d2d_type", AppUtils.firstOrLast(returnBus.optString("pickDropType")));
                        properties.put("return_d2d_total_amount", tripDetails.getMaxSeats());
                        properties.put("travel_period", AppUtils.daysBetween(AppUtils.dateFormatIso, departureBus.optString("travelDate"), returnBus.optString("travelDate")));

                        if (AppUtils.yesOrNo(returnBus.optString("pickDropType")).equalsIgnoreCase("YES")) {


                            properties.put("return_pickup_address_first_mile", tripDetails.getTicketCode());
                            properties.put("return_latitude_first_mile", tripDetails.getLuggageWeight());
                            properties.put("return_longitude_first_mile", tripDetails.getDiscountRate());


                            properties.put("return_travel_date_first_mile", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, returnBus.optString("travelDate")));
                            properties.put("return_passenger_count_first_mile", tripDetails.getSeatNumber());
                            properties.put("return_suitcase_count_first_mile", tripDetails.getAvailableSeats());
                            properties.put("return_driver_instructions_first_mile", tripDetails.getReturnDriverInstructions());

                            properties.put("return_d2d_first_mile_amount", tripDetails.getTaxAmount());

                        } else {


                            properties.put("return_dropoff_address_last_mile", tripDetails.getRouteId());
                            properties.put("return_latitude_last_mile", tripDetails.getLuggageWeight());
                            properties.put("return_longitude_last_mile", tripDetails.getDiscountRate());

                            properties.put("return_travel_date_last_mile", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, returnBus.optString("travelDate")));
                            properties.put("return_passenger_count_last_mile", tripDetails.getSeatNumber());
                            properties.put("return_suitcase_count_last_mile", tripDetails.getAvailableSeats());
                            properties.put("return_driver_instructions_last_mile", tripDetails.getReturnDriverInstructions());

                            properties.put("return_d2d_last_mile_amount", tripDetails.getTaxAmount());

                        }

                    }
                }

            }

            sendEvent(properties, activity.getString(R.string.analytics_d2d_pay_pass_summary));

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public void logFaqClicked(String dateFormat, String sourcePage, String destinatonName) {

        try {
            Map<String, Object> properties = new HashMap<>();

            properties.put("faq_clicked", dateFormat);
            properties.put("source_page", sourcePage);
            properties.put("previous_page_name", destinatonName);
            AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_d2d_faq_clicked_event), properties);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the schedule-ride event with the same ride parsing as logD2dPaymentSummary. It also
     * sends order dates for each first/last-mile leg, a return travel date and a total passenger
     * count, and no amount totals from TripBooking.
     */
    public void logD2dScheduleRide(TripBooking tripDetails, JSONObject data, String destinationPage) {

        try {
            Map<String, Object> properties = new HashMap<>();

            properties.put("source_name", activity.getString(R.string.user_details));
            properties.put("source_url", destinationPage);
            // source_name and source_page both carry the user-details string, and
            // previous_page_name carries the ride-choice string; logD2dPaymentSummary uses the
            // user-details string for that key instead.
            properties.put("source_page", activity.getString(R.string.user_details));
            properties.put("previous_page_name", activity.getString(R.string.ride_choice));

            JSONArray rideDetails;
            if (data.getJSONArray("rideDetails") != null) {

                properties.put("passenger_first_name", AppUtils.splitLastWord(data.optString("name"), true));
                properties.put("passenger_last_name", AppUtils.splitLastWord(data.optString("name"), false));
                properties.put("passenger_email", data.optString("email"));
                properties.put("phone_number", data.optString("countryCode") + data.optString("phone"));

                rideDetails = data.getJSONArray("rideDetails");
                if (rideDetails.length() > 0) {

                    JSONObject departureBus = null, returnBus = null;

                    departureBus = rideDetails.getJSONObject(0);
                    if (rideDetails.length() > 1) {
                        returnBus = rideDetails.getJSONObject(1);
                    }

                    if (departureBus != null) {

                        properties.put("order_date_bus", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, departureBus.optString("orderDate")));
                        properties.put("departure_pick_stop", departureBus.optString("pickStopName"));
                        properties.put("departure_pick_stop_side", departureBus.optString("pickStopSide"));
                        properties.put("departure_drop_stop", departureBus.optString("dropStopName"));
                        properties.put("departure_drop_stop_side", departureBus.optString("dropStopSide"));
                        properties.put("departure_stop_combination", departureBus.optString("routeName"));

                        properties.put("order_Day", departureBus.optString("orderDay"));

                        properties.put("order_time_stamp", departureBus.optString("orderTime"));
                        properties.put("departure_ticket_amount", departureBus.optString("amountInUsd"));
                        properties.put("departure_paid_amount", departureBus.optString("paidAmount"));

                        properties.put("departure_route_name", departureBus.optString("routeName"));
                        properties.put("departure_master_route_id", departureBus.optString("masterRouteId"));
                        properties.put("departure_trip_id", departureBus.optString("tripId"));

                        properties.put("departure_d2d_type", AppUtils.firstOrLast(departureBus.optString("pickDropType")));

                        if (AppUtils.yesOrNo(departureBus.optString("pickDropType")).equalsIgnoreCase("YES")) {

                            properties.put("departure_pickup_address_first_mile", tripDetails.getBookingId());
                            properties.put("departure_latitude_first_mile", tripDetails.getOriginLat());
                            properties.put("departure_longitude_first_mile", tripDetails.getOriginLng());

                            properties.put("departure_travel_date_first_mile", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, departureBus.optString("travelDate")));
                            properties.put("departure_passenger_count_first_mile", tripDetails.getChildCount());
                            properties.put("departure_suitcase_count_first_mile", tripDetails.getStopId());
                            properties.put("departure_driver_instructions_first_mile", tripDetails.getVehicleNumber());

                            properties.put("order_date_first_mile", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, departureBus.optString("orderDate")));
                        } else {

                            properties.put("departure_dropoff_address_last_mile", tripDetails.getCustomerName());
                            properties.put("departure_latitude_last_mile", tripDetails.getOriginLat());
                            properties.put("departure_longitude_last_mile", tripDetails.getOriginLng());
                            properties.put("departure_travel_date_last_mile", departureBus.optString("travelDate"));
                            // This second put replaces the raw travelDate string stored just
                            // above, so only the parsed value is sent.
                            properties.put("departure_travel_date_last_mile", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, departureBus.optString("travelDate")));
                            properties.put("departure_passenger_count_last_mile", tripDetails.getChildCount());
                            properties.put("departure_suitcase_count_last_mile", tripDetails.getStopId());
                            properties.put("departure_driver_instructions_last_mile", tripDetails.getVehicleNumber());
                            properties.put("order_date_last_mile", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, departureBus.optString("orderDate")));
                        }
                    }

                    if (returnBus != null) {

                        properties.put("return_travel_date", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, returnBus.optString("travelDate")));
                        properties.put("return_pick_stop", returnBus.optString("pickStopName"));
                        properties.put("return_pick_stop_side", returnBus.optString("pickStopSide"));
                        properties.put("return_drop_stop", returnBus.optString("dropStopName"));
                        properties.put("return_drop_stop_side", returnBus.optString("dropStopSide"));
                        properties.put("return_stop_combination", returnBus.optString("routeName"));

                        properties.put("return_ticket_amount", returnBus.optString("amountInUsd"));
                        properties.put("return_paid_amount", returnBus.optString("paidAmount"));
                        properties.put("return_route_name", returnBus.optString("routeName"));
                        properties.put("return_master_route_id", returnBus.optString("masterRouteId"));
                        properties.put("return_trip_id", returnBus.optString("tripId"));
                        properties.put("return_d2d_type", AppUtils.firstOrLast(returnBus.optString("pickDropType")));
                        // departureBus is non-null here for the same reason as in
                        // logD2dPaymentSummary: a return entry means the array has at least two
                        // elements.
                        properties.put("travel_period", AppUtils.daysBetween(AppUtils.dateFormatIso, departureBus.optString("travelDate"), returnBus.optString("travelDate")));

                        if (AppUtils.yesOrNo(returnBus.optString("pickDropType")).equalsIgnoreCase("YES")) {


                            properties.put("return_pickup_address_first_mile", tripDetails.getTicketCode());
                            properties.put("return_latitude_first_mile", tripDetails.getLuggageWeight());
                            properties.put("return_longitude_first_mile", tripDetails.getDiscountRate());

                            properties.put("return_travel_date_first_mile", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, returnBus.optString("travelDate")));
                            properties.put("return_passenger_count_first_mile", tripDetails.getSeatNumber());
                            properties.put("return_suitcase_count_first_mile", tripDetails.getAvailableSeats());
                            properties.put("return_driver_instructions_first_mile", tripDetails.getReturnDriverInstructions());

                        } else {
                            properties.put("return_dropoff_address_last_mile", tripDetails.getRouteId());
                            properties.put("return_latitude_last_mile", tripDetails.getLuggageWeight());
                            properties.put("return_longitude_last_mile", tripDetails.getDiscountRate());

                            properties.put("return_travel_date_last_mile", AppUtils.parseDate(AppUtils.dateFormatIso, AppUtils.dateFormatUs, returnBus.optString("travelDate")));
                            properties.put("return_passenger_count_last_mile", tripDetails.getSeatNumber());
                            properties.put("return_suitcase_count_last_mile", tripDetails.getAvailableSeats());
                            properties.put("return_driver_instructions_last_mile", tripDetails.getReturnDriverInstructions());

                        }

                    }

                    // Computed whenever at least one ride exists. It adds
                    // TripBooking.getChildCount(), which feeds the departure passenger counts, to
                    // getSeatNumber(), which feeds the return counts.
                    properties.put("passenger_count_total", tripDetails.getChildCount() + tripDetails.getSeatNumber());
                }

            }


            sendEvent(properties, activity.getString(R.string.analytics_d2d_schedule_ride));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reports a chosen point outside the serviceable area, combining the user's address, position
     * and distance with the ride in pdata. With a null pdata the event is still sent with an empty
     * map, since sendEvent is outside the null check. The doubles keep their numeric type in the
     * map.
     */
    public void logNonServiceableArea(JSONObject pdata, String curretAddress, double distanceFromStopPoint, double latitude, double longitude) {

        try {
            Map<String, Object> properties = new HashMap<>();

            if (pdata != null) {
                properties.put("address_of_user", curretAddress);
                properties.put("distance_from_bus_stop", distanceFromStopPoint);

                properties.put("referrer", activity.getString(R.string.ride_choice));
                properties.put("latitude", latitude);
                properties.put("longitude", longitude);

                properties.put("type_of_d2d", AppUtils.firstOrLast(pdata.optString("pickDropType")));
                properties.put("pick_stop", pdata.optString("pickStopName"));
                properties.put("pass_reference", pdata.optString("passReference"));
                properties.put("pick_stop_side", pdata.optString("pickStopSide"));
                properties.put("drop_stop", pdata.optString("dropStopName"));
                properties.put("drop_stop_side", pdata.optString("dropStopSide"));
                properties.put("pick_stop_side_id", pdata.optString("stopId"));
                properties.put("drop_stop_side_id", pdata.optString("stopId"));
                properties.put("d2d_eta", pdata.optString("eta"));
                properties.put("no_of_passengers_bus", pdata.optString("noOfPassengers"));
                // error_message is the localized five_miles_error resource text, so its value
                // follows the running locale rather than being a fixed code.
                properties.put("error_message", activity.getString(R.string.five_miles_error));
            }

            sendEvent(properties, activity.getString(R.string.analytics_error_non_serviceable_area));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logThankYouInteraction(String sourcePage) {

        try {
            Map<String, Object> properties = new HashMap<>();
            properties.put("source_page", sourcePage);

            AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_d2d_thank_you_page_interaction_event), properties);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * passReference and linkClicked are sent unchanged; a null is stored as a null value.
     */
    public void logMyPassInteraction(String passReference, String linkClicked) {

        try {
            Map<String, Object> properties = new HashMap<>();
            properties.put("pass_reference", passReference);
            properties.put("link_clicked", linkClicked);

            AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_my_pass_interaction_event), properties);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logTrackCabClick(String passReference, String d2dType) {
        try {
            Map<String, Object> properties = new HashMap<>();
            properties.put("pass_reference", passReference);
            properties.put("type_d2d", d2dType);

            AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_d2d_track_cab_event), properties);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the ticket charged event under the same event name as logPurchaseCharged, with
     * properties taken wholesale from the ticket_clever_tap_data object of data, so the server
     * response decides most keys. A missing or non-object ticket_clever_tap_data throws and
     * nothing is sent.
     */
    public void logTicketCharged(long orderNo, double totalAmount, String paymentMode, JSONObject data) {
        try {
            JSONObject ticketCleverData = data.getJSONObject("ticket_clever_tap_data");
            // Gson reads the object into a raw HashMap. With Object values it turns every JSON
            // number into a Double, so 3 arrives as 3.0, and nested objects become maps.
            Map<String, Object> properties = new com.google.gson.Gson().fromJson(ticketCleverData.toString(), HashMap.class);
            // Added after the Gson copy, so it replaces any source_name that came from the server.
            properties.put("source_name", activity.getString(R.string.checkout_result));


            // The conversions sit in their own try so that a failure keeps the event: steps
            // already done stay, later ones are skipped, and sendEvent still runs.
            try {
                if (properties.containsKey("departure_date")) {
                    // The date string is replaced in place by a Date parsed with the US pattern,
                    // or by null if parsing fails. An absent key stays absent.
                    properties.put("departure_date", parseDate(properties.get("departure_date").toString(), AppUtils.dateFormatUs));
                }
                if (properties.containsKey("return_date")) {
                    properties.put("return_date", parseDate(properties.get("return_date").toString(), AppUtils.dateFormatUs));
                }
                // paidAmount is copied to paid_amount and the paidAmount key stays, so both are
                // sent with the same value.
                if (properties.containsKey("paidAmount")) {
                    properties.put("paid_amount", properties.get("paidAmount"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The converted map goes out through sendEvent, so no Firebase event is logged for a
            // ticket charge.
            sendEvent(properties, activity.getString(R.string.anlytics_charged));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the shared exit for charged and D2D events. It takes only the map and makes no
     * Firebase call. The Log line is written only after cleverTap.pushEvent returns normally. Any failure
     * is printed and swallowed, so callers never see it.
     */
    public void sendEvent(Map<String, Object> properties, String eventName) {
        try {
            AppController.getInstance().cleverTap.pushEvent(eventName, properties);
            // The tag carries the event name so each event can be filtered on its own. The message
            // lists only the property keys, not their values.
            Log.i("eventName-" + eventName, properties.keySet().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
