/*
 * Decides whether to prompt for an app update by comparing a release time from a server JSON
 * response with a build date embedded in the installed versionName. checkForUpdate extracts that
 * date and converts it, then passes both times to handleVersionCheck. For a forced release,
 * handleVersionCheck shows a dialog the user cannot close. Otherwise it shows an optional dialog,
 * which can be held off for seven days through a time stored in shared preferences under
 * skipedTime. Both dialogs send the user to the store listing through openStore. When no newer
 * release exists and the response carries status 406, a PaymentScreenActivity context is closed.
 */
package app.booking3;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obretor.commuter.R;
import com.obretor.commuter.activity.PaymentScreenActivity;
import com.obretor.commuter.webservices.AppController;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * AppUpdateChecker - Handles app version checking and update prompts.
 *
 * Shows forced or optional update dialogs based on server response.
 */
public class AppUpdateChecker {

    /**
     * The only state here. It is used for the package lookup, the dialogs and the store intents,
     * and it is type-checked to find a PaymentScreenActivity.
     */
    Context context;

    public AppUpdateChecker(Context context) {
        this.context = context;
    }

    /**
     * Checks for app updates by comparing local versionName against API response.
     *
     * @param object The JSON response containing version_detail
     */
    public void checkForUpdate(JSONObject object) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            String d = version.trim();
            String[] arr = d.split("\\.");
            int i = arr.length - 1;
            String d2;
            // Picks the date segment from the dotted versionName. The last segment is used if it
            // is all digits and longer than two characters; otherwise the one before it is used.
            // For example, in "a.b.yyyymmdd.7" the last segment "7" is too short, so "yyyymmdd" is
            // used. A single-segment name that fails the test reads index -1 and throws, and the
            // outer catch swallows that.
            if (arr[i].matches("[0-9]+") && arr[i].length() > 2)
                d2 = arr[i].trim();
            else
                d2 = arr[i - 1].trim();

            if (object.has("version_detail")) {
                JSONObject version_object = object.getJSONObject("version_detail");
                // Stays 0 when release_timestamp is absent, so no prompt can appear for any build
                // date after 1970.
                long packageTimeStamp = 0L;
                if (version_object.has("release_timestamp"))
                    packageTimeStamp = version_object.getLong("release_timestamp");
                boolean isForced = version_object.has("is_forced") && version_object.getBoolean("is_forced");
                String message = version_object.has("message") ? version_object.getString("message") : "";

                // Converts the date segment to epoch seconds by dividing milliseconds by 1000, so
                // release_timestamp is compared as seconds.
                long buildTimeStamp = parseDateMillis(d2) / 1000L;

                handleVersionCheck(isForced, message, packageTimeStamp,
                        buildTimeStamp, object);
            }
        } catch (Exception e) {
            // Any failure is only logged and no dialog appears. This covers a package lookup
            // error, a version segment too short or non-numeric for parseDateMillis, and a
            // mistyped JSON field.
            e.printStackTrace();
        }
    }

    /**
     * A prompt appears only when packageTimeStamp is strictly greater than buildTimeStamp; equal
     * values count as up to date.
     */
    void handleVersionCheck(boolean isForced, String message, long packageTimeStamp, long buildTimeStamp, JSONObject object) {
        if (isForced) {
            if (packageTimeStamp > buildTimeStamp) {
                Dialog dialog = new Dialog(context);
                dialog.setCanceledOnTouchOutside(false);
                // Touch-outside and back are both disabled, and no handler here dismisses the
                // dialog. The update button only opens the store, so the forced dialog stays up.
                dialog.setCancelable(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.force_update_layout);
                TextView msgTv = dialog.findViewById(R.id.update_msg);
                msgTv.setText(message);
                LinearLayout force_layout = dialog.findViewById(R.id.force_layout);
                force_layout.setVisibility(View.VISIBLE);
                Button btnUpdate = dialog.findViewById(R.id.force_update);
                btnUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openStore();
                    }
                });
                dialog.show();
            }
        } else if (!isForced) {
            SharedPreferences prefs = AppController.getInstance().prefs;
            // 0 means the optional prompt was never skipped, so it shows immediately.
            long skipedTime = prefs.getLong("skipedTime", 0L);
            if (packageTimeStamp > buildTimeStamp) {
                if (skipedTime == 0)
                    showOptionalUpdate(message, context);
                else {
                    Calendar storeTimeCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    storeTimeCal.setTime(new Date(System.currentTimeMillis()));
                    // Epoch milliseconds do not depend on the time zone, so this equals
                    // System.currentTimeMillis(). The prompt returns once the deadline written by
                    // the Skip button has passed.
                    long presentTimeStamp = storeTimeCal.getTimeInMillis();
                    if (presentTimeStamp >= skipedTime)
                        showOptionalUpdate(message, context);
                }

            }
        }
        try {
            // Runs after either branch. Only when no newer release exists, the context is a
            // PaymentScreenActivity and the response has statusCode 406 is that activity finished.
            // Any exception here is ignored.
            if (packageTimeStamp <= buildTimeStamp && context != null && context instanceof PaymentScreenActivity && object != null && object.has("statusCode")) {
                int statusCode = object.getInt("statusCode");
                if (statusCode == 406) {
                    PaymentScreenActivity activity = (PaymentScreenActivity) context;
                    activity.finish();
                }
            }
        } catch (Exception e) {

        }
    }

    void openStore() {
        String appPackageName = context.getPackageName();
        try {
            // The market: URI targets an installed store app. If nothing can handle it,
            // ActivityNotFoundException leads to the web listing instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Reads characters 0–3 as the year, 4–5 as the month and 6–7 as the day, so the input needs at
     * least eight digits. Calendar months are zero-based, hence month - 1. set leaves the
     * millisecond field at the current value, which can add up to 999 ms; the division by 1000 in
     * checkForUpdate drops it.
     */
    long parseDateMillis(String yyyymmDate) {
        int year = Integer.parseInt(yyyymmDate.substring(0, 4));
        int month = Integer.parseInt(yyyymmDate.substring(4, 6));
        int day = Integer.parseInt(yyyymmDate.substring(6, 8));
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(year, month - 1, day, 0, 0, 0);
        return calendar.getTimeInMillis();
    }

    public void showOptionalUpdate(String message, Context context) {
        // Set to true when the optional prompt is shown; only Skip sets it back to false.
        AppController.getInstance().analyticsEnabled = true;
        final Dialog dialog = new Dialog(context);
        dialog.setCanceledOnTouchOutside(false);
        // Not cancelable, so only Skip closes the dialog. Install opens the store but leaves the
        // dialog showing.
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.force_update_layout);
        TextView msgTv = dialog.findViewById(R.id.update_msg);
        msgTv.setText(message);
        LinearLayout optional_layout = dialog.findViewById(R.id.optional_layout);
        optional_layout.setVisibility(View.VISIBLE);
        Button btnInstall = dialog.findViewById(R.id.install);
        Button btnSkip = dialog.findViewById(R.id.skip);
        btnInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        });
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                Calendar storeTimeCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                storeTimeCal.setTime(new Date(System.currentTimeMillis()));
                // The skip deadline is now plus seven calendar days, in epoch milliseconds.
                // handleVersionCheck compares the current time against it.
                storeTimeCal.add(Calendar.DAY_OF_MONTH, 7);
                long time = storeTimeCal.getTimeInMillis();
                editor.putLong("skipedTime", time);
                editor.apply();
                editor.commit();
                AppController.getInstance().analyticsEnabled = false;
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
