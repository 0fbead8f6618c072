/*
 * Hosts a two-page screen where page 0 is the login fragment and page 1 the sign-up fragment, and
 * starts social sign-up with Google or Facebook. onCreate reads the caller's screen, round-trip
 * flag and voucher action from the intent, builds the pager and tabs, and registers a broadcast
 * receiver that onDestroy unregisters. Social sign-up goes through a confirm dialog that stores
 * those same three values on the activity, then builds a JSON request from account data held by
 * AppController and hands it to LoginHandler. Forking data, whether broadcast or passed in
 * directly, goes through routeForkingData, which picks a fragment by its index in the fragment
 * manager's list.
 */
package com.obretor.commuter.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.booking.LoginPagerAdapter;
import app.booking2.LoginFragment;
import app.booking2.SignUpFragment;
import app.booking3.LoginHandler;
import app.social.login.SocialLoginActivity;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.CountryCodeLoader;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.models.MediaAttachment;
import com.obretor.commuter.models.ServerResponse;
import com.obretor.commuter.webservices.AppController;
import com.obretor.commuter.widget.CustomViewPager;

import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

/**
 * This class is responsible for enabling users to register or login into the application.
 */
public class RegisterActivity extends SocialLoginActivity {

    /**
     * onCreate calls setPagingEnabled(false) on this pager; selectTab and showTab move it with
     * setCurrentItem.
     */
    CustomViewPager viewPager;
    LoginPagerAdapter pagerAdapter;
    /**
     * The order set in initFragments fixes the page positions. selectTab, showTab and
     * routeForkingData do not read this vector; they read
     * getSupportFragmentManager().getFragments() and assume the same index order.
     */
    Vector<Fragment> fragments;
    /**
     * These three fields are set in onCreate from intent extras and overwritten by
     * showSocialSignupDialog. They are forwarded to LoginHandler.submitLogin and to
     * FbEmailMissingActivity. comingFromScreen starts as "", while voucherAction stays null unless
     * an extra or a dialog call sets it.
     */
    String voucherAction;
    String comingFromScreen = "";
    boolean isRoundTrip;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Acts only when the "message" extra equals "showForking" (ignoring case) and a ForkingData
     * extra holds JSON text with both email and medium_code. Any other intent is ignored. If there
     * are no extras or the JSON is malformed, the exception is printed and dropped.
     */
    public final BroadcastReceiver forkingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String type = intent.getExtras().getString("message");
                if (type != null) {
                    if (!type.equalsIgnoreCase("")) {
                        if (type.equalsIgnoreCase("showForking")) {
                            if (intent.hasExtra("ForkingData")) {
                                String forkingDataJSON = intent.getExtras().getString("ForkingData");
                                JSONObject forkingData = new JSONObject(forkingDataJSON);
                                if (type.equalsIgnoreCase("showForking")) {
                                    if (forkingData.has("email") && forkingData.has("medium_code")) {
                                        String email = forkingData.getString("email");
                                        // Broadcast data is routed with isFromForkingNotification
                                        // false. Example: {"email":"a","medium_code":2} reaches
                                        // the sign-up fragment.
                                        routeForkingData(forkingData, email, false);
                                    }
                                }

                            }
                        }
                    }
                }

            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    };

    /**
     * Creates fresh fragment instances each time. onCreate must call this before constructing
     * LoginPagerAdapter, which receives the vector.
     */
    private void initFragments() {
        fragments = new Vector<Fragment>();
        fragments.add(Fragment.instantiate(this, LoginFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, SignUpFragment.class.getName()));
    }

    /**
     * Switches to the sign-up page without clearing it, logs the click, and builds the request
     * from AppController's settings object. If that object is null, the exception is caught after
     * the tab has already changed, and no request is sent.
     */
    public void registerWithFacebook() {
        try {
            selectTab(1, false);
            JSONObject fbInput = new JSONObject();
            ServerResponse serverResponse = AppController.getInstance().getSettings();
            AnalyticsTracker analyticsTracker = new AnalyticsTracker(RegisterActivity.this);
            analyticsTracker.logSignupClick(2, serverResponse.getToken(), "fb", "");
            fbInput.put("app_version", AppController.getInstance().getSessionToken());
            // Sends the same client_id value, 2, as the Google path.
            fbInput.put("client_id", 2);

            // When the token is null, the email key is left out of the request rather than sent as
            // an empty value.
            if (serverResponse.getToken() != null)
                fbInput.put("email", serverResponse.getToken());

            fbInput.put("refer_code", "");

            fbInput.put("data", serverResponse.getPayload());

            fbInput.put("access_token", serverResponse.getMessage());
            LoginHandler loginHandler = new LoginHandler(this, false);
            // The last argument, "facebook", labels the sign-up medium for LoginHandler along with
            // the caller context fields.
            loginHandler.submitLogin("https://api.shuttle.example/shuttle/wsapi/auth/v2/register/fb", fbInput, comingFromScreen, isRoundTrip, voucherAction, "facebook");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the Google request from AppController's account object, mapping its getters to
     * request keys as written below. Any failure, including a null account, is printed and no
     * request is sent.
     */
    public void registerWithGoogle() {
        try {
            selectTab(1, false);
            MediaAttachment mediaAttachment = AppController.getInstance().getAccount();
            AnalyticsTracker analyticsTracker = new AnalyticsTracker(RegisterActivity.this);
            analyticsTracker.logSignupClick(2, mediaAttachment.getMimeType(), "google", "");
            JSONObject googleInput = new JSONObject();

            // getPackageInfo can throw NameNotFoundException; the surrounding catch handles it.
            googleInput.put("app_version", this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);

            googleInput.put("client_id", 2);

            if (mediaAttachment.getMimeType() != null)
                googleInput.put("email", mediaAttachment.getMimeType());

            googleInput.put("refer_code", "");

            googleInput.put("access_token", mediaAttachment.getFileName());

            // A nested "data" object carries profile fields taken from the same account object,
            // with email added only when non-null.
            JSONObject data = new JSONObject();
            if (mediaAttachment.getMimeType() != null)
                data.put("email", mediaAttachment.getMimeType());
            data.put("name", mediaAttachment.getThumbnailUrl());
            data.put("first_name", mediaAttachment.getDisplayName());
            data.put("last_name", mediaAttachment.getUrl());
            data.put("id", mediaAttachment.getSourceId());
            data.put("profile_picture", mediaAttachment.getCaption());
            googleInput.put("data", data);
            LoginHandler loginHandler = new LoginHandler(this, false);
            loginHandler.submitLogin("https://api.shuttle.example/shuttle/wsapi/auth/v2/register/google", googleInput, comingFromScreen, isRoundTrip, voucherAction, "google");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Smooth-scrolls to the page. When clearForm is true, position 0 clears the login errors and
     * position 1 clears the sign-up fields; other positions only scroll. A wrong cast or a missing
     * list index is swallowed, so the page still changes but the form is left as it was.
     */
    public void selectTab(int position, boolean clearForm) {
        viewPager.setCurrentItem(position, true);
        if (clearForm) {
            try {
                List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
                if (position == 0) {
                    ((LoginFragment) fragmentList.get(0)).clearErrors();
                } else if (position == 1) {
                    ((SignUpFragment) fragmentList.get(1)).clearFields();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Always touches the target fragment after scrolling. Position 1 prefills the sign-up form
     * with the user name and country code, and position 0 clears login errors. Failures are
     * silently ignored, as in selectTab.
     */
    public void showTab(int position, String userName, String cCode) {
        viewPager.setCurrentItem(position, true);
        try {
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            if (position == 0) {
                ((LoginFragment) fragmentList.get(0)).clearErrors();
            } else if (position == 1) {
                ((SignUpFragment) fragmentList.get(1)).prefillCredentials(userName, cCode);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a non-cancelable dialog from a custom layout. Null and "ORC-007" both show the
     * deactivation template with the support phone formatted in. "ORC-008" shows the unlock
     * template. Any other code is shown as the raw text. Matching ignores case, so "orc-008"
     * counts as "ORC-008".
     */
    public void showErrorDialog(String errorCode) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View promptLayout = getLayoutInflater().inflate(R.layout.custom_alert_dialog, null);

            builder.setTitle(getString(R.string.alert_title));

            // Null is checked first, so equalsIgnoreCase is never called on a null code.
            if (errorCode == null) {
                String template = getString(R.string.account_deactivate_message);
                String phoneSupport = getString(R.string.account_deactivate_phone_support);
                String message = String.format(template, phoneSupport);
                SpannableString spanMessage = new SpannableString(message);
                ((TextView) promptLayout.findViewById(R.id.message)).setText(spanMessage);
            } else if (errorCode.equalsIgnoreCase("ORC-007")) {
                String template = getString(R.string.account_deactivate_message);
                String phoneSupport = getString(R.string.account_deactivate_phone_support);
                String message = String.format(template, phoneSupport);
                SpannableString spanMessage = new SpannableString(message);
                ((TextView) promptLayout.findViewById(R.id.message)).setText(spanMessage);
            } else if (errorCode.equalsIgnoreCase("ORC-008")) {
                String template = getString(R.string.account_unlock_message);
                String phoneSupport = getString(R.string.account_deactivate_phone_support);
                String message = String.format(template, phoneSupport);
                SpannableString spanMessage = new SpannableString(message);
                ((TextView) promptLayout.findViewById(R.id.message)).setText(spanMessage);
            } else {
                ((TextView) promptLayout.findViewById(R.id.message)).setText(errorCode);
            }

            // The custom view replaces a plain message; the title comes from builder.setTitle.
            builder.setView(promptLayout);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok_alert,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            dialog.cancel();
                        }
                    }
            );
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the context fields first, so that the register methods and the FbEmailMissingActivity
     * intent read the caller's values. Code 1 labels the dialog "Google" and any other code
     * "Facebook", but the confirm button acts only on 1 or 2; any other code just closes the
     * dialog.
     */
    public void showSocialSignupDialog(int socialMediumCode, String comingFromScreen, String voucherAction, boolean isRoundTrip) {
        try {
            this.comingFromScreen = comingFromScreen;
            this.voucherAction = voucherAction;
            this.isRoundTrip = isRoundTrip;
            AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
            String socialMediumName = socialMediumCode == 1 ? "Google" : "Facebook";
            String message = String.format(getString(R.string.signup_via_login_social), socialMediumName);
            // From API 24 the two-argument Html.fromHtml with legacy mode is used; older versions
            // fall back to the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
            } else {
                builder.setMessage(Html.fromHtml(message));
            }
            builder.setCancelable(false);
            builder.setNegativeButton(
                    R.string.cancel_text,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.setPositiveButton(
                    R.string.signup_via_login_confirm_text,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (socialMediumCode == 1) {
                                registerWithGoogle();
                            } else if (socialMediumCode == 2) {
                                MediaAttachment account = AppController.getInstance().getAccount();
                                ServerResponse serverResponse = AppController.getInstance().getSettings();
                                // Opens the missing-email screen when the settings exist but have
                                // no token, or when the account exists but getMimeType is null. If
                                // both objects are null, control falls to registerWithFacebook,
                                // whose catch handles the failure. Example: token "x" and an
                                // account with a null mime type leads to the email screen.
                                if ((serverResponse != null && serverResponse.getToken() == null) ||
                                        (account != null && account.getMimeType() == null)) {
                                    Intent fbAccountDetails = new Intent(RegisterActivity.this, FbEmailMissingActivity.class);
                                    fbAccountDetails.putExtra("deeplinkFlow", false);
                                    fbAccountDetails.putExtra("isRoundTrip", RegisterActivity.this.isRoundTrip);
                                    // Optional extras are added only when non-null, so the next
                                    // screen gets no key rather than a null value.
                                    if (RegisterActivity.this.voucherAction != null) {
                                        fbAccountDetails.putExtra("voucherAction", RegisterActivity.this.voucherAction);
                                    }
                                    if (RegisterActivity.this.comingFromScreen != null) {
                                        fbAccountDetails.putExtra("comingFromWhichScreen", RegisterActivity.this.comingFromScreen);
                                    }
                                    startActivity(fbAccountDetails);
                                } else {
                                    registerWithFacebook();
                                }
                            }
                            // The dialog is dismissed after every branch, including after the new
                            // activity starts.
                            dialog.cancel();
                        }
                    }
            );
            builder.show();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    // Medium code 2 with an email goes to the sign-up tab, everything else to the login tab.
    public void routeForkingData(JSONObject forkingData, String email, boolean isFromForkingNotification) {
        try {
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            // The pager page is not changed here; only the fragment at that list index is called.
            // Example: medium_code 1 with an email goes to handleLoginResponse with true. A
            // medium_code that getInt cannot read throws, and the exception is swallowed, so
            // nothing is routed.
            if (email == null || (!forkingData.has("medium_code")) || (forkingData.getInt("medium_code") != 2)) {
                ((LoginFragment) fragmentList.get(0)).handleLoginResponse(forkingData, true, isFromForkingNotification);
            } else {
                ((SignUpFragment) fragmentList.get(1)).showGuestPasswordPrompt(forkingData, email);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, and the toolbar is installed
        // as the action bar before the parent's setupToolbar runs.
        setContentView(R.layout.activity_register);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.register_screen), null /* class override */);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        super.setupToolbar(toolbar, "");
        toolbar.setNavigationIcon(R.drawable.arrow_green);
        try {
            // A failed country-code import is only logged; the screen still builds.
            CountryCodeLoader ccLoader = new CountryCodeLoader(this);
            ccLoader.importCountryCodes();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Extras are read only when the comingFromWhichScreen key is present. Otherwise the
        // defaults stay: "", false and null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("comingFromWhichScreen")) {
                comingFromScreen = bundle.getString("comingFromWhichScreen", "");
                isRoundTrip = bundle.getBoolean("isRoundTrip", false);
                voucherAction = bundle.getString("voucherAction", "");
            }
        }
        // The fragments must exist before the adapter is built on the next line.
        initFragments();
        pagerAdapter = new LoginPagerAdapter(getSupportFragmentManager(), this.fragments, this);
        viewPager = findViewById(R.id.container);
        viewPager.setPagingEnabled(false);
        // Returning false leaves each touch unconsumed, so the pager and the tabs below keep their
        // own handling.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        // The tabs are created from the adapter. Child 0 of TabLayout is cast to the LinearLayout
        // that holds the tab views.
        tabLayout.setupWithViewPager(viewPager);
        LinearLayout tabStrip = ((LinearLayout) tabLayout.getChildAt(0));
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }
        try {
            // Every callback is empty, so page changes trigger nothing here.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Selecting the login tab logs the event to both analytics calls and clears login
            // errors through selectTab(0, true). Selecting the sign-up tab only logs, so its
            // fields are kept.
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int loginSelectedID = tab.getPosition();

                    if (loginSelectedID == 0) {
                        firebaseAnalytics.logEvent(getResources().getString(R.string.analytics_login_tab), null);
                        AppController.getInstance().cleverTap.pushEvent(getResources().getString(R.string.analytics_login_tab), null);
                        selectTab(loginSelectedID, true);
                    } else {
                        firebaseAnalytics.logEvent(getResources().getString(R.string.analytics_signup_tab), null);
                        AppController.getInstance().cleverTap.pushEvent(getResources().getString(R.string.analytics_signup_tab), null);
                    }

                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
            // Registration sits in the same try as the tab listener, so if setting the listener
            // threw, the receiver would not be registered. The action string must match what the
            // sender broadcasts.
            AppUtils.registerNotExported(this, forkingReceiver, new IntentFilter("com.obretor.commuter.forking"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver may never have been registered; unregisterReceiver then throws
        // IllegalArgumentException, which is swallowed here.
        try
        {
            unregisterReceiver(forkingReceiver);
        }catch(Exception exp)
        {

        }
    }
}
