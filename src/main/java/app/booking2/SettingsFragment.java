/*
 * Builds a settings screen that shows the stored pickup-notification minutes, switches between a
 * guest layout and a signed-in layout from a stored flag, and sends taps on sign-up or log-in to
 * RegisterActivity. Three views open the same notification-time dialog, logging an analytics event
 * each time. The hosting MainActivity's progress dialog is shown just before RegisterActivity
 * starts and is dismissed in onResume when this fragment returns to the foreground. The three
 * views are also published through static fields, which onDestroyView clears only if they still
 * belong to this instance's view.
 */
package app.booking2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.webservices.AppController;

import app.util.AnalyticsTracker;
import app.util.AppUtils;
import dialog.NotificationTimeDialog;

public class SettingsFragment extends Fragment {

    /**
     * These are static, so they point at the views from the most recent onCreateView, and are
     * cleared when that fragment's view is destroyed.
     */
    public static TextView etaTimeView;
    public static TextView beforeView, editView;
    /**
     * Replaced on every tap of a notification view, so it holds only the most recently opened
     * dialog.
     */
    NotificationTimeDialog notificationDialog;
    private FirebaseAnalytics analytics;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // This runs before the fragment has a view, so the toolbar is looked up on the
            // activity; any failure, such as a missing activity, is printed and the rest of
            // creation continues.
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar != null)
                toolbar.setVisibility(View.VISIBLE);
            new AppUtils().hideKeyboard(getActivity());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_settings, container, false);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.setCurrentScreen(getActivity(), getResources().getString(R.string.setting_screen_name), null);
        SettingsFragment.etaTimeView = rootView.findViewById(R.id.edit_notif);
        // Reads the minutes from AppController's prefs and shows 5 when nothing is stored; the int
        // is turned into text by concatenating it with an empty string, so 12 displays as "12".
        etaTimeView.setText(AppController.getInstance().prefs.getInt("eta_pick_time_in_min", 5) + "");
        beforeView = rootView.findViewById(R.id.before);
        editView = rootView.findViewById(R.id.edit);
        final TextView signup = rootView.findViewById(R.id.signup),
                login = rootView.findViewById(R.id.login);
        RelativeLayout afterLoginLayout = rootView.findViewById(R.id.after_login_layout);
        LinearLayout withOutLoginImageSection = rootView.findViewById(R.id.without_login_image_section),
        withOutLoginBottomSection = rootView.findViewById(R.id.without_login_bottom_section);
        try {
            // The guest flag is read from a separate private preferences file, not from
            // AppController's prefs. If the flag is absent it counts as false, so the signed-in
            // layout is shown.
            SharedPreferences prefers = getActivity().getSharedPreferences(
                    "ObreTorCommuterPreferences", Context.MODE_PRIVATE);
            if(prefers.getBoolean("isGuestLogin",false)){
                afterLoginLayout.setVisibility(View.GONE);
                withOutLoginImageSection.setVisibility(View.VISIBLE);
                withOutLoginBottomSection.setVisibility(View.VISIBLE);
            }else{
                afterLoginLayout.setVisibility(View.VISIBLE);
                withOutLoginImageSection.setVisibility(View.GONE);
                withOutLoginBottomSection.setVisibility(View.GONE);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The boolean tells the tracker which button was tapped: false here for sign-up,
                // true in the log-in listener.
                new AnalyticsTracker(getActivity()).logGoToSignupOrLogin(7,false);
                ((MainActivity)getActivity()).progressDialog.show();
                Intent intent = new Intent(getActivity(), RegisterActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("comingFromWhichScreen","SettingFragment");
                // The sign-up listener sets this extra; the log-in intent does not.
                intent.putExtra("isSignUpCall", true);
                startActivity(intent);
            }
        });
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AnalyticsTracker(getActivity()).logGoToSignupOrLogin(7, true);
                ((MainActivity)getActivity()).progressDialog.show();
                Intent intent = new Intent(getActivity(), RegisterActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("comingFromWhichScreen","SettingFragment");
                try {
                    SharedPreferences preferences = getActivity().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
                    boolean isGuest = preferences.getBoolean("isGuestLogin", false);
                    int medium = preferences.getInt("guestMedium", 0);
                    String gstEmail = preferences.getString("guestEmail", null);
                    // All three conditions must hold before the guest details are passed on. For
                    // example, a guest whose stored medium is 0 gets no extras and opens a plain
                    // login.
                    if (isGuest && medium > 0 && gstEmail != null) {
                        intent.putExtra("forking", medium);
                        intent.putExtra("gstEmail", gstEmail);
                    }
                }catch(Exception ignore){}
                startActivity(intent);
            }
        });
        etaTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event goes both to Firebase Analytics and to AppController's cleverTap
                // field, using the same string resource as its name.
                analytics.logEvent(getString(R.string.analytics_open_change_notification_setting), null);
                AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_open_change_notification_setting));
                notificationDialog = new NotificationTimeDialog(getActivity());
                notificationDialog.show();
            }
        });

        // Same action as tapping the minutes view, so all three views lead to the same dialog.
        beforeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logEvent(getString(R.string.analytics_open_change_notification_setting), null);
                AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_open_change_notification_setting));
                notificationDialog = new NotificationTimeDialog(getActivity());
                notificationDialog.show();
            }
        });

        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                analytics.logEvent(getString(R.string.analytics_open_change_notification_setting), null);
                AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_open_change_notification_setting));
                notificationDialog = new NotificationTimeDialog(getActivity());
                notificationDialog.show();
            }
        });


        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        try {
            // Each access casts the activity to MainActivity. A null or different host activity
            // raises an exception, which is printed here so that super.onResume still runs.
            if(((MainActivity)getActivity()).progressDialog != null &&
                    ((MainActivity)getActivity()).progressDialog.isShowing())
                ((MainActivity)getActivity()).progressDialog.dismiss();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A newer instance's onCreateView may already have replaced the static views. Comparing
        // identity against this view's edit_notif keeps an older instance's teardown from clearing
        // views that another instance still uses.
        if (getView() != null && getView().findViewById(R.id.edit_notif) == etaTimeView) {
            etaTimeView = null;
            beforeView = null;
            editView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
