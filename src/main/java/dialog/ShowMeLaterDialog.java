/*
 * Offers two choices for a trip's voucher in a title-less dialog pinned to the bottom of the
 * window: stop showing it, or hide it for now. Each tap restyles the two options as a
 * selected/unselected pair. It then records an analytics event to Firebase and to the cleverTap
 * client, with a source name chosen from the hosting context's type. The permanent choice needs a
 * network and sends a hide request for the trip. The temporary choice saves a hide time, clears
 * the voucher from AppController.orderInfo, and then either asks CheckOutActivity to hide its
 * voucher layout or broadcasts an edit intent.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.CheckOutActivity;
import com.obretor.commuter.activity.SelectRouteActivity;
import com.obretor.commuter.activity.SelectTwoWayRouteActivity;
import com.obretor.commuter.webservices.AppController;

import app.util.AppUtils;

import app.booking3.VoucherHideRequest;

import java.util.HashMap;
import java.util.Map;

import network.NetworkChecker;

public class ShowMeLaterDialog extends Dialog {


    /**
     * Its runtime type selects the analytics source name and, for CheckOutActivity, how the
     * voucher is hidden after the temporary choice.
     */
    Context context;
    /**
     * The trip whose voucher is hidden; passed both to the hide request and to the saved hide
     * time.
     */
    long tripId;

    public ShowMeLaterDialog(@NonNull Context context, long tripId) {
        super(context);
        this.context = context;
        this.tripId = tripId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setGravity(Gravity.BOTTOM);
        setContentView(R.layout.show_me_later_layout);

        final TextView dontShowAgain = findViewById(R.id.dont_show_agn);
        final TextView showMeLater = findViewById(R.id.show_me_later);

        SharedPreferences mAppPrefs = context.getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);

        boolean isGuestLogin;
        isGuestLogin = mAppPrefs.getBoolean("isGuestLogin", false);

        // Guests see only the temporary option; the permanent one is removed from the layout.
        if (isGuestLogin) {
            dontShowAgain.setVisibility(View.GONE);
        } else {
            dontShowAgain.setVisibility(View.VISIBLE);
        }

        dontShowAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Restyles before acting so the tapped option looks selected. An exception
                    // thrown while styling, such as a missing font asset, is printed, and the
                    // handler below is then skipped.
                    dontShowAgain.setBackgroundResource(R.drawable.checkbox_selected_rating);
                    dontShowAgain.setTextColor(getContext().getResources().getColor(R.color.white));
                    dontShowAgain.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/proxima/proxima-nova-bold.ttf"));

                    showMeLater.setBackgroundResource(R.drawable.checkbox_unselected_rating);
                    showMeLater.setTextColor(getContext().getResources().getColor(R.color.color_767676));
                    showMeLater.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/proxima/proxima-nova-regular.ttf"));

                    handleDontShowAgain();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        showMeLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showMeLater.setBackgroundResource(R.drawable.checkbox_selected_rating);
                    showMeLater.setTextColor(getContext().getResources().getColor(R.color.white));
                    showMeLater.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/proxima/proxima-nova-bold.ttf"));

                    dontShowAgain.setBackgroundResource(R.drawable.checkbox_unselected_rating);
                    dontShowAgain.setTextColor(getContext().getResources().getColor(R.color.color_767676));
                    dontShowAgain.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/proxima/proxima-nova-regular.ttf"));

                    handleShowMeLater();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void handleDontShowAgain() {
        // Capture Event
        try {
            Map<String, Object> params = new HashMap<>();
            Bundle bundle = new Bundle();
            // Without a network nothing is logged or sent; a toast is shown and the dialog stays
            // open, so the user can retry or pick the other option.
            if (NetworkChecker.isNetworkAvailable(context)) {

                // Both route screens report "Select Route" and CheckOutActivity reports "Trip
                // Summary". Any other context logs no Firebase event, but the cleverTap event
                // below is still pushed, with empty params.
                if (context instanceof SelectTwoWayRouteActivity) {
                    params.put("source_name", "Select Route");
                    bundle.putString("source_name", "Select Route");
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                    firebaseAnalytics.logEvent(context.getString(R.string.analytics_do_not_show_again), bundle);
                } else if (context instanceof SelectRouteActivity) {
                    params.put("source_name", "Select Route");
                    bundle.putString("source_name", "Select Route");
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                    firebaseAnalytics.logEvent(context.getString(R.string.analytics_do_not_show_again), bundle);
                } else if (context instanceof CheckOutActivity) {
                    params.put("source_name", "Trip Summary");
                    bundle.putString("source_name", "Trip Summary");
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                    firebaseAnalytics.logEvent(context.getString(R.string.analytics_do_not_show_again), bundle);

                }
                AppController.getInstance().cleverTap
                        .pushEvent(context.getString(R.string.analytics_do_not_show_again), params);

                // The dialog closes as soon as hideVoucher returns; it does not wait for any
                // server reply.
                new VoucherHideRequest(context).hideVoucher(tripId);
                dismiss();
            } else {
                Toast.makeText(context, context.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {

        }
    }

    /**
     * Unlike handleDontShowAgain, this path does not check the network. It uses the same
     * source-name mapping for its own analytics event.
     */
    private void handleShowMeLater() {
        try {
            Map<String, Object> params = new HashMap<>();
            Bundle bundle = new Bundle();
            if (context instanceof SelectTwoWayRouteActivity) {
                params.put("source_name", "Select Route");
                bundle.putString("source_name", "Select Route");
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                firebaseAnalytics.logEvent(context.getString(R.string.analytics_show_me_later), bundle);
            } else if (context instanceof SelectRouteActivity) {
                params.put("source_name", "Select Route");
                bundle.putString("source_name", "Select Route");
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                firebaseAnalytics.logEvent(context.getString(R.string.analytics_show_me_later), bundle);
            } else if (context instanceof CheckOutActivity) {
                params.put("source_name", "Trip Summary");
                bundle.putString("source_name", "Trip Summary");
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                firebaseAnalytics.logEvent(context.getString(R.string.analytics_show_me_later), bundle);
            }
            AppController.getInstance().cleverTap.
                    pushEvent(context.getString(R.string.analytics_show_me_later), params);

            // Saves a hide time for the trip and removes the voucher from the shared order info,
            // marking it as not shown.
            new AppUtils().saveVoucherHideTime(tripId);
            AppController.orderInfo.setVoucherShown(false);
            AppController.orderInfo.setVoucher(null);
            // A CheckOutActivity host is told directly. Any other host gets a broadcast with the
            // edit action, which setPackage limits to receivers in this app's own package.
            if (context instanceof CheckOutActivity) {
                ((CheckOutActivity) context).hideVoucherLayout();
            } else {
                Intent intent = new Intent("com.obretor.commuter.EDIT");
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            // Dismisses on failure too, so the dialog closes even when a step above throws.
            dismiss();
        }
        dismiss();
    }
}
