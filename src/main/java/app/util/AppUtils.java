/*
 * Gathers formatting, date, dialog, navigation, analytics and booking-state helpers for the
 * commuter app's screens. Static helpers turn numbers, dates and epoch times into display text and
 * build request headers: fetchCountryHeaders adds JSON, client-id and cookie headers, asks
 * GetStartedManager for the client country, and addCountryHeader then adds x-client-cc and hands
 * the map to the listener, the path sortRoutes follows before calling SearchResultHandler. Many
 * instance methods read and change the shared AppController.orderInfo and selected route, for
 * example showConflictDialog, applyRouteSelection, saveRouteSelection and compareTripDates.
 * Voucher hide times live as a JSON array in preferences, written by saveVoucherHideTime and read
 * by isVoucherHidden. The static currencySymbol is set by formatPrice and read by formatCurrency.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.ActivateWalletScreen;
import com.obretor.commuter.activity.CheckOutActivity;
import com.obretor.commuter.activity.CompleteProfileActivity;
import com.obretor.commuter.activity.FbEmailMissingActivity;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.PassDetail;
import com.obretor.commuter.activity.PaymentScreenActivity;
import com.obretor.commuter.activity.PickDropStopSelectionActivity;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.activity.SelectTwoWayRouteActivity;
import com.obretor.commuter.activity.SplashActivity;
import com.obretor.commuter.activity.TicketCancellation;
import com.obretor.commuter.activity.TransactionStatus;
import com.obretor.commuter.activity.WalletPaymentSummary;
import com.obretor.commuter.models.MediaAttachment;
import com.obretor.commuter.models.RouteLeg;
import com.obretor.commuter.models.RouteSelectionData;
import com.obretor.commuter.models.ServerResponse;
import com.obretor.commuter.models.TicketRecord;
import com.obretor.commuter.models.TripSchedule;
import com.obretor.commuter.utils.OrderInfo;
import com.obretor.commuter.utils.StopInfo;
import com.obretor.commuter.webservices.AppController;

import app.core.AppContextHolder;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import com.facebook.login.LoginManager;

import app.data.CommuterContract;

import app.places.VoucherNotShowEntry;

import app.booking3.CancelOrderRequest;
import app.booking3.GetStartedManager;
import app.booking3.MapResultListener;
import app.booking3.PricingHandler;
import app.booking3.QueryBuilder;
import app.booking3.SearchResultHandler;
import app.booking3.StringResultListener;
import app.booking3.WalletBalanceRequest;

import dialog.AlertMessageDialog;
import dialog.LoadingDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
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
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance fields, so the instance methods behave the same on any new AppUtils(). Their
 * state lives instead in the static AppController.orderInfo, the AppController singleton and
 * SharedPreferences.
 */
public class AppUtils {

    /**
     * Pattern for year-month-day dates. It is public and not final, so any caller can reassign it
     * for every other user.
     */
    public static String dateFormatIso = "yyyy-MM-dd";
    /**
     * Pattern for month/day/year dates, the same layout that isSameDate and compareTripDates
     * hardcode.
     */
    public static String dateFormatUs = "MM/dd/yyyy";
    /**
     * Shared currency prefix. It stays null until formatPrice first runs and sets it to "$", and
     * formatCurrency reads it as it stands.
     */
    public static String currencySymbol = null;

    /**
     * Writes each byte as two lowercase hex digits, high nibble first, so a SHA-256 digest becomes
     * 64 characters. The inner loop runs twice per byte, first with the upper four bits and then
     * with the lower four. Digits 0–9 are offset from '0' and 10–15 from 'a' - 10, so for the byte
     * 0x3C the nibbles 3 and 12 give '3' and 'c'.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            for (int i = ((b >>> 4) & 0xf), j = 0; j < 2; i = (b & 0xf), j++) {
                sb.append((char) (i + (i > 9 ? 'a' - 10 : '0')));
            }
        }
        return sb.toString();
    }

    /**
     * Converts degrees to radians by multiplying by pi/180, so 180 becomes pi. distanceMiles runs
     * each latitude and the longitude difference through it.
     */
    private static double toRadians(double angleIn10thofaDegree) {
        double pi = 3.141592653589793D;
        return angleIn10thofaDegree * pi / 180.0D;
    }

    /**
     * Parses a year-month-day string and rewrites it in English as abbreviated weekday,
     * abbreviated month, two-digit day and year. Success prints the result to standard output.
     * Failure prints a notice to standard error and returns an empty string.
     */
    public static String formatDateLong(String parameter) {

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd, yyyy", Locale.ENGLISH);
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
            // rolls into the next year instead of failing.
            Date date = sdf1.parse(parameter);
            String formattedDate = sdf.format(date);
            System.out.println("Formatted date: " + formattedDate);
            return formattedDate;
        } catch (ParseException pe) {
            System.err.println("Invalid date format");
        }

        return "";
    }

    /**
     * Prints whole numbers with no fraction and others with exactly two decimals: 5.0 gives "5",
     * 5.5 gives "5.50" and 5.567 gives "5.57". DecimalFormat uses the default locale's symbols and
     * HALF_EVEN rounding.
     */
    public static String formatAmount(double i) {

        double value = i;
        // Casting to long and comparing back detects an integral value. Values beyond the long
        // range clamp on the cast, so they take the decimal branch.
        if (value == (long) value) {
            return String.valueOf((long) value).trim();
        } else {
            // "#.##" alone would drop trailing zeros, and setting the minimum fraction digits to 2
            // keeps "5.50" instead of "5.5".
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            decimalFormat.setMinimumFractionDigits(2);
            return decimalFormat.format(value);
        }

    }

    /**
     * Formats a price with the shared currency prefix and two or three decimals. The value is
     * first printed to three places and split at the dot, and a third decimal of 0 means two
     * places suffice. Example: 12.34 prints as "12.340", ends in 0, and gives "$12.34". 12.345
     * keeps "$12.345", and exactly zero gives "$0.00".
     */
    public static String formatPrice(double value) {
        String price, format4;
        String[] format3;
        // Assigning here also changes currencySymbol for formatCurrency and every later caller.
        if (currencySymbol == null) {
            currencySymbol = "$";
        }

        Log.d("UtilsTag", "value = " + value);
        if (value != 0.0) {
            // The split yields two parts only when the default locale uses '.' as the decimal
            // separator. With a ',' separator the array has one element, and the else branch
            // formats to two places.
            format3 = String.format(Locale.getDefault(), "%.3f", value).split("\\.");

            if (format3.length > 1 && format3[1].length() > 2) {

                // A three-decimal string ending in 0 adds nothing in its third place, so two
                // decimals are shown; otherwise the third decimal is kept.
                if (format3[1].endsWith("0")) {
                    format4 = String.format(Locale.getDefault(), "%.2f", value);
                } else {
                    format4 = String.format(Locale.getDefault(), "%.3f", value);
                }
            } else {
                format4 = String.format(Locale.getDefault(), "%.2f", value);
            }

            price = currencySymbol + format4;
        } else {
            price = currencySymbol + "0.00";
        }

        return price;

    }

    /**
     * Applies the same two-or-three-decimal rule as formatPrice, without the currency prefix or
     * the separate zero branch. For 0, "0.000" ends in 0, so the result is "0.00".
     */
    public static String formatDecimal(double value) {

        String format4;
        String[] format3;

        Log.d("UtilsTag", "value = " + value);
        format3 = String.format(Locale.getDefault(), "%.3f", value).split("\\.");
        if (format3.length > 1 && format3[1].length() > 2) {

            if (format3[1].endsWith("0")) {
                format4 = String.format(Locale.getDefault(), "%.2f", value);
            } else {
                format4 = String.format(Locale.getDefault(), "%.3f", value);
            }
        } else {

            format4 = String.format(Locale.getDefault(), "%.2f", value);
        }

        return format4;
    }

    /**
     * Converts a 24-hour "HH:mm:ss" time to English 12-hour form, so "14:05:00" becomes "2:05 PM".
     * An unparseable input prints the stack trace and returns an empty string.
     */
    public static String formatTime(String aValue) {
        String DATE_FORMAT_NOW = "HH:mm:ss";
        String DATE_FORMAT_NOW1 = "h:mm a";
        String result = "";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW, Locale.ENGLISH);
        SimpleDateFormat sdf1 = new SimpleDateFormat(DATE_FORMAT_NOW1, Locale.ENGLISH);
        try {
            Date dateObj = sdf.parse(aValue);
            if (dateObj != null) {
                result = sdf1.format(dateObj);
            }
        } catch (ParseException e) {
            e.printStackTrace();

        }
        return result;
    }

    /**
     * Returns the number of days from the later of startDate and today up to endDate, with both
     * dates parsed by the given pattern in the default locale. Each date is reduced to year, month
     * and day and rebuilt at midnight, so times of day do not count. The result is negative when
     * endDate lies before that start. It can be fractional across a daylight-saving change,
     * because the millisecond difference is divided by a fixed 24-hour day.
     */
    public static float daysBetween(String DateFormat, String startDate, String endDate) {
        long myDate;
        Date milDate1 = null, milDate2 = null, milDate3 = null;
        java.text.DateFormat sdf = new SimpleDateFormat(DateFormat, Locale.getDefault());


        Calendar milCal1 = Calendar.getInstance();
        Calendar milCal2 = Calendar.getInstance();
        int year1 = 0, month1 = 0, day1 = 0;

        try {
            milDate1 = sdf.parse(startDate);
            milDate2 = sdf.parse(endDate);
            // Formatting today and parsing it back with the same pattern drops whatever the
            // pattern does not hold, such as the time of day. Today then compares on the same
            // terms as the two inputs.
            milDate3 = sdf.parse(sdf.format(new Date()));
        } catch (ParseException e) {

            e.printStackTrace();
        }

        // Count from the start date, or from today if the start date is already past
        if (milDate1.after(milDate3)) {

            milCal1.setTime(milDate1);
            year1 = milCal1.get(Calendar.YEAR);
            month1 = milCal1.get(Calendar.MONTH);
            day1 = milCal1.get(Calendar.DAY_OF_MONTH);

        } else {
            milCal1.setTime(milDate3);
            year1 = milCal1.get(Calendar.YEAR);
            month1 = milCal1.get(Calendar.MONTH);
            day1 = milCal1.get(Calendar.DAY_OF_MONTH);
        }


        milCal2.setTime(milDate2);
        int year3 = milCal2.get(Calendar.YEAR);
        int month3 = milCal2.get(Calendar.MONTH);
        int day3 = milCal2.get(Calendar.DAY_OF_MONTH);


        Calendar fromDate = Calendar.getInstance();
        Calendar toDate = Calendar.getInstance();


        // clear() resets every field, including hour and millisecond, before the date is set. Both
        // calendars therefore sit at midnight in the default zone instead of carrying
        // getInstance's current time.
        fromDate.clear();
        fromDate.set(year1, month1, day1);

        toDate.clear();

        toDate.set(year3, month3, day3);
        myDate = toDate.getTimeInMillis() - fromDate.getTimeInMillis();

        // Example: from the 10th to the 13th of one month is 3 × 86,400,000 ms, which gives 3.0.
        float daysdiff = ((float) myDate / (24 * 60 * 60 * 1000));

        return daysdiff;
    }


    /**
     * Shows a spinner dialog at once and returns it, and the caller owns it and must dismiss it.
     * The message defaults to the please_wait string and is replaced only when message is
     * non-null.
     */
    public static LoadingDialog showProgressDialog(Activity activity, String message) {
        LoadingDialog progDialog = new LoadingDialog(activity);
        progDialog.setMessage(activity.getString(R.string.please_wait));
        if (message != null) {
            progDialog.setMessage(message);
        }
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The transparent window background lets only the dialog's own content show, and
        // setCancelable(false) keeps back presses from closing it.
        Window window = progDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progDialog.setCancelable(false);
        progDialog.show();

        return progDialog;
    }

    /**
     * Rounds to at most two decimals and drops trailing zeros: 5.50 gives "5.5" and 5.0 gives "5".
     * Separators follow the default locale.
     */
    public static String formatTwoDecimals(double tripAmount) {
        DecimalFormat decimalFormat = new DecimalFormat("##.##");
        return decimalFormat.format(tripAmount);
    }

    /**
     * Returns "First" only for "D" or "d", and "Last" for any other string. A null argument throws
     * NullPointerException.
     */
    public static String firstOrLast(String mtype) {
        String mapping;
        if (mtype.equalsIgnoreCase("D")) {
            mapping = "First";
        } else {
            mapping = "Last";
        }
        return mapping;
    }

    /**
     * Returns "YES" only for "D" in either case and "NO" otherwise. A null argument throws
     * NullPointerException.
     */
    public static String yesOrNo(String discountable) {
        String discountValue;
        if (discountable.equalsIgnoreCase("D")) {
            discountValue = "YES";
        } else {
            discountValue = "NO";
        }
        return discountValue;
    }

    /**
     * Splits a full name at its last space into everything before it and the final word, and
     * returns the part isFirstName asks for. A single word is returned whole as the first name,
     * with an empty last name. Example: "alpha beta gamma" gives "alpha beta" or "gamma". If the
     * substring calls throw, both choices yield an empty string.
     */
    public static String splitLastWord(String entryName, boolean isFirstName) {
        String lastName = "";
        String firstName = entryName;
        try {
            // "one".split("\\w+") returns an empty array, while "one two" returns a leading empty
            // string and the space. A length above 1 therefore means two or more words separated
            // by non-word characters.
            if (entryName.split("\\w+").length > 1) {

                lastName = entryName.substring(entryName.lastIndexOf(" ") + 1);
                firstName = entryName.substring(0, entryName.lastIndexOf(' '));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        if (isFirstName) {
            return firstName;
        } else {
            return lastName;
        }
    }

    /**
     * Completes the header map that fetchCountryHeaders started and passes it to the listener.
     * With a non-empty country, saveClientCountry runs first, and x-client-cc is then the stored
     * clientCC value if that key existed before the call, or "US" if it did not. A null or empty
     * country always yields "US". The listener is called once on every branch.
     */
    private static void addCountryHeader(SharedPreferences appState, Context context, HashMap headers, MapResultListener listener, String country) {
        if (country != null && country.length() > 0) {
            // Checked before saveClientCountry, which may clear GetStarted preferences, so the
            // branch reflects whether a country was stored beforehand.
            boolean isAlreadySaved = appState.contains("clientCC");
            AppUtils.saveClientCountry(context, country);
            if (isAlreadySaved) {
                headers.put("x-client-cc", appState.getString("clientCC", ""));
            } else {
                headers.put("x-client-cc", "US");
            }
            Log.d("ClientCcTag", "Country would be = " + appState.getString("clientCC", ""));
        } else {
            headers.put("x-client-cc", "US");
        }
        listener.onMapResult(headers);
    }

    /**
     * Returns a fresh mutable map with JSON Content-Type and Accept, the same two entries
     * fetchCountryHeaders starts from. Callers can add to it without affecting anyone else.
     */
    public static Map<String, String> jsonHeaders() {
        HashMap headers = new HashMap();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        return headers;
    }

    /**
     * Cancels rather than dismisses, so any cancel listener on the dialog runs as well.
     */
    private static void dismissDialog(DialogInterface dialog, int where) {
        dialog.cancel();
    }

    /**
     * Closes the dialog and then finishes the owning activity, which is how
     * showErrorDialogAndFinish ends the screen.
     */
    private static void dismissDialogAndFinish(Activity activity, DialogInterface dialog, int where) {
        dialog.cancel();
        activity.finish();
    }

    /**
     * Compares the newly reported country with the stored clientCC. It passes true to
     * clearGetStartedPrefs when they differ and false when they match. With no clientCC key
     * nothing happens, and this method writes no preference itself.
     */
    public static void saveClientCountry(Context context, String country) {
        SharedPreferences appState = context.getSharedPreferences("GetStartedPreference", Context.MODE_PRIVATE);
        if (appState.contains("clientCC")) {
            boolean clearPrefs = !appState.getString("clientCC", "").equals(country);
            GetStartedManager obj = new GetStartedManager(context);
            obj.clearGetStartedPrefs(clearPrefs);
        }
    }

    /**
     * Opens the URL from the app_store_url string with whatever app handles ACTION_VIEW. If none
     * can, startActivity throws ActivityNotFoundException to the caller.
     */
    public static void openAppStore(Activity activity) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.app_store_url)));
        activity.startActivity(browserIntent);
    }

    /**
     * Same as openAppStore, but with the web_url string resource.
     */
    public static void openWebsite(Activity activity) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.web_url)));
        activity.startActivity(browserIntent);
    }

    /**
     * Returns the SHA-256 digest of base as 64 lowercase hex characters via toHex. The string is
     * encoded as ISO-8859-1, one byte per character, so the byte count passed to update equals
     * base.length(). Characters outside that charset are encoded as '?' and hashed as such.
     */
    public static String sha256(String base) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // If the provider lacks SHA-256, getInstance throws NoSuchAlgorithmException, which
        // propagates to the caller.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(base.getBytes(StandardCharsets.ISO_8859_1), 0, base.length());
        byte[] hash = digest.digest();
        return toHex(hash);
    }

    /**
     * Same as openAppStore, but with the play_store_url string resource.
     */
    public static void openPlayStore(Activity activity) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.play_store_url)));
        activity.startActivity(browserIntent);
    }

    /**
     * Spherical law of cosines on inputs in degrees. The angle comes back in degrees, and one
     * degree of arc gives 60 × 1.1515 = 69.09 miles.
     */
    public static double distanceMiles(double lat1, double lon1, double lat2, double lon2) {
        // Only the longitude difference feeds the cosine term, and cosine is even, so the sign of
        // theta has no effect.
        double theta = lon1 - lon2;
        // The sum is the cosine of the central angle between the two points. For identical points
        // it is 1, and the distance is 0.
        double dist = Math.sin(toRadians(lat1)) * Math.sin(toRadians(lat2)) + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.cos(toRadians(theta));
        // acos returns radians between 0 and pi, which toDegrees converts before the per-degree
        // mileage factor is applied.
        dist = Math.acos(dist);
        dist = toDegrees(dist);
        dist = dist * 60.0D * 1.1515D;
        return dist;
    }

    /**
     * Compiles the pattern on each call and tests the whole input with matches(), so the pattern
     * must cover every character. An invalid pattern throws PatternSyntaxException.
     */
    public static boolean matchesPattern(String pattern, String password) {
        Pattern patt = Pattern.compile(pattern);
        Matcher matcher = patt.matcher(password);
        return matcher.matches();
    }

    /**
     * Builds a password regex of lookaheads, one per requirement, followed by a length range. The
     * opening group always requires a lowercase letter, whatever the lowercase flag says. With
     * every flag true, 8 and 16, the result is
     * ^((?=.*[a-z])(?=.*[_@#!])(?=.*[A-Z])(?=.*[a-z])(?=.*[0-9]).{8,16}), which the nine-character
     * "Abcdefg1!" satisfies. Only _, @, # and ! count as special characters.
     */
    public static String buildPasswordRegex(boolean specialChars, boolean caps, boolean digits, boolean lowercase, int minLength, int maxLength) {

        String pattern;
        StringBuilder sb = new StringBuilder("^((?=.*[a-z])");
        if (specialChars) {
            sb.append("(?=.*[_@#!])");
        }
        if (caps) {
            sb.append("(?=.*[A-Z])");
        }
        if (lowercase) {
            sb.append("(?=.*[a-z])");
        }
        if (digits) {
            sb.append("(?=.*[0-9])");
        }
        // Lookaheads check without consuming, so this final group alone fixes the length. Under
        // matches(), the whole password must be minLength to maxLength characters, and '.'
        // excludes line terminators.
        sb.append(".{" + minLength + "," + maxLength + "})");
        pattern = sb.toString();
        return pattern;
    }

    /**
     * Appends 13 FAQ questions to listDataHeader and maps each to a one-element answer list in
     * listDataChild. Answers are keyed by reading back positions 0 to 12, so the header list must
     * be empty on entry; otherwise answers attach to earlier headers.
     */
    public static void populateFaqs(ArrayList<String> listDataHeader, HashMap<String, List<String>> listDataChild) {
        listDataHeader.add("1. Is this set up automatically with my Transitly booking?");
        listDataHeader.add("2. Where is this service available?");
        listDataHeader.add("3. What type of vehicle will pick me up?");
        listDataHeader.add("4. How will I know where to meet my ride?");
        listDataHeader.add("5. Will the ride wait for me at the stop if the bus is late for any reason?");
        listDataHeader.add("6. Am I guaranteed to be on time for the bus?");
        listDataHeader.add("7. Are Transitly Door<To>Door rides available for passengers with" +
                "accessibility needs?");
        listDataHeader.add("8. Why is it so cheap?");
        listDataHeader.add("9. What is the service area of Door<To>Door?");
        listDataHeader.add("10. How can I set up Door<To>Door for my upcoming trip?");
        listDataHeader.add("11. Till what time before my departure I can book this connection?");
        listDataHeader.add("12. If I cancel my reservation, will my Door<To>Door connection be automatically canceled?");
        listDataHeader.add("13. Can I use my Transitly wallet money to book Door<To>Door?");


        // Each answer list is created fresh and keyed by the question text at the matching index,
        // so the question strings also serve as the map keys.
        List<String> faq1 = new ArrayList<>();
        faq1.add("No. You have to book a Door<To>Door ride separately from the bus booking. Once done, you'll receive an email confirmation.\n" +
                "While it's unlikely, if you don't get the email confirmation within 1 hour, please contact us through the Live Chat on www.transitly.example with your 6 digit Transitly trip reference code.");
        listDataChild.put(listDataHeader.get(0), faq1);


        List<String> faq2 = new ArrayList<>();
        faq2.add("Transitly Door<To>Door is available for all Transitly passengers that begin or end their" +
                "ride at the Seneca Street stop in Ithaca. In the future, we plan to expand coverage.");
        listDataChild.put(listDataHeader.get(1), faq2);

        List<String> faq3 = new ArrayList<>();
        faq3.add("You can expect a minivan from Ithaca Cab Company. A text message one hour before your pick-up will provide the exact make, model, and color of the vehicle along with driver details.");
        listDataChild.put(listDataHeader.get(2), faq3);


        List<String> faq4 = new ArrayList<>();
        faq4.add("You will be able to track the exact location and ETA of your Door<To>Door ride starting from about 15 minutes before pick up.\n" +
                "Additionally, the confirmation email will contain your pick up location. If you are arriving in Ithaca, it will be near 130 East Seneca Street, where the bus drops you off. If you are departing from Ithaca, it will be at the address you enter when booking the Door<To>Door ride.");
        listDataChild.put(listDataHeader.get(3), faq4);

        List<String> faq5 = new ArrayList<>();
        faq5.add("Yes, Transitly Door<To>Door is only for passengers of Transitly so we'll make sure that your ride is there for you when the bus arrives.");
        listDataChild.put(listDataHeader.get(4), faq5);


        List<String> faq6 = new ArrayList<>();
        faq6.add("Yes! One of the benefits of booking your taxi through Transitly is that we will coordinate the two parts of the trip. If you are on time for the taxi but it gets stuck in traffic (or any other delay), the bus will wait at the stop for you before departing.");
        listDataChild.put(listDataHeader.get(5), faq6);

        List<String> faq7 = new ArrayList<>();
        faq7.add("Yes, some vehicles can accommodate wheelchairs and passengers with accessibility needs. After booking your D2D ride, email pr@transitly.example at least 48 hours in advance with your reference number and we'll make sure you have an accessible vehicle pick you up.");
        listDataChild.put(listDataHeader.get(6), faq7);

        List<String> faq8 = new ArrayList<>();
        faq8.add("Through the technology that we use, we can coordinate multiple passenger bookings to be fulfilled by a single shared taxi. Individually, each passenger would have to book a solo taxi, which has a higher monetary and environmental cost. By sharing rides, we can reduce the cost and pass much of that savings on to the passenger.");
        listDataChild.put(listDataHeader.get(7), faq8);


        List<String> faq9 = new ArrayList<>();
        faq9.add("Currently, D2D rides are limited to 5 miles around the Seneca Street stop. This applies to both trips to the stop and from the stop. In the future, this may be expanded.");
        listDataChild.put(listDataHeader.get(8), faq9);


        List<String> faq10 = new ArrayList<>();
        faq10.add("You will get a notification to book a cab on the bus ticket confirmation page in case you are eligible to book Door<To>Door.\nYou can also book it through your passes once you have booked you have booked a bus ticket.");
        listDataChild.put(listDataHeader.get(9), faq10);

        List<String> faq11 = new ArrayList<>();
        faq11.add("You can book till 2 hours before your ride.");
        listDataChild.put(listDataHeader.get(10), faq11);

        List<String> faq12 = new ArrayList<>();
        faq12.add("Yes. If you cancel your bus ticket, your cab will be automatically canceled.");
        listDataChild.put(listDataHeader.get(11), faq12);

        List<String> faq13 = new ArrayList<>();
        faq13.add("Yes. You can pay for your cab ride by either using wallet money or by card.");
        listDataChild.put(listDataHeader.get(12), faq13);
    }

    /**
     * Inverse of toRadians: multiplies by 180/pi, so pi becomes 180.
     */
    private static double toDegrees(double angle) {
        double pi = 3.141592653589793D;
        return angle * 180.0D / pi;
    }

    /**
     * Prefixes the shared currencySymbol to a two-decimal value in the default locale, so 3.5
     * gives the symbol followed by "3.50". The prefix is whatever the field holds at the time of
     * the call.
     */
    public static String formatCurrency(double amount) {
        double value = amount;
        return currencySymbol + String.format(Locale.getDefault(), "%.2f", value);
    }

    /**
     * Returns two decimals for any non-zero value, so 2 gives "2.00" and -1.5 gives "-1.50".
     * Exactly zero gives the one-decimal "0.0", and negative zero compares equal to 0 and takes
     * the same branch.
     */
    public static String formatAmountOrZero(double value) {
        String result;
        if (value != 0) {
            result = String.format(Locale.getDefault(), "%.2f", value);
        } else {
            result = "0.0";
        }
        return result;
    }

    /**
     * Passes the listener to GetStartedManager.checkHealth. fetchCountryHeaders relies on this
     * callback to receive the country string.
     */
    public static void fetchClientCountry(Context context, StringResultListener listener) {
        GetStartedManager obj = new GetStartedManager(context);
        obj.checkHealth(listener);
    }

    /**
     * Builds request headers in two stages. JSON content headers, client id "2" and, if non-empty,
     * the stored cookie are added here. The country lookup's callback then adds x-client-cc
     * through addCountryHeader and hands the map to the listener. The listener runs from inside
     * that callback, so it fires only if and when the lookup reports back.
     */
    public static void fetchCountryHeaders(Context context, MapResultListener listener) {
        SharedPreferences appState = context.getSharedPreferences("GetStartedPreference", Context.MODE_PRIVATE);
        HashMap headers = new HashMap();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("x-client-id", "2");

        // An empty cookie string means no session cookie, and then no Cookie header is sent.
        if (!CookieStore.getInstance(context).getCookie().equals("")) {
            headers.put("Cookie", CookieStore.getInstance(context).getCookie());
        }

        // The lambda captures this same headers map, so the entries added above are what the
        // listener eventually receives.
        StringResultListener countryListener = (country) -> addCountryHeader(appState, context, headers, listener, country);
        fetchClientCountry(context, countryListener);

    }

    /**
     * Shows a non-cancelable alert whose only way out is the OK button, which cancels the dialog
     * and leaves the activity running. Any exception while building or showing it is printed and
     * swallowed.
     */
    public static void showErrorDialog(Activity activity, String error) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setMessage(error);
            alert.setCancelable(false);
            alert.setPositiveButton(R.string.ok_alert,
                    (dialog, which) -> dismissDialog(dialog, which));
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Compares two month/day/year strings by calendar day, using the default locale and zone.
     * Returns false if either fails to parse. Parsing is lenient and stops at the end of the
     * pattern, so trailing text such as a time is ignored.
     */
    public static boolean isSameDate(String d1, String d2) {
        boolean equal = false;
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        try {
            Date date1 = sdf.parse(d1);
            Date date2 = sdf.parse(d2);
            equal = date2.equals(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return equal;
    }

    /**
     * Same alert as showErrorDialog, but pressing OK also finishes the activity.
     */
    public static void showErrorDialogAndFinish(Activity activity, String error) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setMessage(error);
            alert.setCancelable(false);
            alert.setPositiveButton(R.string.ok_alert,
                    (dialog, which) -> dismissDialogAndFinish(activity, dialog, which));
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites a year-month-day string as English short month, two-digit day and year. A parse
     * failure leaves the date null and returns an empty string.
     */
    public static String formatDateShort(String dateStr) {
        SimpleDateFormat inDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date in = null;
        try {
            in = inDate.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
        String str = "";
        if (in != null) {
            str = sdf.format(in);
        }
        return str;
    }

    /**
     * Shows the AlertMessageDialog with the return_date_time_validation text. The cancel listener,
     * attached after show, dismisses the same dialog when it is cancelled. Any exception is
     * printed and swallowed.
     */
    public void showReturnDateError(Activity activity) {
        try {
            final AlertMessageDialog dialog = new AlertMessageDialog(activity);
            dialog.setMessage(activity.getResources().getString(R.string.return_date_time_validation));
            dialog.show();
            dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog1) {
                            dialog.dismiss();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Parses date with the given pattern, English month names and the default time zone. It
     * returns null when parsing fails, so callers must check for null.
     */
    public static Date parseDate(String formatString, String dateTimeZone, String date) {
        Date dateObj = null;
        SimpleDateFormat sdf = new SimpleDateFormat(formatString, Locale.ENGLISH);
        try {
            dateObj = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateObj;
    }

    /**
     * Replaces every "|" with the bare word "at" and leaves surrounding spaces as they are, so
     * "Mon | 9:00 AM" becomes "Mon at 9:00 AM". A null input throws NullPointerException.
     */
    public static String replacePipe(String txt) {
        return txt.replace("|", "at");
    }

    /**
     * Returns source without trailing whitespace, or "" for null. The loop walks back from the end
     * to the last non-whitespace character, leaving i at its index or at -1. So "ab  " gives "ab",
     * and an all-blank input gives an empty sequence; leading whitespace is kept.
     */
    public static CharSequence trimTrailingWhitespace(CharSequence source) {
        if (source == null) {
            return "";
        }
        int i = source.length();
        while (--i >= 0 && Character.isWhitespace(source.charAt(i))) {
        }
        return source.subSequence(0, i + 1);
    }

    /**
     * Returns the first 12 characters. The input must have at least 12, or substring throws
     * StringIndexOutOfBoundsException.
     */
    public static String datePrefix(String date) {
        return date.substring(0, 12);
    }

    /**
     * Logs one click event under the same event name to both Firebase Analytics and CleverTap.
     * screen_name is filled only when the context is a TransactionStatus, PassDetail or
     * MainActivity, and other contexts send the event without it. Failures are printed and
     * swallowed.
     */
    public void trackUberClick(Context context) {
        try {
            Map<String, Object> eventAction = new HashMap<>();
            Bundle bundleAnalytics = new Bundle();
            if (context instanceof TransactionStatus) {
                eventAction.put("screen_name", context.getResources().getString(R.string.transaction_success_string));
                bundleAnalytics.putString("screen_name", context.getResources().getString(R.string.transaction_success_string));
            } else if (context instanceof PassDetail) {
                eventAction.put("screen_name", context.getResources().getString(R.string.pass_details_string));
                bundleAnalytics.putString("screen_name", context.getResources().getString(R.string.pass_details_string));
            } else if (context instanceof MainActivity) {
                eventAction.put("screen_name", context.getResources().getString(R.string.my_passes));
                bundleAnalytics.putString("screen_name", context.getResources().getString(R.string.my_passes));
            }

            FirebaseAnalytics.getInstance(context).logEvent(context.getResources().getString(R.string.analytics_uber_click), bundleAnalytics);
            AppController.getInstance().cleverTap.pushEvent(context.getResources().getString(R.string.analytics_uber_click), eventAction);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts "MMM dd, yyyy | hh:mm a" text into "yyyy-MM-dd HH:mm", so an input ending "| 02:30
     * PM" ends in "14:30". Month names and AM/PM are parsed in the default locale. On a parse
     * failure the input is returned unchanged.
     */
    public static String reformatDateTime(String dateTime) {

        try {
            String Time = dateTime;
            DateFormat f = new SimpleDateFormat("MMM dd, yyyy | hh:mm a");
            Date d = f.parse(dateTime);

            DateFormat date = new SimpleDateFormat("yyyy-MM-dd");
            DateFormat time = new SimpleDateFormat("HH:mm");

            System.out.println("Date: " + date.format(d));
            System.out.println("Time: " + time.format(d));

            Time = date.format(d) + " " + time.format(d);
            return Time;

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateTime;
    }

    /**
     * Scales dp by the screen's densityDpi over the 160 dpi baseline, so 16 dp at 480 dpi gives 48
     * px. The float cast keeps the ratio fractional, so 240 dpi gives 1.5 rather than 1.
     */
    public static float dpToPx(float dp, Context context) {
        float px = dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    /**
     * Registers a receiver that only this app's broadcasts reach. RECEIVER_NOT_EXPORTED exists from
     * API 33 and the flags overload from API 26, so older versions register it without the flag.
     */
    public static void registerNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }

    /**
     * Maps 1 to "login", 2 to "guest", 3 to "facebook", 4 to "google" and 5 to "apple". Any other
     * code, including 0 and negatives, gives "signup".
     */
    public static String loginTypeName(int code) {
        String value = "signup";
        if (code == 1) {
            value = "login";
        } else if (code == 2) {
            value = "guest";
        } else if (code == 3) {
            value = "facebook";
        } else if (code == 4) {
            value = "google";
        } else if (code == 5) {
            value = "apple";
        }
        return value;
    }

    /**
     * Turns epoch seconds into an hour:minute string in the named zone. The timestamp is
     * multiplied by 1000 for Date, and setCalendar makes the formatter use that zone.
     * TimeZone.getTimeZone falls back to GMT for an unknown ID. A non-numeric timestamp prints a
     * stack trace and returns an empty string.
     */
    public String formatEpochTime(String epochTime, String timeZone) {
        String timeFormat = "";
        try {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
            long timestamp = Long.parseLong(epochTime);
            Date val = new Date(timestamp * 1000L);

            cal.setTime(val);
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            dateFormat.setCalendar(cal);

            timeFormat = dateFormat.format(cal.getTime());
            String[] time = timeFormat.split(":");
            // Parsing the hour as an int drops its leading zero, and only midnight is rewritten.
            // "09:05" becomes "9:05", "00:30" becomes "12:30" and "17:05" stays "17:05", with no
            // AM/PM marker.
            int x = Integer.parseInt(time[0]);
            if (x == 12) {
                timeFormat = x + ":" + time[1];
            } else if (x == 0) {
                timeFormat = 12 + ":" + time[1];
            } else {
                timeFormat = x + ":" + time[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeFormat;
    }

    /**
     * Fills a voucher description template. The template is URL-decoded first, which also turns
     * '+' into a space, and the raw template is returned if decoding fails. Each placeholder is
     * replaced only if it appears, using voucher fields and, for discounts, the discount object
     * and the shared AppController.orderInfo. An exception stops the remaining substitutions, and
     * the text filled so far is returned.
     */
    public String replaceTemplates(String template, JSONObject voucher, JSONObject discount, boolean shouldApplyDiscount, boolean isFreeTicket) {
        String updatedData = template;
        String voucherDescription;
        OrderInfo orderInfo = AppController.orderInfo;

        try {
            voucherDescription = URLDecoder.decode(updatedData, "UTF-8").trim();
        } catch (Exception e) {
            e.printStackTrace();
            return updatedData;
        }

        try {
            updatedData = voucherDescription;

            if (updatedData.contains("{price}") && voucher.has("price")) {
                updatedData = updatedData.replace("{price}", voucher.getString("price"));
            }

            // The trip count prefers trips_left over trips and subtracts coupons_consumed when the
            // discount object has it, so trips_left "5" with 2 coupons consumed gives "3". With
            // neither field present, the placeholder stays in the text.
            if (updatedData.contains("{trips}")) {
                if (voucher.has("trips_left")) {
                    if (discount != null && discount.has("coupons_consumed")) {
                        updatedData = updatedData.replace("{trips}", String.valueOf(Integer.parseInt(voucher.getString("trips_left")) - discount.getInt("coupons_consumed")));
                    } else {
                        updatedData = updatedData.replace("{trips}", voucher.getString("trips_left"));
                    }
                } else {
                    if (voucher.has("trips")) {
                        if (discount != null && discount.has("coupons_consumed")) {
                            updatedData = updatedData.replace("{trips}", String.valueOf(Integer.parseInt(voucher.getString("trips")) - discount.getInt("coupons_consumed")));
                        } else {
                            updatedData = updatedData.replace("{trips}", voucher.getString("trips"));
                        }
                    }
                }
            }

            if (updatedData.contains("{trip_amount}")) {

                // When applying a discount, an approved and accepted order sums the inbound and
                // outbound discount amounts. An approved order that is not accepted uses
                // discount_amount, and so does an unapproved one. The sum is rounded through
                // "##.00" and parsed back, so 2.5 plus 1.25 gives 3.75.
                if (discount != null && shouldApplyDiscount) {

                    double inbound = 0, outbound = 0, value = 0;
                    DecimalFormat format = new DecimalFormat("##.00");
                    if (orderInfo != null && orderInfo.getApproved()) {
                        if (orderInfo.getAccepted()) {
                            if (discount.has("inbound_discount_amount")) {
                                inbound = discount.getDouble("inbound_discount_amount");
                            }
                            if (discount.has("outbound_discount_amount")) {
                                outbound = discount.getDouble("outbound_discount_amount");
                            }

                        } else {
                            if (discount.has("discount_amount")) {
                                inbound = discount.getDouble("discount_amount");
                            }
                        }
                        value = Double.parseDouble(format.format(inbound + outbound));
                    } else {
                        if (discount.has("discount_amount")) {
                            value = Double.parseDouble(format.format(discount.getDouble("discount_amount")));
                        }
                    }

                    // A positive amount is inserted as a bare two-decimal number with no currency
                    // sign, while zero or below becomes the literal "$0.00".
                    if (value > 0) {
                        updatedData = updatedData.replace("{trip_amount}", String.format("%.2f", value));
                    } else {
                        updatedData = updatedData.replace("{trip_amount}", "$0.00");
                    }
                } else {
                    // Runs when discount is null or shouldApplyDiscount is false. Under
                    // shouldApplyDiscount a free ticket shows "$0.00"; otherwise the voucher's own
                    // trip_amount is used. A missing trip_amount throws and ends substitution
                    // here.
                    if (shouldApplyDiscount) {
                        if (!isFreeTicket) {
                            updatedData = updatedData.replace("{trip_amount}", voucher.getString("trip_amount"));
                        } else {
                            updatedData = updatedData.replace("{trip_amount}", "$0.00");
                        }
                    } else {
                        updatedData = updatedData.replace("{trip_amount}", voucher.getString("trip_amount"));
                    }

                }
            }

            // Unlike {trip_amount}, an approved order here always sums the inbound and outbound
            // amounts, without checking getAccepted. Whenever no discount is applied, the
            // placeholder becomes "$0.00".
            if (updatedData.contains("{discount_amount}")) {
                if (discount != null && shouldApplyDiscount) {
                    double value = 0, inbound = 0, outbound = 0;
                    DecimalFormat format = new DecimalFormat("##.00");
                    if (orderInfo != null && orderInfo.getApproved()) {
                        if (discount.has("inbound_discount_amount")) {
                            inbound = discount.getDouble("inbound_discount_amount");
                        }
                        if (discount.has("outbound_discount_amount")) {
                            outbound = discount.getDouble("outbound_discount_amount");
                        }
                        value = Double.parseDouble(format.format(inbound + outbound));
                    } else {
                        if (discount.has("discount_amount")) {
                            value = Double.parseDouble(format.format(discount.getDouble("discount_amount")));
                        }
                    }
                    updatedData = updatedData.replace("{discount_amount}", String.format("%.2f", value));
                } else {
                    if (shouldApplyDiscount) {
                        updatedData = updatedData.replace("{discount_amount}", "$0.00");
                    } else {
                        updatedData = updatedData.replace("{discount_amount}", "$0.00");
                    }

                }
            }

            if (updatedData.contains("{duration_in_days}") && voucher.has("duration_in_days")) {
                updatedData = updatedData.replace("{duration_in_days}", voucher.getString("duration_in_days"));
            }

            // Uses the voucher's trip_amount as is, or "$0.00" when the voucher lacks one.
            if (updatedData.contains("{actual_ticket_amount}")) {
                if (voucher.has("trip_amount")) {
                    updatedData = updatedData.replace("{actual_ticket_amount}", voucher.getString("trip_amount"));
                } else {
                    updatedData = updatedData.replace("{actual_ticket_amount}", "$0.00");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updatedData;
    }

    /**
     * Does nothing without a current access token. Otherwise it sends an asynchronous Graph API
     * DELETE to /me/permissions, which revokes the app's permissions. The callback logs out
     * locally, and the SDK invokes it whether the request succeeded or failed.
     */
    public void logoutFacebook() {
        if (AccessToken.getCurrentAccessToken() == null) {
            return;
        }
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/permissions/",
                null,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        LoginManager.getInstance().logOut();
                    }
                }
        ).executeAsync();
    }

    /**
     * Shown only for an approved order in AppController.orderInfo; otherwise nothing happens. The
     * message depends on whether the departure time or the day conflicts. Cancel writes
     * dropLocationValue into the order through applyRouteSelection when one is given. Continue
     * resets the shared order and clears the outbound route. It then either restarts booking in
     * the pick/drop screen or requests a new price and stores the route selection.
     */
    public void showConflictDialog(Activity activity, boolean isDropFlow, String loc, String stopName, String bdate,
                                   RouteSelectionData routeSelection, RouteLeg dropLocationValue, boolean isDepartureTimeUpdated, JSONObject voucherObject) {
        if (AppController.orderInfo.getApproved()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            if (isDepartureTimeUpdated) {
                alert.setMessage(activity.getResources().getString(R.string.depart_time_conflict_error_msg));
            } else {
                alert.setMessage(activity.getResources().getString(R.string.day_conflict_error_msg));
            }
            alert.setCancelable(false);
            alert.setNegativeButton(R.string.text_cancel_btn,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dropLocationValue != null)
                                applyRouteSelection(dropLocationValue);
                            dialog.cancel();
                        }
                    });
            alert.setPositiveButton(R.string.continue_small,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // These resets run before the new booking or price request, so
                                // that flow starts with status 0, one passenger and no outbound
                                // route.
                                AppController.orderInfo.setStatus(0);
                                AppController.orderInfo.setPassengerCount(1);
                                AppController.getInstance().setOutboundRoute(null);
                                if (activity instanceof PickDropStopSelectionActivity) {
                                    ((PickDropStopSelectionActivity) activity).startBookingAlternate(loc);
                                } else {
                                    new PricingHandler(activity, isDropFlow, voucherObject).fetchPrice(loc, stopName, bdate,
                                            AppController.getInstance().getBookingId(), routeSelection, null);
                                    // Runs right after fetchPrice returns, and stores the
                                    // selection as outbound or return according to its end stop
                                    // name.
                                    saveRouteSelection(routeSelection);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.cancel();
                        }
                    });
            alert.show();
        }
    }

    /**
     * Parses a year-month-day string into a Calendar. If parsing fails, the Calendar keeps the
     * current date and time and no error is signalled.
     */
    public Calendar parseCalendar(String bDay) {
        SimpleDateFormat sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar date = Calendar.getInstance();
        try {
            date.setTime(sourceDateFormat.parse(bDay));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Returns the English ordinal suffix for a day of the month. 11, 12 and 13 take "th";
     * otherwise the last digit decides, so 1 and 21 give "st", 22 gives "nd", 23 gives "rd" and 24
     * gives "th".
     */
    public String ordinalSuffix(int day) {
        if (day >= 11 && day <= 13) {
            return "th";
        }
        switch (day % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    /**
     * Builds the shareable ETA text from the share_eta_link_msg format with six values: passenger
     * name, the verb "is" or "will be", a gate value, a date label, a time and the ticket's
     * getGate(). Values that cannot be worked out stay empty strings instead of failing the whole
     * message.
     */
    public String buildShareEtaMessage(TicketRecord ticketRecord, Context __context) {
        String psngrName = "";
        String prePosition = "";
        String gate = "";
        String dateLabel = "";
        String preTime = "";
        try {
            // For operator code "L" the name comes from the first stored passenger of this order,
            // falling back to the signed-in user. Any other operator code uses the signed-in
            // user's name. The cursor is closed in the finally block on every path.
            if (!ticketRecord.getOperatorCode().equalsIgnoreCase("L")) {
                psngrName = AppController.getInstance().getUserName();
            } else {
                // The selection concatenates the ticket id, and "Limit 1" appended to the sort
                // order asks the provider for a single row.
                Cursor pending_cursor = __context.getContentResolver().query(CommuterContract.PASSENGERS_URI, new String[]{"passenger_name"}, "order_id=" + ticketRecord.getTicketId(), null, "_id Limit 1");
                try {
                    if (pending_cursor != null && pending_cursor.moveToFirst()) {
                        psngrName = pending_cursor.getString(pending_cursor.getColumnIndexOrThrow("passenger_name"));
                    } else {
                        psngrName = AppController.getInstance().getUserName();
                    }
                } finally {
                    if (pending_cursor != null) {
                        pending_cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the name lookup fails, the message is returned at once, with every value except
            // the final getGate() still empty.
            return String.format(__context.getString(R.string.share_eta_link_msg), psngrName, prePosition, gate
                    , dateLabel
                    , preTime
                    , ticketRecord.getGate());
        }

        // In this block getVehicleId and getRouteCode are parsed as year-month-day dates, and
        // getBoardingPoint as an HH:mm time. getContactPhone with getBoardingPoint, and
        // getContactName with getSerialNumber, serve as two alternative gate/time pairs.
        try {
            if (ticketRecord.isRefundable()) {
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date eApprovedTime = null;
                Date currentTime = null;
                Date eTripDate = null;
                Date currentDate = null;
                try {
                    // Today's date is joined to the boarding time, so the result compares directly
                    // with the current time truncated to the minute.
                    eApprovedTime = dateTimeFormat.parse(dateFormat.format(new Date()) + " " + ticketRecord.getBoardingPoint());
                    currentTime = dateTimeFormat.parse(dateTimeFormat.format(new Date()));
                    eTripDate = dateFormat.parse(ticketRecord.getVehicleId());
                    currentDate = dateFormat.parse(dateFormat.format(new Date()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Calendar calendar;
                // Here the status is matched case-sensitively. A trip dated today uses "is", and a
                // trip on any other day uses "will be". Today before the boarding time, or any
                // future date, takes the getVehicleId date with the phone pair. Today after
                // boarding, or a past date, takes the getRouteCode date with the name pair.
                if (ticketRecord.getStatus().equals("date")) {
                    if (eTripDate.equals(currentDate)) {
                        prePosition = "is";
                        if (currentTime.before(eApprovedTime)) {
                            calendar = parseCalendar(ticketRecord.getVehicleId());
                            gate = ticketRecord.getContactPhone();
                            preTime = ticketRecord.getBoardingPoint();
                        } else {
                            calendar = parseCalendar(ticketRecord.getRouteCode());
                            gate = ticketRecord.getContactName();
                            preTime = ticketRecord.getSerialNumber();
                        }
                    } else {
                        prePosition = "will be";
                        if (eTripDate.after(currentDate)) {
                            calendar = parseCalendar(ticketRecord.getVehicleId());
                            gate = ticketRecord.getContactPhone();
                            preTime = ticketRecord.getBoardingPoint();
                        } else {
                            calendar = parseCalendar(ticketRecord.getRouteCode());
                            gate = ticketRecord.getContactName();
                            preTime = ticketRecord.getSerialNumber();
                        }
                    }
                    // The label is the day number, the English short month, an apostrophe and the
                    // year modulo 100, so a year ending in 07 prints as 7.
                    dateLabel = calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + "'" +
                            calendar.get(Calendar.YEAR) % 100;
                } else {
                    // Any other status labels today's date and picks the pair according to whether
                    // the boarding time has passed.
                    prePosition = "is";
                    calendar = parseCalendar(dateFormat.format(new Date()));
                    dateLabel = calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + "'" +
                            calendar.get(Calendar.YEAR) % 100;
                    if (currentTime.before(eApprovedTime)) {
                        gate = ticketRecord.getContactPhone();
                        preTime = ticketRecord.getBoardingPoint();
                    } else {
                        gate = ticketRecord.getContactName();
                        preTime = ticketRecord.getSerialNumber();
                    }
                }

            } else {
                // Non-refundable tickets take the date from getVehicleId when the status is "date"
                // in any case, and today otherwise. They use the phone pair whenever
                // getContactPhone is non-null.
                Calendar calendar;
                if (ticketRecord.getStatus().equalsIgnoreCase("date")) {
                    calendar = parseCalendar(ticketRecord.getVehicleId());
                } else {
                    calendar = parseCalendar(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                }

                dateLabel = calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + "'" +
                        calendar.get(Calendar.YEAR) % 100;

                if (ticketRecord.getContactPhone() != null) {
                    gate = ticketRecord.getContactPhone();
                    preTime = ticketRecord.getBoardingPoint();
                } else {
                    gate = ticketRecord.getContactName();
                    preTime = ticketRecord.getSerialNumber();
                }
            }

        } catch (Exception e) {
            // Any exception here, including a null left by a failed parse, clears gate and time.
            // The name, verb and date label keep whatever was set.
            e.printStackTrace();
            gate = "";
            preTime = "";
        }

        return String.format(__context.getString(R.string.share_eta_link_msg), psngrName, prePosition, gate
                , dateLabel
                , preTime
                , ticketRecord.getGate());
    }

    /**
     * Reads the stored voucher hide entries and returns false only when the entry for voucherId
     * has a hideUntil at or after now. It returns true when that time has passed, when there is no
     * entry or no stored JSON, and when reading fails.
     */
    public boolean isVoucherHidden(long voucherId) {
        boolean returnBoolean = true;
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(System.currentTimeMillis()));
            long currentTime = calendar.getTimeInMillis();
            String json = AppController.getInstance().prefs.getString("voucherNotShowTimeJson", null);

            if (json != null) {
                VoucherNotShowEntry[] voucherObjects = gson.fromJson(json, VoucherNotShowEntry[].class);
                // Stops at the first entry with a matching id, so later duplicates are not
                // consulted.
                for (int i = 0; i < voucherObjects.length; i++) {
                    if (voucherObjects[i].getVoucherId() == voucherId) {
                        if (voucherObjects[i].getHideUntil() < currentTime) {
                            returnBoolean = true;
                        } else {
                            returnBoolean = false;
                        }
                        break;
                    }
                }
            } else {
                returnBoolean = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnBoolean;
    }

    /**
     * tokenIssuedAt is epoch seconds and expiryTime is minutes. The token is live while the
     * current epoch second is at most issuedAt + expiryTime × 60. Example: issued at 1000 with 5
     * minutes, it stays valid through 1300 and expires at 1301. A null or non-numeric value counts
     * as expired.
     */
    public boolean isTokenExpired(String tokenIssuedAt, int expiryTime) {
        boolean istokenExpired = true;
        if (tokenIssuedAt != null) {
            try {
                // The UTC zone has no effect on getTimeInMillis, which is always epoch-based, and
                // dividing by 1000 gives whole seconds.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                long currentTime = cal.getTimeInMillis() / 1000;
                long issuedAtTime = Long.parseLong(tokenIssuedAt);
                if (currentTime <= (issuedAtTime + (expiryTime * 60))) {
                    istokenExpired = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return istokenExpired;
    }

    /**
     * Routes the user after sign-in according to callFrom, and starts a wallet balance fetch first
     * in every case. Checkout, ticket and passenger-list flows return a result with the launching
     * intent. LandingPage and Wallet set result 1. voucherListing updates the shared order and
     * broadcasts an edit. Every other value opens MainActivity with an extra that selects the
     * screen. Exceptions are printed and swallowed.
     */
    public void navigateAfterLogin(Activity cntx, String callFrom, boolean flagFacebookLogin, String loginFrom,
                                   String facebookMsgCode, boolean isAppleLogin) {
        String message = "";
        try {
            boolean appleLogin = false;
            if (cntx instanceof RegisterActivity || (cntx instanceof FbEmailMissingActivity) || cntx instanceof CompleteProfileActivity) {
                appleLogin = isAppleLogin;
            } else if (cntx instanceof ActivateWalletScreen) {
                appleLogin = isAppleLogin;
            }
            (new WalletBalanceRequest(cntx, callFrom, null, false)).fetchBalance();
            // The three values checked here are handled in the final else branch, which reports
            // back to the calling screen instead of navigating.
            if (!callFrom.equalsIgnoreCase("voucherCheckout") && !callFrom.equalsIgnoreCase("ticketFlow") && !callFrom.equalsIgnoreCase("psngrListFlow")) {
                if (!callFrom.equalsIgnoreCase("LandingPage") && !callFrom.equalsIgnoreCase("Wallet")) {
                    // Marks the order urgent. It keeps the order prepaid only when login came from
                    // adding a voucher, and clears the stored options otherwise. It then sends an
                    // edit broadcast and closes this screen.
                    if (callFrom.equalsIgnoreCase("voucherListing")) {
                        OrderInfo orderInfo = AppController.orderInfo;
                        orderInfo.setUrgent(true);
                        if (loginFrom.equalsIgnoreCase("voucherAdd")) {
                            orderInfo.setPrepaid(true);
                        } else {
                            orderInfo.setPrepaid(false);
                            orderInfo.setOptionsJson(null);
                        }
                        Intent intent = new Intent("com.obretor.commuter.EDIT");
                        // setPackage restricts delivery of the broadcast to receivers in this app.
                        intent.setPackage(cntx.getPackageName());
                        cntx.sendBroadcast(intent);
                        cntx.finish();
                    } else {
                        Intent intentToMainActivity = new Intent(cntx, MainActivity.class);

                        // From CompleteProfileActivity, MainActivity always opens on the profile
                        // screen. From ActivateWalletScreen, nothing is started in this branch.
                        if (cntx instanceof CompleteProfileActivity) {
                            intentToMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            intentToMainActivity.putExtra("isShowMyProfileCall", true);
                            if (!isAppleLogin) {
                                intentToMainActivity.putExtra("msgCode", facebookMsgCode);
                            }
                            cntx.startActivity(intentToMainActivity);
                        } else if (!(cntx instanceof ActivateWalletScreen)) {
                            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the
                            // task and delivers the extras to it, instead of stacking a new copy.
                            intentToMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The message code is forwarded only for non-Apple logins, and it is
                            // also what the toast branch below inspects.
                            if (!isAppleLogin) {
                                intentToMainActivity.putExtra("msgCode", facebookMsgCode);
                            }
                            if (callFrom.equalsIgnoreCase("MyProfileFragment")) {
                                intentToMainActivity.putExtra("isShowMyProfileCall", true);
                                cntx.startActivity(intentToMainActivity);
                            } else if (callFrom.equalsIgnoreCase("MyPassesFragment")) {
                                intentToMainActivity.putExtra("isPassGeneratedCall", true);
                                cntx.startActivity(intentToMainActivity);
                            } else if (callFrom.equalsIgnoreCase("CouponFragment")) {
                                intentToMainActivity.putExtra("isShowMyCouponsCall", true);
                                cntx.startActivity(intentToMainActivity);
                            } else if (callFrom.equalsIgnoreCase("WalletFragment")) {
                                intentToMainActivity.putExtra("isShowWallet", true);
                                cntx.startActivity(intentToMainActivity);
                            } else if (callFrom.equalsIgnoreCase("RequstARouteFragment")) {
                                intentToMainActivity.putExtra("isRequestARoute", true);
                                cntx.startActivity(intentToMainActivity);
                            } else if (callFrom.equalsIgnoreCase("MyRequestFragment")) {
                                intentToMainActivity.putExtra("isMyRequestCall", true);
                                cntx.startActivity(intentToMainActivity);
                            } else if (callFrom.equalsIgnoreCase("ReferFriendFragment")) {
                                intentToMainActivity.putExtra("isReferFriendCall", true);
                                cntx.startActivity(intentToMainActivity);
                            } else if (callFrom.equalsIgnoreCase("NotificationFragment")) {
                                intentToMainActivity.putExtra("isNotificationCall", true);
                                cntx.startActivity(intentToMainActivity);
                            } else if (callFrom.equalsIgnoreCase("SettingFragment")) {
                                intentToMainActivity.putExtra("isSettingCall", true);
                                cntx.startActivity(intentToMainActivity);
                            } else if (callFrom.equalsIgnoreCase("Drawer")) {
                                intentToMainActivity.putExtra("isShowBookPassCall", true);
                                cntx.startActivity(intentToMainActivity);
                            } else if (callFrom.equalsIgnoreCase("SuperSaverFragment")) {
                                intentToMainActivity.putExtra("isSuperSaverCall", true);
                                cntx.startActivity(intentToMainActivity);
                            } else {

                                // Only FbEmailMissingActivity shows a toast, and only for the
                                // listed message codes. MainActivity opens regardless.
                                if (facebookMsgCode.equalsIgnoreCase("ORC-002") && cntx instanceof FbEmailMissingActivity) {
                                    message = cntx.getString(R.string.ORC002);
                                    Toast.makeText(cntx, message, Toast.LENGTH_LONG).show();
                                } else if (facebookMsgCode.equalsIgnoreCase("ORC-003") && cntx instanceof FbEmailMissingActivity) {
                                    message = cntx.getString(R.string.ORC003);
                                    Toast.makeText(cntx, message, Toast.LENGTH_LONG).show();
                                } else if (facebookMsgCode.equalsIgnoreCase("ORC-004") && cntx instanceof FbEmailMissingActivity) {
                                    message = cntx.getString(R.string.ORC004);
                                    Toast.makeText(cntx, message, Toast.LENGTH_LONG).show();
                                } else if (facebookMsgCode.equalsIgnoreCase("ORC-005") && cntx instanceof FbEmailMissingActivity) {
                                    message = cntx.getString(R.string.ORC005);
                                    Toast.makeText(cntx, message, Toast.LENGTH_LONG).show();
                                } else if (facebookMsgCode.equalsIgnoreCase("ORC-001") && cntx instanceof FbEmailMissingActivity) {
                                    message = cntx.getString(R.string.ORC001);
                                    Toast.makeText(cntx, message, Toast.LENGTH_LONG).show();
                                } else if (facebookMsgCode.equalsIgnoreCase("ORC006") && cntx instanceof FbEmailMissingActivity) {
                                    message = cntx.getString(R.string.ORC006);
                                    Toast.makeText(cntx, message, Toast.LENGTH_LONG).show();
                                }
                                cntx.startActivity(intentToMainActivity);
                            }
                        }
                    }
                } else {
                    // Wallet sets result 1 and leaves the screen open, while LandingPage sets
                    // result 1 and finishes.
                    if (callFrom.equalsIgnoreCase("Wallet")) {
                        cntx.setResult(1);
                    } else {
                        cntx.setResult(1);
                        cntx.finish();
                    }

                }
            } else {
                // The original launch intent is passed back as result data, so the extras the
                // caller sent come back with the result.
                Intent data = cntx.getIntent();
                if (callFrom.equalsIgnoreCase("voucherCheckout")) {
                    if (loginFrom.equalsIgnoreCase("voucherAdd")) {
                        // voucherCheckout reports 6 after a voucher add and 5 after a plain login.
                        // Any other loginFrom sets no result, but the screen still finishes below.
                        cntx.setResult(6, data);//finish after result
                    } else if (loginFrom.equalsIgnoreCase("Login")) {
                        cntx.setResult(5, data);//finish after result
                    }
                } else {
                    if (callFrom.equalsIgnoreCase("psngrListFlow") || callFrom.equalsIgnoreCase("ticketFlow")) {
                        data.putExtra("clickFromPsngrList", true);
                    }

                    // From the splash screen, checkout is launched directly with the intent's
                    // extras, including getBookingId() under the key "currency". The splash screen
                    // is not finished here.
                    if (cntx instanceof SplashActivity) {
                        data.putExtra("currency", AppController.getInstance().getBookingId());
                        Intent checkoutIntent = new Intent(cntx, CheckOutActivity.class);
                        checkoutIntent.putExtras(data);
                        cntx.startActivity(checkoutIntent);
                    } else {
                        cntx.setResult(1, data);
                    }
                }
                if (!(cntx instanceof SplashActivity)) {
                    cntx.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Turns the voucher_description array of {key, value} objects into a map. Entries lacking
     * either field are skipped, and a repeated key keeps its last value. A missing array, or an
     * element that is not an object, stops the loop, and the returned map holds only what was read
     * before.
     */
    public Map<String, String> parseVoucherDescription(JSONObject voucherObject) {

        Map<String, String> map = new HashMap<>();

        JSONArray array = null;
        try {
            array = voucherObject.getJSONArray("voucher_description");
            for (int i = 0; i < array.length(); i++) {

                JSONObject object = array.getJSONObject(i);

                if (object.has("key") && object.has("value")) {
                    map.put(object.getString("key"), object.getString("value"));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Writes a 24-hour hour/minute pair as 12-hour text plus a separate AM/PM label. Hours above
     * 12 lose 12 and are PM, 12 is PM, 0 becomes 12 AM, and the rest are AM. ["17","05"] shows
     * "5:05" with pm, and ["00","30"] shows "12:30" with am. The minute string is used as given.
     */
    public void setTime12h(String[] pickTime, Context context, TextView mTime, TextView mAmPm) {
        String time;

        int x = Integer.parseInt(pickTime[0]);
        if (x > 12) {
            time = (x - 12 + ":" + pickTime[1]);
            mAmPm.setText(context.getResources().getString(R.string.pm));
        } else if (x == 12) {
            time = (x + ":" + pickTime[1]);
            mAmPm.setText(context.getResources().getString(R.string.pm));
        } else if (x == 0) {
            time = (12 + ":" + pickTime[1]);
            mAmPm.setText(context.getResources().getString(R.string.am));
        } else {
            time = (x + ":" + pickTime[1]);
            mAmPm.setText(context.getResources().getString(R.string.am));
        }

        mTime.setText(time);
    }

    /**
     * Same 12-hour conversion as setTime12h, but the AM/PM string is appended to the time with no
     * space and also written to ampm. mtime and ampm may be null and are then skipped, but
     * fulltime must not be. Example: ["09","15"] gives "9:15" followed by the am string.
     */
    public void setTimeLabels(String[] fromtime, Context context, TextView fulltime, TextView mtime, TextView ampm) {
        String fulltimestring;
        String ampmString;

        int x = Integer.parseInt(fromtime[0]);
        if (x > 12) {
            fulltimestring = (x - 12) + ":" + fromtime[1];
            ampmString = context.getResources().getString(R.string.pm);
        } else if (x == 12) {
            fulltimestring = x + ":" + fromtime[1];
            ampmString = context.getResources().getString(R.string.pm);
        } else if (x == 0) {
            fulltimestring = 12 + ":" + fromtime[1];
            ampmString = context.getResources().getString(R.string.am);
        } else {
            fulltimestring = x + ":" + fromtime[1];
            ampmString = context.getResources().getString(R.string.am);
        }
        fulltimestring += ampmString;
        fulltime.setText(fulltimestring);
        if (mtime != null) {
            mtime.setText(fulltimestring);
        }
        if (ampm != null) {
            ampm.setText(ampmString);
        }
    }

    /**
     * Builds a full-cancellation request for a pass and sends it through CancelOrderRequest with
     * the chosen refund medium. getOriginName supplies the pass reference, getDestinationName the
     * ticket type, getStatus the route type and getVehicleCode the reason. If building the
     * parameters throws, the request is still sent with whatever was added.
     */
    public void cancelPass(Activity activity, TripSchedule cancelData, int walletPref) {
        JSONObject params = new JSONObject();
        try {
            params.put("pass_reference", cancelData.getOriginName());
            params.put("ticket_type", cancelData.getDestinationName());
            params.put("full_ticket_cancel", 1);
            // org.json removes a key when it is put with null, so this line adds nothing, and
            // reason is set below.
            params.put("reason", null);
            params.put("route_type", cancelData.getStatus());
            params.put("refund_medium", walletPref);
            params.put("reason", cancelData.getVehicleCode());

        } catch (Exception e) {
            e.printStackTrace();
        }
        (new CancelOrderRequest(activity, walletPref)).cancelOrder(params);
    }

    /**
     * Opens the cancellation screen with the refund split, the trip data and the refund
     * preferences as a JSON string. It starts only when card or wallet is positive, or both are
     * exactly zero; the two branches build identical intents. A negative amount with nothing
     * positive starts nothing.
     */
    public void startTicketCancellation(Activity activity, int card, int wallet, TripSchedule cancelData,
                                        String alertMsg, int actualTicketPrice, double cardTotal, double walletTotal, String last4Dig, String currency, JSONArray refundPref) {

        Log.d("RefundMedium", "card: " + card + " wallet: " + wallet + " actual: " + actualTicketPrice + " cardAmount: " + cardTotal
                + " walletAmount: " + walletTotal + " lastFourDigit: " + last4Dig + " currency: " + currency);

        if (card > 0 || wallet > 0) {
            TicketCancelData __ctd = new TicketCancelData(
                    cancelData.getDuration(),
                    cancelData.getOriginName(),
                    card,
                    wallet,
                    actualTicketPrice,
                    cardTotal,
                    walletTotal,
                    last4Dig,
                    currency);

            Intent openDetailIntent = new Intent(activity, TicketCancellation.class);
            openDetailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            openDetailIntent.putExtra("tcd", __ctd);
            openDetailIntent.putExtra("cdData", cancelData);
            openDetailIntent.putExtra("cardInfo", refundPref.toString());
            if (alertMsg != null)
                openDetailIntent.putExtra("msgCode", alertMsg);
            activity.startActivity(openDetailIntent);
        } else if (card == 0 && wallet == 0) {
            TicketCancelData __ctd = new TicketCancelData(
                    cancelData.getDuration(),
                    cancelData.getOriginName(),
                    card,
                    wallet,
                    actualTicketPrice,
                    cardTotal,
                    walletTotal,
                    last4Dig,
                    currency);

            Intent openDetailIntent = new Intent(activity, TicketCancellation.class);
            openDetailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            openDetailIntent.putExtra("tcd", __ctd);
            openDetailIntent.putExtra("cdData", cancelData);
            openDetailIntent.putExtra("cardInfo", refundPref.toString());
            if (alertMsg != null)
                openDetailIntent.putExtra("msgCode", alertMsg);
            activity.startActivity(openDetailIntent);
        }
    }

    /**
     * Chooses a payment screen for a voucher from the cached wallet balance. With a positive
     * balance and a price, it writes the parsed price into paymentObject as amount and sends the
     * voucher to WalletPaymentSummary. Otherwise PaymentScreenActivity receives paymentObject. A
     * price that does not parse as a number throws before any screen starts, and the exception is
     * swallowed.
     */
    public void openWalletOrPayment(Context context, JSONObject voucherObject, JSONObject paymentObject) {
        try {
            SharedPreferences spDefault = context.getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
            // The balance comes from preferences, so it is whatever value was last stored there.
            float balance = spDefault.getFloat("walletBalance", 0.0f);
            if (balance > 0 && voucherObject.has("price")) {
                paymentObject.put("amount", Double.parseDouble(voucherObject.getString("price")));
                Intent intent = new Intent(context, WalletPaymentSummary.class);
                intent.putExtra("voucher_detail", voucherObject.toString());
                context.startActivity(intent);

            } else {
                Intent intent = new Intent(context, PaymentScreenActivity.class);
                intent.putExtra("voucher_detail", paymentObject.toString());
                context.startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-runs the route search with a new sort order. The selected route's route code and vehicle
     * number hold the outbound and return queries as JSON. Only when the outbound query already
     * has sort_criteria, pos 1, 2 and 3 choose pick_time, drop_time and price, and any other pos
     * clears the sort. The queries are URL-encoded into the search endpoint, headers are fetched,
     * and SearchResultHandler runs once they arrive. Any exception, such as a null outbound query,
     * is printed and ends the method.
     */
    public void sortRoutes(int pos, Activity activity, final int type) {
        boolean twoWay = activity instanceof SelectTwoWayRouteActivity;
        String outboundRouteCode = AppController.getInstance().getSelectedRoute().getRouteCode();
        final String returnRouteCode = AppController.getInstance().getSelectedRoute().getVehicleNumber();
        try {

            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            firebaseAnalytics.logEvent(activity.getString(R.string.analytics_sort_route_title), null);
            AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_sort_route_title));

            JSONObject jsonRouteCode = outboundRouteCode != null ? new JSONObject(outboundRouteCode) : null;
            JSONObject returnRouteCodeObject = returnRouteCode != null ? new JSONObject(returnRouteCode) : null;
            if (jsonRouteCode != null && jsonRouteCode.has("sort_criteria")) {
                HashMap<String, String> params = new HashMap<>();
                params.put("trip_type", jsonRouteCode.getString("trip_type"));
                params.put("pass_count", jsonRouteCode.getString("pass_count"));
                params.put("route_type", jsonRouteCode.getString("route_type"));
                params.put("sort_criteria", jsonRouteCode.getString("sort_criteria"));
                params.put("date", jsonRouteCode.getString("date"));
                params.put("src", jsonRouteCode.getString("src"));
                params.put("dest", jsonRouteCode.getString("dest"));

                // The return query is updated only when present, so both queries carry the same
                // sort.
                switch (pos) {
                    case 1:
                        firebaseAnalytics.logEvent(activity.getString(R.string.analytics_sort_route_pick_time), null);
                        AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_sort_route_pick_time));
                        jsonRouteCode.put("sort_criteria", "pick_time");
                        if (returnRouteCode != null) {
                            returnRouteCodeObject.put("sort_criteria", "pick_time");
                        }
                        break;
                    case 2:
                        firebaseAnalytics.logEvent(activity.getString(R.string.analytics_sort_route_drop_time), null);
                        AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_sort_route_drop_time));
                        jsonRouteCode.put("sort_criteria", "drop_time");
                        if (returnRouteCode != null) {
                            returnRouteCodeObject.put("sort_criteria", "drop_time");
                        }
                        break;
                    case 3:
                        firebaseAnalytics.logEvent(activity.getString(R.string.analytics_sort_route_price), null);
                        AppController.getInstance().cleverTap.pushEvent(activity.getString(R.string.analytics_sort_route_price));
                        jsonRouteCode.put("sort_criteria", "price");
                        if (returnRouteCode != null) {
                            returnRouteCodeObject.put("sort_criteria", "price");
                        }
                        break;
                    default:
                        jsonRouteCode.put("sort_criteria", "");
                        if (returnRouteCode != null) {
                            returnRouteCodeObject.put("sort_criteria", "");
                        }
                        break;
                }
            }
            AppController appController = AppController.getInstance();
            String eRouteCode = jsonRouteCode.toString();
            // Approved orders use the intercity search path and others the commuter path, each
            // followed by the user id and then the session query.
            boolean isLocal = AppController.orderInfo.getApproved();
            SharedPreferences userPref = appController.prefs;
            long userId = userPref.getLong(AppController.USER_ID_KEY, 0L);
            String endPoint = isLocal ? "https://api.transitly.example/transitly/wsapi/commuter/search/intercity/v2/" + userId
                    : "https://api.transitly.example/transitly/wsapi/commuter/search/commuter/v1/" + userId;

            QueryBuilder queryBuilder = new QueryBuilder();
            OrderInfo orderInfo = AppController.orderInfo;
            endPoint += queryBuilder.sessionQuery();
            // For an approved and accepted order both queries go into the URL. Their dates are
            // first refreshed from the order, getCurrency for the outbound query and getTimeZone
            // for the return one. The return query must exist here.
            if (orderInfo.getApproved() && orderInfo.getAccepted()) {

                if (jsonRouteCode.has("date")) {
                    jsonRouteCode.put("date", orderInfo.getCurrency());
                }

                if (returnRouteCodeObject.has("date")) {
                    returnRouteCodeObject.put("date", orderInfo.getTimeZone());
                }

                // type 1 puts the outbound query first and requests with the flag false. type 2
                // puts the return query first with the flag true, and other types send no request.
                if (type == 1) {
                    String outbound = jsonRouteCode.toString();
                    endPoint += "&query=" + URLEncoder.encode(outbound, "UTF-8");
                    endPoint += "&query=" + URLEncoder.encode(returnRouteCodeObject.toString(), "UTF-8");
                    String eRouteCodeEnc = endPoint;
                    String outboundRouteCodeFinal = outbound;
                    String returnRouteCodeFinal = returnRouteCodeObject.toString();
                    // The search waits for headers, because it runs inside the fetchCountryHeaders
                    // callback. The headers are stored on AppController before the request is
                    // made.
                    fetchCountryHeaders(activity, new MapResultListener() {
                                @Override
                                public void onMapResult(HashMap<String, String> headers) {
                                    AppController.getInstance().setHeaders(headers);
                                    new SearchResultHandler(activity).requestSearch(eRouteCodeEnc, false, outboundRouteCodeFinal, returnRouteCodeFinal, null);
                                }
                            }
                    );
                    // Runs right after fetchCountryHeaders returns, which may be before the search
                    // starts.
                    AppController.getInstance().getSelectedRoute().setRouteCode(outboundRouteCodeFinal);
                }

                if (type == 2) {
                    String inbound = returnRouteCodeObject.toString();
                    String outbound = jsonRouteCode.toString();
                    endPoint += "&query=" + URLEncoder.encode(inbound, "UTF-8");
                    endPoint += "&query=" + URLEncoder.encode(outbound, "UTF-8");
                    String outboundRouteCodeFinal = outbound;
                    String returnRouteCodeFinal = inbound;
                    String eRouteCodeEnc = endPoint;
                    fetchCountryHeaders(activity, new MapResultListener() {
                                @Override
                                public void onMapResult(HashMap<String, String> headers) {
                                    AppController.getInstance().setHeaders(headers);
                                    new SearchResultHandler(activity).requestSearch(eRouteCodeEnc, true, outboundRouteCodeFinal, returnRouteCodeFinal, null);
                                }
                            }
                    );
                    AppController.getInstance().getSelectedRoute().setVehicleNumber(returnRouteCodeFinal);
                }
            } else {
                endPoint += "&query=" + URLEncoder.encode(eRouteCode, "UTF-8");
                String endPointFinal = endPoint;
                String eRouteCodeFinal = eRouteCode;
                fetchCountryHeaders(activity, new MapResultListener() {
                    @Override
                    public void onMapResult(HashMap<String, String> headers) {
                        AppController.getInstance().setHeaders(headers);
                        new SearchResultHandler(activity).requestSearch(endPointFinal, false, eRouteCodeFinal, null, null);
                    }
                });
                AppController.getInstance().getSelectedRoute().setRouteCode(eRouteCode);
            }

            // Stores the updated queries back on the selected route, so the next sort starts from
            // this criteria and these dates.
            if (jsonRouteCode.toString() != null) {
                AppController.getInstance().getSelectedRoute().setRouteCode(jsonRouteCode.toString());
            }
            if (returnRouteCodeObject != null && returnRouteCodeObject.toString() != null) {
                AppController.getInstance().getSelectedRoute().setVehicleNumber(returnRouteCodeObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens WalletPaymentSummary with the voucher JSON. Any failure, including a null voucher, is
     * swallowed without logging.
     */
    public void openWalletSummary(Context context, JSONObject voucherObject) {
        try {
            SharedPreferences spDefault = context.getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
            float balance = spDefault.getFloat("walletBalance", 0.0f);


            Intent intent = new Intent(context.getApplicationContext(), WalletPaymentSummary.class);
            intent.putExtra("voucher_detail", voucherObject.toString());
            context.startActivity(intent);


        } catch (Exception e) {
        }
    }

    /**
     * Compares the order's outbound date (getCurrency) with its return date (getTimeZone), both in
     * month/day/year form. Returns 1 if they are equal, 2 if the outbound is earlier and 3 if it
     * is later. Returns 0 if either fails to parse or reading fails.
     */
    public int compareTripDates() {

        int dateCompTypeSame = 1, dateCompTypeAfter = 2, dateCompTypeBefore = 3;
        int dateCompType = 0;

        try {

            OrderInfo orderInfo = AppController.orderInfo;
            String outbounddate = orderInfo.getCurrency();
            String returndate = orderInfo.getTimeZone();
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            Date paramDate1 = dateFormat.parse(outbounddate);
            Date paramDate2 = dateFormat.parse(returndate);
            if (paramDate1.getTime() == paramDate2.getTime()) {
                dateCompType = dateCompTypeSame;
            } else if (paramDate1.getTime() < paramDate2.getTime()) {
                dateCompType = dateCompTypeAfter;
            } else if (paramDate1.getTime() > paramDate2.getTime()) {
                // When the outbound date is later and the status is 0, the return date is moved up
                // to the outbound date, so the next call returns 1.
                if (orderInfo.getStatus() == 0) {
                    orderInfo.setTimeZone(outbounddate);
                }
                dateCompType = dateCompTypeBefore;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dateCompType;
    }

    /**
     * For an approved order, compares the dropoff and via stop times held in their stopName fields
     * as numbers, after removing colons: "14:05" becomes 1405 and "09:30" becomes 930. Returns
     * true when the dropoff value is not smaller. Returns false otherwise, for an unapproved order
     * and on any exception.
     */
    public boolean isTimeValid() {
        boolean valid = false;
        try {
            OrderInfo orderInfo = AppController.orderInfo;
            if (orderInfo.getApproved()) {

                String lp = orderInfo.getDropoffStop().stopName.replaceAll(":", "");

                String ls = orderInfo.getViaStop().stopName.replaceAll(":", "");

                if (Long.parseLong(lp) >= Long.parseLong(ls)) {
                    valid = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return valid;
    }

    /**
     * For an approved order, checks a newly selected stop's time against the order. For "up" the
     * selected time must not be earlier than the via stop's, and for "down" it must not be later
     * than the dropoff stop's. A missing reference stop, any other type, an unapproved order or an
     * exception gives false. Times compare as in isTimeValid, so "9:30" and "09:30" both become
     * 930.
     */
    public boolean isStopTimeValid(String type, StopInfo selectedStop) {
        boolean valid = false;
        try {
            OrderInfo orderInfo = AppController.orderInfo;
            if (orderInfo.getApproved()) {
                String lp = "";
                String ls = "";
                if (type.equalsIgnoreCase("up")) {
                    if (orderInfo.getViaStop() != null && orderInfo.getViaStop().stopName != null) {
                        lp = selectedStop.stopName.replaceAll(":", "");
                        ls = orderInfo.getViaStop().stopName.replaceAll(":", "");
                        if (Long.parseLong(lp) < Long.parseLong(ls)) {
                            return valid;
                        }
                        valid = true;
                    }
                } else if (type.equalsIgnoreCase("down")) {
                    if (orderInfo.getDropoffStop() != null && orderInfo.getDropoffStop().stopName != null) {
                        lp = orderInfo.getDropoffStop().stopName.replaceAll(":", "");
                        ls = selectedStop.stopName.replaceAll(":", "");
                        if (Long.parseLong(lp) < Long.parseLong(ls)) {
                            return valid;
                        }
                    } else {
                        return valid;
                    }
                    valid = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return valid;
    }

    /**
     * Writes a route leg into the shared order. fromName "down" fills updatedAt, driverId,
     * finalPrice and the via and final stops. Any other value fills rideId, originalPrice,
     * createdAt and the pickup and dropoff stops. toName sets the customer phone or name only when
     * it is non-null and not the literal "null". fromName itself is stored as the remark.
     */
    public void applyRouteSelection(RouteLeg dropLocationValue) {

        OrderInfo orderinfo = AppController.orderInfo;
        if (dropLocationValue.fromName.equalsIgnoreCase("down")) {
            if (dropLocationValue.toName != null && !dropLocationValue.toName.equalsIgnoreCase("null")) {
                orderinfo.setCustomerPhone(dropLocationValue.toName);

            }
            orderinfo.setUpdatedAt(dropLocationValue.durationMillis);
            orderinfo.setDriverId(dropLocationValue.distanceMeters);
            orderinfo.setFinalPrice(dropLocationValue.fare);
            orderinfo.setViaStop(dropLocationValue.fromStop);
            orderinfo.setFinalStop(dropLocationValue.toStop);
        } else {
            if (dropLocationValue.toName != null && !dropLocationValue.toName.equalsIgnoreCase("null")) {
                orderinfo.setCustomerName(dropLocationValue.toName);

            }
            orderinfo.setRideId(dropLocationValue.distanceMeters);
            orderinfo.setOriginalPrice(dropLocationValue.fare);
            orderinfo.setCreatedAt(dropLocationValue.durationMillis);
            orderinfo.setPickupStop(dropLocationValue.fromStop);
            orderinfo.setDropoffStop(dropLocationValue.toStop);
        }
        orderinfo.setRemark(dropLocationValue.fromName);
    }

    /**
     * Identifies the user to CleverTap with onUserLogin. Name and phone go in only for non-email
     * signups, and the phone only when non-empty. Identity, email and the channel flags (email and
     * push on, SMS off) are always sent. A null contact on that path throws, and the profile is
     * not sent.
     */
    public void sendCleverTapProfile(long id, String name, String emailId, String contact, boolean mailSignup) {
        try {
            // populate a profile
            HashMap<String, Object> cleverTap = new HashMap<String, Object>();
            if (!mailSignup) {
                cleverTap.put("Name", name);
                if (!contact.equalsIgnoreCase("")) {
                    cleverTap.put("Phone", contact);
                }
            }
            cleverTap.put("Identity", id);
            cleverTap.put("Email", emailId);
            cleverTap.put("MSG-email", true);
            cleverTap.put("MSG-push", true);
            cleverTap.put("MSG-sms", false);

            com.clevertap.android.sdk.CleverTapAPI.getDefaultInstance(AppContextHolder.getContext()).onUserLogin(cleverTap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the route selection in AppController. An end stop name of "up" makes it the return
     * route, with vehicleType set to getCurrency. Otherwise it becomes the outbound route, with
     * vehicleType set to getTimeZone for an approved order or getCurrency for an unapproved one.
     */
    public void saveRouteSelection(RouteSelectionData routeData) {

        try {
            OrderInfo orderInfo = AppController.orderInfo;
            if (routeData.getEndStopName() != null && routeData.getEndStopName().equalsIgnoreCase("up")) {
                routeData.setVehicleType(orderInfo.getCurrency());
                AppController.getInstance().setReturnRoute(routeData);
            } else {
                if (orderInfo.getApproved()) {
                    routeData.setVehicleType(orderInfo.getTimeZone());
                } else {
                    routeData.setVehicleType(orderInfo.getCurrency());
                }
                AppController.getInstance().setOutboundRoute(routeData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides the soft keyboard for the focused view. With no focused view, getCurrentFocus returns
     * null, the exception is swallowed and nothing happens.
     */
    public void hideKeyboard(Activity activity) {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Sends a profile photo to CleverTap. With an attachment it uses the metadata's Photo field;
     * without one it uses payload.picture.data.url from the server response. A missing or null
     * value leaves the map empty, and onUserLogin is still called with it.
     */
    public void sendPhotoProfile(MediaAttachment mediaAttachment, ServerResponse response) {
        try {
            // populate a profile
            HashMap<String, Object> img = new HashMap<String, Object>();

            if (mediaAttachment != null) {
                JSONObject metadataJSON = mediaAttachment.getMetadata();
                if (metadataJSON != null) {
                    if (metadataJSON.has("Photo") && !metadataJSON.isNull("Photo")) {
                        img.put("Photo", metadataJSON.get("Photo"));
                    }
                }
            } else {
                JSONObject dataJSON = response.getPayload();
                JSONObject pictureJSON = null;
                if (dataJSON != null && dataJSON.has("picture")) {
                    JSONObject object = dataJSON.getJSONObject("picture");
                    if (object.has("data")) {
                        pictureJSON = object.getJSONObject("data");
                    }
                }
                if (pictureJSON != null) {
                    if (pictureJSON.has("url") && !pictureJSON.isNull("url")) {
                        img.put("Photo", pictureJSON.get("url"));
                    }
                }
            }
            com.clevertap.android.sdk.CleverTapAPI.getDefaultInstance(AppContextHolder.getContext()).onUserLogin(img);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records that voucherId should stay hidden. The stored JSON array is updated in place for an
     * existing id or extended with a new entry, then written back under the key isVoucherHidden
     * reads.
     */
    public void saveVoucherHideTime(long voucherId) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(System.currentTimeMillis()));
            // Parsing "1440" adds 1440 minutes, one day, so the hide window ends 24 hours after
            // this call.
            calendar.add(Calendar.MINUTE, Integer.parseInt("1440"));
            long hideTime = calendar.getTimeInMillis();
            String json = AppController.getInstance().prefs.getString("voucherNotShowTimeJson", null);
            String notShowTime = null;
            if (json != null) {
                boolean found = false;
                VoucherNotShowEntry[] voucherObjects = gson.fromJson(json, VoucherNotShowEntry[].class);
                for (int i = 0; i < voucherObjects.length; i++) {
                    if (voucherObjects[i].getVoucherId() == voucherId) {
                        voucherObjects[i].setHideUntil(hideTime);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    VoucherNotShowEntry voucherEntry = new VoucherNotShowEntry(voucherId, hideTime);
                    List<VoucherNotShowEntry> latestEntries = new ArrayList<>(Arrays.asList(voucherObjects));
                    latestEntries.add(voucherEntry);
                    notShowTime = gson.toJson(latestEntries);
                } else {
                    notShowTime = gson.toJson(voucherObjects);
                }
            } else {
                VoucherNotShowEntry voucherEntry = new VoucherNotShowEntry(voucherId, hideTime);
                List<VoucherNotShowEntry> latestEntries = new ArrayList<>();
                latestEntries.add(voucherEntry);
                notShowTime = gson.toJson(latestEntries);
            }
            if (notShowTime != null) {
                editor.putString("voucherNotShowTimeJson", notShowTime);
                editor.apply();
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Like formatEpochTime, but converts to 12-hour form with " AM" or " PM". A zone-local 17:05
     * gives "5:05 PM", 00:30 gives "12:30 AM" and 12:00 gives "12:00 PM". An unknown zone ID falls
     * back to GMT, and a bad timestamp returns "".
     */
    public String formatTime12h(String epochTime, String timeZone) {

        String timeFormat = "";
        try {

            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
            long timestamp = Long.parseLong(epochTime);
            Date val = new Date(timestamp * 1000L);

            cal.setTime(val);
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            dateFormat.setCalendar(cal);

            timeFormat = dateFormat.format(cal.getTime());

            String[] strArray = timeFormat.split(":");
            int x = Integer.parseInt(strArray[0]);
            if (x > 12) {
                timeFormat = (x - 12 + ":" + strArray[1]) + " PM";
            } else if (x == 12) {
                timeFormat = x + ":" + strArray[1] + " PM";
            } else if (x == 0) {
                timeFormat = 12 + ":" + strArray[1] + " AM";
            } else {
                timeFormat = x + ":" + strArray[1] + " AM";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return timeFormat;

    }
}
