/*
 * Runs the app's main screen: a navigation drawer beside one fragment container whose content is
 * swapped in response to drawer taps, launch extras, new intents, broadcasts and pending deep-link
 * data. Each route follows the same pattern: it marks a drawer menu item (by position or id), sets
 * the toolbar's custom title text and replaces the fragment in R.id.container, so the last
 * transaction queued wins. Two flags are shared across these paths: isHomeScreen, which decides
 * whether Back leaves the activity or returns to the booking screen, and isGuestLogin, read from
 * the "ObreTorCommuterPreferences" file, which decides what the drawer shows. onCreate wires the
 * views, listeners, receiver and third-party SDKs, and onResume refreshes the drawer header
 * without resetting the visible fragment.
 */
package com.obretor.commuter.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.clevertap.android.sdk.CTInboxStyleConfig;
import com.clevertap.android.sdk.CleverTapAPI;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kount.api.DataCollector;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.obretor.commuter.R;
import com.obretor.commuter.models.SettingToggle;
import com.obretor.commuter.webservices.AppController;
import com.yellowmessenger.ymchat.YMChat;
import com.yellowmessenger.ymchat.YMConfig;
import com.yellowmessenger.ymchat.models.YMEventModel;

import config.AppConfig;

import dialog.AlertBuilder;

import app.booking2.BookAPassFragment;
import app.booking2.WebPageFragment;
import app.booking2.RequestCharterFragment;
import app.booking2.ContactUsFragment;
import app.booking2.MyCouponsFragment;
import app.booking2.MyPassesFragment;
import app.booking2.MyRequestsFragment;
import app.booking2.ProfileFragment;
import app.booking2.ReferFriendFragment;
import app.booking2.RequestRouteFragment;
import app.booking2.VoucherLandingFragment;
import app.booking2.SettingsFragment;
import app.booking2.SuperSaverFragment;
import app.booking2.TermsFragment;
import app.booking2.WalletFragment;

import app.booking3.AppUpdateChecker;
import app.booking3.GuestLogout;
import app.booking3.PassSyncer;
import app.booking3.QueryBuilder;
import app.booking3.ReferCodeFetcher;
import app.booking3.ReferralInfoFetcher;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.clevertap.android.sdk.CTInboxListener;
import com.clevertap.android.sdk.InAppNotificationButtonListener;
import com.clevertap.android.sdk.InboxMessageButtonListener;

import network.NetworkChecker;

import org.json.JSONObject;

import permissions.PermissionHelper;

import app.data.CommuterContract;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.shape.Shape;
import uk.co.deanwild.materialshowcaseview.target.Target;

import app.util.AnalyticsTracker;
import app.util.AppUtils;

/**
 * Implements the drawer and navigation callbacks plus the CleverTap inbox and in-app button
 * listeners; onCreate registers the activity with each of them, so these overrides receive their
 * events.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        DrawerLayout.DrawerListener, InAppNotificationButtonListener, CTInboxListener, InboxMessageButtonListener {
    /**
     * Created near the end of onCreate's try block, so it stays null if setup throws before then;
     * the guest sign-in tap shows it and onResume dismisses it after a null check.
     */
    public ProgressDialog progressDialog;
    /**
     * Menu items are addressed both by position with getItem(n) and by id with findItem, so
     * reordering the menu resource changes which item each positional call marks as checked.
     */
    public NavigationView navigationView;
    TextView commuterNameText;
    public TextView titleText;
    /**
     * Holds the screen name from the launch extras ("guestLoginScreen" for guests,
     * "whichClassToOpen" for members); setupDrawer passes it to openScreen only on the first
     * setup.
     */
    String screenToOpen;
    /**
     * Set from the launch extras in onCreate; when true, onCreate switches the container to My
     * Passes after the drawer setup.
     */
    boolean isFromPassCancellation;
    /**
     * True while the booking screen counts as home; Back only leaves the activity when this is
     * true, and several drawer routes clear the container's child views first only when it is
     * false.
     */
    public boolean isHomeScreen;
    /**
     * Read from shared preferences in onCreate, updateDrawerHeader and onDrawerOpened;
     * updateDrawerHeader treats a missing key as guest, while the other two treat it as member.
     */
    boolean isGuestLogin;
    TextView creditTextView;
    RelativeLayout creditLayout;
    TextView versionText;
    /**
     * The "ObreTorCommuterPreferences" file, opened in onCreate; other methods reopen the same
     * file by name rather than using this field.
     */
    SharedPreferences preferences;
    private FirebaseAnalytics firebaseAnalytics;
    public DrawerLayout drawerLayout;
    /**
     * Read from the launch extras; together with a parsed signUpVersionData object it triggers the
     * update check in onCreate.
     */
    boolean isFromSignUp = false;
    /**
     * Obtained while the activity object is being constructed; every use in onCreate and
     * showNotificationInbox checks it for null first.
     */
    CleverTapAPI cleverTapApi = CleverTapAPI.getDefaultInstance(this);
    /**
     * Registered in onCreate for the "com.obretor.commuter.FINISH" action and unregistered in
     * onDestroy; it picks the screen to show from boolean extras on the broadcast.
     */
    public final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The outer try catches a malformed version JSON string and anything else not handled
            // by the inner blocks, and drops it silently.
            try {
                // A version-detail broadcast only runs the update check and leaves the current
                // fragment alone; a missing JSON string does nothing.
                if (intent.getBooleanExtra("isVersionDetail", false)) {
                    String versionJson = intent.getStringExtra("versionJsonObjext");
                    if (versionJson != null) {
                        JSONObject versionObject = new JSONObject(versionJson);
                        new AppUpdateChecker(MainActivity.this).checkForUpdate(versionObject);
                    }
                } else if (intent.getBooleanExtra("isFinished", false)
                        && !intent.getBooleanExtra("isPassGeneratedCall", false)) {
                    if (intent.getBooleanExtra("isShowBookPassCall", false)) {
                        try {
                            titleText.setText(getResources().getString(R.string.book_pass));
                            navigationView.getMenu().getItem(3).setChecked(true);
                            // commitAllowingStateLoss lets the swap go through even if the
                            // broadcast arrives after the activity saved its state, where a plain
                            // commit would throw IllegalStateException.
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.container,
                                            Fragment.instantiate(MainActivity.this, BookAPassFragment.class.getName()))
                                    .commitAllowingStateLoss();
                            // The booking screen is the home screen, so Back from here leaves the
                            // activity.
                            isHomeScreen = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (intent.getBooleanExtra("isShowMyCouponsCall", false)) {
                        try {
                            titleText.setText(getResources().getString(R.string.my_coupons));
                            navigationView.getMenu().getItem(2).setChecked(true);
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.container,
                                            Fragment.instantiate(MainActivity.this, MyCouponsFragment.class.getName()))
                                    .commitAllowingStateLoss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (intent.getBooleanExtra("isShowMyProfileCall", false)) {
                        try {
                            titleText.setText(getResources().getString(R.string.nav_account));
                            navigationView.getMenu().getItem(8).setChecked(true);
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.container,
                                            Fragment.instantiate(MainActivity.this, ProfileFragment.class.getName()))
                                    .commitAllowingStateLoss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (intent.getBooleanExtra("isShowWallet", false)) {
                        try {
                            titleText.setText(getResources().getString(R.string.nav_wallet));
                            navigationView.getMenu().getItem(4).setChecked(true);
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.container,
                                            Fragment.instantiate(MainActivity.this, WalletFragment.class.getName()))
                                    .commitAllowingStateLoss();
                            // Wallet is not home, so Back from here returns to the booking screen
                            // through openBookPass.
                            isHomeScreen = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A finish broadcast that names no target screen closes the activity.
                        MainActivity.this.finish();
                    }
                } else {
                    // Reached by any broadcast that carries neither isVersionDetail nor a finish
                    // without the pass-generated flag, including one with no extras at all.
                    try {
                        titleText.setText(getResources().getString(R.string.my_passes));
                        navigationView.getMenu().getItem(1).setChecked(true);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container,
                                        Fragment.instantiate(MainActivity.this, MyPassesFragment.class.getName()))
                                .commitAllowingStateLoss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * Holds the guest and logged-in flags and the guest login screen extra; a non-null guest login
     * screen is the condition for setupDrawer to call openScreen.
     */
    SettingToggle settingToggle = new SettingToggle();
    /**
     * Loaded from the "walletBalance" preference in onCreate and reloaded on every drawer open; a
     * value above zero shows the credit badge for members.
     */
    float walletBalance = 0.0F;
    /**
     * Rebuilt on each drawer open; onBackPressed hides it when it is showing before closing the
     * drawer.
     */
    MaterialShowcaseView walletShowcase = null;
    /**
     * Created during construction, so it posts to the thread that builds the activity, the main
     * thread for an Android activity.
     */
    Handler handler = new Handler();
    /**
     * Posted 50 ms after a drawer item is selected so the drawer closes after the selection
     * handler has queued its fragment change.
     */
    Runnable closeDrawerRunnable = new Runnable() {
        @Override
        public void run() {
            closeDrawer();
        }
    };

    /**
     * Maps the pending deep-link target screen to a fragment by case-insensitive name;
     * "notification" opens the CleverTap inbox without changing the fragment, and any unrecognised
     * name falls back to the booking screen. setupDrawer calls this only for a non-empty target
     * and clears the target afterwards. Exceptions are printed and the screen stays unchanged.
     */
    private void handleDeepLink() {
        try {
            String screen = AppController.getInstance().getDeepLinkData().getTargetScreen();
            if (screen.equalsIgnoreCase("notification")) {
                showNotificationInbox();
            } else if (screen.equalsIgnoreCase("requestRoute")) {
                navigationView.getMenu().getItem(5).setChecked(true);
                titleText.setText(getResources().getString(R.string.request_a_route));
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(this, RequestRouteFragment.class.getName())).commit();
            } else if (screen.equalsIgnoreCase("referFriendScreen")) {
                navigationView.getMenu().getItem(6).setChecked(true);
                titleText.setText(getResources().getString(R.string.refer_a_friend));
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(this, ReferFriendFragment.class.getName())).commit();
            } else if (screen.equalsIgnoreCase("intercityMembership")) {
                navigationView.getMenu().getItem(7).setChecked(true);
                titleText.setText(getResources().getString(R.string.obretor_select_intercity));
                // Intercity entries pass routeType "L" to VoucherLandingFragment, while the
                // commuter entry below passes "C" to the same fragment class.
                Bundle bundle = new Bundle();
                bundle.putString("routeType", "L");
                Fragment fragment = new VoucherLandingFragment();
                fragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            } else if (screen.equalsIgnoreCase("sspass")) {
                navigationView.getMenu().getItem(8).setChecked(true);
                titleText.setText(getResources().getString(R.string.obretor_super_saver));
                Bundle bundle = new Bundle();
                bundle.putString("routeType", "L");
                Fragment fragment = new SuperSaverFragment();
                fragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            } else if (screen.equalsIgnoreCase("commuterMembership")) {
                navigationView.getMenu().getItem(8).setChecked(true);
                titleText.setText(getResources().getString(R.string.obretor_select_commuter));
                Bundle bundle = new Bundle();
                bundle.putString("routeType", "C");
                Fragment fragment = new VoucherLandingFragment();
                fragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            } else if (screen.equalsIgnoreCase("myProfile")) {
                navigationView.getMenu().getItem(9).setChecked(true);
                titleText.setText(getResources().getString(R.string.nav_account));
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(this, ProfileFragment.class.getName())).commit();
            } else if (screen.equalsIgnoreCase("contactUs")) {
                navigationView.getMenu().getItem(11).setChecked(true);
                titleText.setText(getResources().getString(R.string.contact_us_string));
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(this, ContactUsFragment.class.getName())).commit();
            } else if (screen.equalsIgnoreCase("charter")) {
                navigationView.getMenu().getItem(5).setChecked(true);
                titleText.setText(getResources().getString(R.string.obretor_charter));
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(this, RequestCharterFragment.class.getName())).commit();
            } else {
                navigationView.getMenu().getItem(3).setChecked(true);
                titleText.setText(getResources().getString(R.string.book_pass));
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(this, BookAPassFragment.class.getName())).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures the YMChat singleton, opens the chat, then sends a "user" event built from the
     * first stored commuter row (members only) and a "meta" event with site, OS and app version
     * for everyone. Any exception, from the SDK or the cursor, is printed and the remaining events
     * are skipped.
     */
    private void startChatbot() {
        YMChat ymChat = YMChat.getInstance();
        ymChat.config = new YMConfig("YOUR_BOT_ID");
        try {
            YMConfig config = ymChat.config;
            config.useSecureYmAuth = true;
            config.version = 2;
            ymChat.startChatbot(this);
            if (!isGuestLogin) {
                Map<String, Object> userData = new HashMap<>();
                // Only the first row of the commuters table is read; an empty table sends no user
                // event at all.
                Cursor cursor = getContentResolver().query(CommuterContract.COMMUTERS_URI, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    // A missing, empty or literal "null" name is sent as an empty string; for
                    // example a stored value "NULL" becomes firstname "" because the comparison
                    // ignores case.
                    if (name != null && !name.isEmpty() && !name.equalsIgnoreCase("null")) {
                        userData.put("firstname", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    } else {
                        userData.put("firstname", "");
                    }
                    // Email and phone follow the same rule as the name: missing, empty or "null"
                    // values are sent as empty strings.
                    String email = cursor.getString(cursor.getColumnIndex("email"));
                    if (email != null && !email.isEmpty() && !email.equalsIgnoreCase("null")) {
                        userData.put("email", cursor.getString(cursor.getColumnIndexOrThrow("email")));
                    } else {
                        userData.put("email", "");
                    }
                    String phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
                    if (phoneNumber != null && !phoneNumber.isEmpty() && !phoneNumber.equalsIgnoreCase("null")) {
                        userData.put("phone", cursor.getString(cursor.getColumnIndexOrThrow("phone_number")));
                    } else {
                        userData.put("phone", "");
                    }
                    ymChat.sendEventToBot(new YMEventModel("user", userData));
                }
                // Closed whether or not the cursor had a row, so an empty result does not leave it
                // open.
                if (cursor != null) {
                    cursor.close();
                }
            }
            Map<String, Object> metaData = new HashMap<>();
            metaData.put("siteId", "transitco");
            metaData.put("OS", "Android");
            metaData.put("appVersion", "1.10.1.20250512");
            ymChat.sendEventToBot(new YMEventModel("meta", metaData));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing only when open makes this a no-op for the delayed runnable and the header tap if the
     * drawer is already closed.
     */
    private void closeDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Runs last in onCreate, so its fragment choice replaces the one queued by setupDrawer and the
     * pass-cancellation check. The first true flag wins in the order shown; for example extras
     * with both isPassGeneratedCall and isShowWallet open only My Passes. Without any of the four
     * flags, or without extras, nothing changes.
     */
    private void handleLaunchExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean("isPassGeneratedCall", false)) {
                navigationView.getMenu().getItem(1).setChecked(true);
                titleText.setText(getResources().getString(R.string.my_passes));
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(this, MyPassesFragment.class.getName())).commit();
            } else if (extras.getBoolean("isShowMyCouponsCall", false)) {
                navigationView.getMenu().getItem(2).setChecked(true);
                titleText.setText(getResources().getString(R.string.my_coupons));
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(this, MyCouponsFragment.class.getName())).commit();
            } else if (extras.getBoolean("isShowWallet", false)) {
                navigationView.getMenu().getItem(4).setChecked(true);
                titleText.setText(getResources().getString(R.string.nav_wallet));
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(this, WalletFragment.class.getName())).commit();
                // Only the wallet branch clears the home flag; the other branches leave
                // isHomeScreen as earlier setup left it.
                isHomeScreen = false;
            } else if (extras.getBoolean("isSuperSaverCall", false)) {
                Bundle bundle = new Bundle();
                bundle.putString("routeType", "L");
                Fragment fragment = new SuperSaverFragment();
                fragment.setArguments(bundle);
                titleText.setText(getResources().getString(R.string.obretor_super_saver));
                navigationView.getMenu().getItem(12).setChecked(true);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Target of the chat button's click listener set in onCreate; the clicked view is ignored.
     */
    private void onChatFabClicked(View view) {
        startChatbot();
    }

    /**
     * Chooses the screen during drawer setup: an "activity" extra of "TripEndActivity" or
     * "PassGenerated" (any case) shows My Passes on both create and resume, otherwise only the
     * first setup opens the booking screen and a resume keeps whatever fragment is showing.
     */
    private void showInitialScreen(boolean isResume) {
        navigationView.getMenu().getItem(13).setVisible(true);
        String sourceActivity = getIntent().getStringExtra("activity");
        if (sourceActivity != null
                && (sourceActivity.equalsIgnoreCase("TripEndActivity")
                        || sourceActivity.equalsIgnoreCase("PassGenerated"))) {
            navigationView.getMenu().getItem(1).setChecked(true);
            titleText.setText(getResources().getString(R.string.my_passes));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, Fragment.instantiate(this, MyPassesFragment.class.getName())).commit();
        } else if (!isResume) {
            navigationView.getMenu().getItem(3).setChecked(true);
            titleText.setText(getResources().getString(R.string.book_pass));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, Fragment.instantiate(this, BookAPassFragment.class.getName())).commit();
            isHomeScreen = true;
        }
    }

    /**
     * Logs out only when NetworkChecker reports a connection; otherwise a toast is shown and no
     * request is made. The URL ends with the stored user id, or 0 when none is stored, followed by
     * the query string from QueryBuilder, and GuestLogout performs the request.
     */
    private void logout() {
        try {
            if (NetworkChecker.isNetworkAvailable(this)) {
                try {
                    String url = "https://api.transitco.example/transitco/wsapi/commuter/logout/"
                            + AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0L);
                    String requestUrl = url + new QueryBuilder().build();
                    new GuestLogout(this).logout(requestUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the CleverTap app inbox with the given style and a localised title; when the CleverTap
     * instance is null nothing is shown, but the method still returns true unconditionally.
     */
    private boolean showNotificationInbox() {
        CTInboxStyleConfig config = new CTInboxStyleConfig();
        config.I("#FFFFFF");
        config.G("#000000");
        config.M("#000000");
        config.setNavBarTitle(getResources().getString(R.string.notification));
        CleverTapAPI cleverTap = cleverTapApi;
        if (cleverTap != null) {
            cleverTap.showAppInbox(config);
        }
        return true;
    }

    /**
     * Opens the screen named by screenToOpen using exact, case-sensitive names, unlike
     * handleDeepLink's case-insensitive matching. Any other value, including the empty string the
     * extras default to, opens the booking screen and marks it home. A null name makes the String
     * switch throw NullPointerException, which the catch prints.
     */
    private void openScreen(String screen) {
        try {
            switch (screen) {
                case "SettingFragment": {
                    navigationView.getMenu().getItem(11).setChecked(true);
                    titleText.setText(getResources().getString(R.string.settings));
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, Fragment.instantiate(this, SettingsFragment.class.getName())).commit();
                    break;
                }
                case "RequstARouteFragment": {
                    navigationView.getMenu().getItem(5).setChecked(true);
                    titleText.setText(getResources().getString(R.string.request_a_route));
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, Fragment.instantiate(this, RequestRouteFragment.class.getName())).commit();
                    break;
                }
                case "ReferFriendFragment": {
                    navigationView.getMenu().getItem(6).setChecked(true);
                    titleText.setText(getResources().getString(R.string.refer_a_friend));
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, Fragment.instantiate(this, ReferFriendFragment.class.getName())).commit();
                    break;
                }
                case "NotificationFragment": {
                    showNotificationInbox();
                    break;
                }
                case "MyRequestFragment": {
                    navigationView.getMenu().getItem(4).setChecked(true);
                    titleText.setText(getResources().getString(R.string.my_requests));
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, Fragment.instantiate(this, MyRequestsFragment.class.getName())).commit();
                    break;
                }
                case "CouponFragment": {
                    navigationView.getMenu().getItem(2).setChecked(true);
                    titleText.setText(getResources().getString(R.string.my_coupons));
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, Fragment.instantiate(this, MyCouponsFragment.class.getName())).commit();
                    break;
                }
                case "MyPassesFragment": {
                    navigationView.getMenu().getItem(1).setChecked(true);
                    titleText.setText(getResources().getString(R.string.my_passes));
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, Fragment.instantiate(this, MyPassesFragment.class.getName())).commit();
                    break;
                }
                // This entry loads WebPageFragment with the book_d_to_d title.
                case "BookD2DFragment": {
                    navigationView.getMenu().getItem(5).setChecked(true);
                    titleText.setText(getResources().getString(R.string.book_d_to_d));
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, Fragment.instantiate(this, WebPageFragment.class.getName())).commit();
                    break;
                }
                // Super Saver always receives routeType "L" in its arguments, the same as every
                // other Super Saver route in this activity.
                case "SuperSaverFragment": {
                    Bundle bundle = new Bundle();
                    bundle.putString("routeType", "L");
                    Fragment fragment = new SuperSaverFragment();
                    fragment.setArguments(bundle);
                    navigationView.getMenu().getItem(12).setChecked(true);
                    titleText.setText(getResources().getString(R.string.obretor_super_saver));
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                    break;
                }
                default: {
                    isHomeScreen = true;
                    navigationView.getMenu().getItem(3).setChecked(true);
                    titleText.setText(getResources().getString(R.string.book_pass));
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, Fragment.instantiate(this, BookAPassFragment.class.getName())).commit();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one event name to both Firebase and CleverTap; failures are printed and swallowed, so
     * the caller still goes on to open the deep link.
     */
    private void trackUberNotificationClick() {
        try {
            firebaseAnalytics.logEvent(getResources().getString(R.string.analytics_uber_notification_click), null);
            AppController.getInstance().cleverTap.pushEvent(getResources().getString(R.string.analytics_uber_notification_click), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the drawer on create (isResume false) and on every resume (true). For guests the
     * header name becomes a sign-in prompt that opens RegisterActivity. Then the initial screen, a
     * pending deep link and, on create only, the requested screen are queued in that order, so the
     * last one queued is what the user sees.
     */
    private void setupDrawer(boolean isResume) {
        try {
            if (isGuestLogin) {
                commuterNameText.setText(getResources().getString(R.string.login_signup_text));
                navigationView.getMenu().getItem(13).setVisible(false);
                commuterNameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Checked again at click time because updateDrawerHeader may have
                            // changed the flag since this listener was attached.
                            if (isGuestLogin) {
                                closeDrawer();
                                new AnalyticsTracker(MainActivity.this).logGoToSignupOrLogin(8, true);
                                // The spinner stays up until this activity resumes, where onResume
                                // dismisses it.
                                progressDialog.show();
                                Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
                                intent.putExtra("comingFromWhichScreen", "Drawer");
                                // CLEAR_TOP together with REORDER_TO_FRONT brings an existing
                                // RegisterActivity forward instead of stacking another copy.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            showInitialScreen(isResume);
            if (AppController.getInstance().getDeepLinkData() != null
                    && AppController.getInstance().getDeepLinkData().getTargetScreen() != null
                    && !AppController.getInstance().getDeepLinkData().getTargetScreen().equalsIgnoreCase("")) {
                Log.d("MainActivity",
                        "deeplink handling" + AppController.getInstance().getDeepLinkData().getTargetScreen());
                // isHomeScreen is forced true after the deep link is handled, whichever screen
                // that opened.
                handleDeepLink();
                isHomeScreen = true;
                // Clearing the target stops the next onResume from handling the same deep link
                // again.
                AppController.getInstance().getDeepLinkData().setTargetScreen("");
            }
            // Gated on the guest login screen stored in settingToggle rather than on screenToOpen;
            // for a member launched with whichClassToOpen="CouponFragment" and no guestLoginScreen
            // extra, openScreen is not called.
            if (!isResume && settingToggle.getGuestLoginScreen() != null) {
                openScreen(screenToOpen);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the wallet balance beside the drawer's wallet item for members with a positive
     * balance, formatted to two decimals with the default locale; for example 12.5 becomes
     * "$12.50". Guests and balances of zero or less get empty text and a hidden badge. Exceptions,
     * such as the credit views not being set up, are ignored.
     */
    private void updateWalletCredit() {
        try {
            boolean guestLogin = getSharedPreferences("ObreTorCommuterPreferences", MODE_PRIVATE)
                    .getBoolean("isGuestLogin", false);
            if (!guestLogin && walletBalance > 0.0F) {
                creditTextView.setText("$" + String.format("%.2f", Float.valueOf(walletBalance)));
            } else {
                creditTextView.setText("");
            }
            // 8 and 0 are the View.GONE and View.VISIBLE values, so the badge is hidden for guests
            // or when the balance is not above zero.
            creditLayout.setVisibility(guestLogin || !(walletBalance > 0.0F) ? 8 : 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Required by CTInboxListener; inbox initialisation needs no action here.
     */
    @Override
    public void inboxDidInitialize() {
    }

    @Override
    public void inboxMessagesDidUpdate() {
    }

    /**
     * Returns to the booking screen: clears the container's child views, checks the booking item
     * and passes a landing route type: null sends an empty bundle, "L" in any case sends "L", and
     * any other value, such as "x", sends "C". isHomeScreen is set true even when the swap throws.
     */
    public void openBookPass(String routeType) {
        try {
            ((ViewGroup) findViewById(R.id.container)).removeAllViews();
            navigationView.getMenu().getItem(3).setChecked(true);
            Bundle bundle = new Bundle();
            if (routeType != null) {
                if (routeType.equalsIgnoreCase("L")) {
                    bundle.putString("landingRouteType", "L");
                } else {
                    bundle.putString("landingRouteType", "C");
                }
            }
            Fragment fragment = new BookAPassFragment();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
        } catch (Exception e) {
            e.getMessage();
        }
        isHomeScreen = true;
    }

    /**
     * Refreshes the drawer from preferences: a missing isGuestLogin key counts as guest here.
     * Members get the account and logout items and a greeting built from the first commuter row's
     * name (blank when missing or "null"); guests have both items hidden. The version line comes
     * from the installed package's versionName, and any failure is printed.
     */
    public void updateDrawerHeader() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("ObreTorCommuterPreferences", MODE_PRIVATE);
            if (sharedPreferences.contains("isGuestLogin")) {
                isGuestLogin = sharedPreferences.getBoolean("isGuestLogin", false);
            } else {
                isGuestLogin = true;
            }
            Menu menu = navigationView.getMenu();
            if (!isGuestLogin) {
                menu.findItem(R.id.nav_account).setVisible(true);
                menu.findItem(R.id.nav_logout).setVisible(true);
                try {
                    Cursor cursor = getContentResolver().query(CommuterContract.COMMUTERS_URI, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        if (name != null && !name.isEmpty() && !name.equalsIgnoreCase("null")) {
                            commuterNameText.setText(String.format(getString(R.string.drawer_username_text),
                                    cursor.getString(cursor.getColumnIndexOrThrow("name"))));
                        } else {
                            commuterNameText.setText("");
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                menu.findItem(R.id.nav_account).setVisible(false);
                menu.findItem(R.id.nav_logout).setVisible(false);
            }
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText(String.format(getString(R.string.drawer_version_text), versionName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog with the "oops" title, the given message and an OK button whose action is
     * null.
     */
    public void showErrorDialog(String message) {
        AlertBuilder dialog = new AlertBuilder(this);
        dialog.setTitle(getString(R.string.oops));
        dialog.setMessage(message);
        dialog.setPositiveAction(R.string.ok_alert, null);
        dialog.display();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Handles a drawer tap: closes the drawer 50 ms later, then routes by item id; contact and
     * wallet are matched before the switch. Routes that reset the container clear its child views
     * only when isHomeScreen is false. The method returns true on every path, so the tapped item
     * is shown as selected even for items with no screen, such as logout or rate us.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        handler.postDelayed(closeDrawerRunnable, 50L);
        if (itemId == R.id.contact_us) {
            new AnalyticsTracker(this).logContactUsClick(0);
            if (!isHomeScreen) {
                ((ViewGroup) findViewById(R.id.container)).removeAllViews();
            }
            titleText.setText(getResources().getString(R.string.contact_us_string));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, Fragment.instantiate(this, ContactUsFragment.class.getName())).commit();
            isHomeScreen = false;
        } else if (itemId == R.id.nav_wallet) {
            new AnalyticsTracker(this).logAppWalletClick(1);
            titleText.setText(getResources().getString(R.string.nav_wallet));
            if (!isHomeScreen) {
                ((ViewGroup) findViewById(R.id.container)).removeAllViews();
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, Fragment.instantiate(this, WalletFragment.class.getName())).commit();
            isHomeScreen = false;
        } else {
            switch (itemId) {
                case R.id.nav_account: {
                    firebaseAnalytics.logEvent(getString(R.string.analytics_my_profile), null);
                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_my_profile), null);
                    titleText.setText(getResources().getString(R.string.nav_account));
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, Fragment.instantiate(this, ProfileFragment.class.getName())).commit();
                    isHomeScreen = false;
                    break;
                }
                case R.id.nav_book_pass: {
                    firebaseAnalytics.logEvent(getString(R.string.analytics_book_ticket), null);
                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_book_ticket));
                    if (!isHomeScreen) {
                        ((ViewGroup) findViewById(R.id.container)).removeAllViews();
                    }
                    titleText.setText(getResources().getString(R.string.book_pass));
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, Fragment.instantiate(this, BookAPassFragment.class.getName())).commit();
                    isHomeScreen = true;
                    break;
                }
                case R.id.nav_charter: {
                    new AnalyticsTracker(this).logMyPassesOrCoupons(false, true);
                    titleText.setText(getResources().getString(R.string.obretor_charter));
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, Fragment.instantiate(this, RequestCharterFragment.class.getName())).commit();
                    isHomeScreen = false;
                    break;
                }
                case R.id.nav_commuter_select: {
                    firebaseAnalytics.logEvent(getString(R.string.analytics_select_commuter), null);
                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_select_commuter));
                    Bundle bundle = new Bundle();
                    bundle.putString("routeType", "C");
                    Fragment fragment = new VoucherLandingFragment();
                    fragment.setArguments(bundle);
                    titleText.setText(getResources().getString(R.string.obretor_select_commuter));
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                    isHomeScreen = false;
                    break;
                }
                case R.id.nav_intercity_select: {
                    firebaseAnalytics.logEvent(getString(R.string.analytics_select_intercity), null);
                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_select_intercity));
                    Bundle bundle = new Bundle();
                    bundle.putString("routeType", "L");
                    Fragment fragment = new VoucherLandingFragment();
                    fragment.setArguments(bundle);
                    titleText.setText(getResources().getString(R.string.obretor_select_intercity));
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                    isHomeScreen = false;
                    break;
                }
                // Logout starts the request but leaves the fragment and isHomeScreen unchanged.
                case R.id.nav_logout:
                    firebaseAnalytics.logEvent(getString(R.string.analytics_logout), null);
                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_logout));
                    logout();
                    break;
                case R.id.nav_my_coupons: {
                    new AnalyticsTracker(this).logMyPassesOrCoupons(false, true);
                    titleText.setText(getResources().getString(R.string.my_coupons));
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, Fragment.instantiate(this, MyCouponsFragment.class.getName())).commit();
                    isHomeScreen = false;
                    break;
                }
                case R.id.nav_notifications: {
                    firebaseAnalytics.logEvent(getString(R.string.analytics_notifications), null);
                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_notifications));
                    showNotificationInbox();
                    break;
                }
                case R.id.nav_passes: {
                    // Passes are synced only for members; the My Passes screen opens either way.
                    if (!isGuestLogin) {
                        new PassSyncer(this).fetchPasses();
                    }
                    new AnalyticsTracker(this).logMyPassesOrCoupons(true, true);
                    if (!isHomeScreen) {
                        ((ViewGroup) findViewById(R.id.container)).removeAllViews();
                    }
                    titleText.setText(getResources().getString(R.string.my_passes));
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, Fragment.instantiate(this, MyPassesFragment.class.getName())).commit();
                    isHomeScreen = false;
                    break;
                }
                // Tries the store app's market: URI first and falls back to the web store page
                // when no activity can handle it.
                case R.id.nav_rate_us: {
                    String packageName = getPackageName();
                    try {
                        startActivity(new Intent("android.intent.action.VIEW",
                                Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent("android.intent.action.VIEW",
                                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                    break;
                }
                case R.id.nav_refer_friend: {
                    // Referral info is fetched for everyone, but the personal refer code only for
                    // members.
                    new ReferralInfoFetcher(this).fetchReferralInfo();
                    if (!isGuestLogin) {
                        new ReferCodeFetcher(this).fetchReferCode();
                    }
                    firebaseAnalytics.logEvent(getString(R.string.analytics_refer_friend), null);
                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_refer_friend));
                    titleText.setText(getResources().getString(R.string.refer_a_friend));
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, Fragment.instantiate(this, ReferFriendFragment.class.getName())).commit();
                    isHomeScreen = false;
                    break;
                }
                case R.id.nav_settings: {
                    firebaseAnalytics.logEvent(getString(R.string.analytics_settings), null);
                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_settings));
                    if (!isHomeScreen) {
                        ((ViewGroup) findViewById(R.id.container)).removeAllViews();
                    }
                    titleText.setText(getResources().getString(R.string.settings));
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, Fragment.instantiate(this, SettingsFragment.class.getName())).commit();
                    isHomeScreen = false;
                    break;
                }
                case R.id.nav_super_saver: {
                    firebaseAnalytics.logEvent(getString(R.string.analytics_super_saver), null);
                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_super_saver));
                    Bundle bundle = new Bundle();
                    bundle.putString("routeType", "L");
                    Fragment fragment = new SuperSaverFragment();
                    fragment.setArguments(bundle);
                    if (!isHomeScreen) {
                        ((ViewGroup) findViewById(R.id.container)).removeAllViews();
                    }
                    titleText.setText(getResources().getString(R.string.obretor_super_saver));
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                    isHomeScreen = false;
                    break;
                }
                // The same source value goes to Firebase as a Bundle and to CleverTap as a Map,
                // since the two SDKs take different parameter types.
                case R.id.nav_tnc: {
                    Map<String, Object> eventProperties = new HashMap<>();
                    Bundle bundle = new Bundle();
                    eventProperties.put("source", getString(R.string.analytics_tnc_nav_bar));
                    bundle.putString("source", getString(R.string.analytics_tnc_nav_bar));
                    firebaseAnalytics.logEvent(getString(R.string.analytics_terms_conditions), bundle);
                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_terms_conditions), eventProperties);
                    titleText.setText(getResources().getString(R.string.menu_tnc));
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, Fragment.instantiate(this, TermsFragment.class.getName())).commit();
                    isHomeScreen = false;
                    break;
                }
                // Unknown ids do nothing, but the method still returns true.
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public void onInAppButtonClick(HashMap<String, String> map) {
    }

    /**
     * Button clicks in inbox messages are only logged; a null map is skipped.
     */
    @Override
    public void onInboxButtonClick(HashMap<String, String> map) {
        if (map != null) {
            Log.d("hashmap value = ", map.toString());
        }
    }

    /**
     * Back closes an open drawer first, also hiding the wallet showcase if it is up; on the home
     * screen it falls through to the default behaviour, and anywhere else it returns to the
     * booking screen.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (layout.isDrawerOpen(Gravity.START)) {
            if (walletShowcase != null && walletShowcase.isShown()) {
                walletShowcase.hide();
            }
            layout.closeDrawer(Gravity.START);
        } else if (isHomeScreen) {
            super.onBackPressed();
        } else {
            openBookPass(null);
        }
    }

    /**
     * Sets up the screen inside one try block, so a failure in view setup skips the rest of that
     * block; the fraud-data collection, error dialog, launch extras and amount resets after it
     * still run. The drawer must be set up before the later checks, because each of them can queue
     * a fragment that replaces the drawer's choice.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            setContentView(R.layout.activity_main);
            preferences = getSharedPreferences("ObreTorCommuterPreferences", MODE_PRIVATE);
            // Missing preference means member here; settingToggle's logged-in flag is always the
            // inverse of its guest flag.
            isGuestLogin = preferences.getBoolean("isGuestLogin", false);
            settingToggle.setGuestLogin(preferences.getBoolean("isGuestLogin", false));
            if (!settingToggle.isGuestLogin()) {
                settingToggle.setLoggedIn(true);
            } else {
                settingToggle.setLoggedIn(false);
            }
            walletBalance = preferences.getFloat("walletBalance", 0.0F);
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            // The user id is stored as a string; with no stored id this is "0".
            firebaseAnalytics.setUserId("" + AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0L));
            navigationView = (NavigationView) findViewById(R.id.nav_view);
            commuterNameText = (TextView) navigationView.getHeaderView(0).findViewById(R.id.commuter_name);
            LinearLayout drawerHeader = (LinearLayout) navigationView.getHeaderView(0).findViewById(R.id.drawer_header);
            navigationView.setNavigationItemSelectedListener(this);
            drawerLayout.addDrawerListener(this);
            // Marks the booking item until a later route checks another.
            navigationView.getMenu().getItem(3).setChecked(true);
            versionText = (TextView) findViewById(R.id.about);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            titleText = (TextView) findViewById(R.id.title);
            titleText.setText(getResources().getString(R.string.obretor_text));
            // The toolbar becomes the action bar; its default title is hidden below because the
            // custom titleText view is used instead.
            setSupportActionBar(toolbar);
            // Not exported, so broadcasts from other apps are not delivered to finishReceiver.
            AppUtils.registerNotExported(this, finishReceiver, new IntentFilter("com.obretor.commuter.FINISH"));
            // Registers this activity with AppController as the current activity.
            AppController.getInstance().setCurrentActivity(this);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // The inbox and button listeners are set only when the CleverTap instance exists.
            CleverTapAPI cleverTap = cleverTapApi;
            if (cleverTap != null) {
                cleverTap.setCTNotificationInboxListener(this);
                cleverTapApi.setInboxMessageButtonListener(this);
                cleverTapApi.initializeInbox();
                cleverTapApi.setInAppNotificationButtonListener(this);
            }
            // Starts App Center with its Analytics and Crashes modules for the application.
            AppCenter.start(getApplication(), "YOUR_APPCENTER_SECRET", Analytics.class, Crashes.class);
            // The toggle is a second drawer listener next to this activity; syncState aligns its
            // toolbar indicator with the drawer's current state.
            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
            // Tapping the toolbar navigation button logs a drawer-open event to both analytics
            // services.
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    firebaseAnalytics.logEvent(getString(R.string.analytics_navdrawer_open), null);
                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_navdrawer_open));
                }
            });
            // Tapping the drawer header only closes the drawer; for guests the name text has its
            // own sign-in listener set in setupDrawer.
            drawerHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeDrawer();
                }
            });
            Bundle extras = getIntent().getExtras();
            JSONObject versionObject = null;
            String uberDeeplink = null;
            if (extras != null) {
                try {
                    // Guests take the target screen from "guestLoginScreen" and members from
                    // "whichClassToOpen"; both store the guestLoginScreen extra in settingToggle,
                    // which gates openScreen in setupDrawer.
                    if (isGuestLogin) {
                        screenToOpen = extras.getString("guestLoginScreen", "");
                        settingToggle.setGuestLoginScreen(extras.getString("guestLoginScreen", null));
                    } else {
                        screenToOpen = extras.getString("whichClassToOpen", "");
                        settingToggle.setGuestLoginScreen(extras.getString("guestLoginScreen", null));
                    }
                    isFromPassCancellation = extras.getBoolean("isFromPassCancellation", false);
                    isFromSignUp = extras.getBoolean("isFromSignUp", false);
                    uberDeeplink = extras.getString("uberDeeplink", null);
                    try {
                        // Malformed signUpVersionData is ignored, leaving versionObject null so no
                        // update check runs.
                        String versionData = extras.getString("signUpVersionData", "");
                        if (versionData != null && !versionData.equalsIgnoreCase("")) {
                            versionObject = new JSONObject(versionData);
                        }
                    } catch (Exception ignored) {
                    }
                } catch (Exception ignored) {
                }
            }
            // First setup, so the initial screen and any requested screen are queued here before
            // the checks that follow can replace them.
            setupDrawer(false);
            ((FloatingActionButton) findViewById(R.id.freshChat_fab)).setOnClickListener(this::onChatFabClicked);
            // Queued after setupDrawer, so a pass-cancellation launch ends on My Passes unless
            // handleLaunchExtras queues another screen later.
            if (isFromPassCancellation) {
                navigationView.getMenu().getItem(1).setChecked(true);
                titleText.setText(getResources().getString(R.string.my_passes));
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(this, MyPassesFragment.class.getName())).commit();
            }
            // The update check runs only for a sign-up launch whose version data parsed
            // successfully.
            if (isFromSignUp && versionObject != null) {
                new AppUpdateChecker(this).checkForUpdate(versionObject);
            }
            // Opens the deep link from the extras with a VIEW intent after logging the click; a
            // failure to open is printed and setup continues.
            if (uberDeeplink != null) {
                try {
                    trackUberNotificationClick();
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(uberDeeplink)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The credit views live in the wallet menu item's action view and are kept in fields
            // for updateWalletCredit.
            RelativeLayout walletActionView = (RelativeLayout) MenuItemCompat
                    .getActionView(navigationView.getMenu().findItem(R.id.nav_wallet));
            creditTextView = (TextView) walletActionView.findViewById(R.id.credit_textview);
            RelativeLayout layout = (RelativeLayout) walletActionView.findViewById(R.id.credit_layout);
            creditLayout = layout;
            if (walletBalance > 0.0F && !isGuestLogin) {
                layout.setVisibility(View.VISIBLE);
            } else {
                layout.setVisibility(View.GONE);
            }
            // A non-cancelable spinner, so the user cannot dismiss it while RegisterActivity is
            // starting.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Please Wait...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Configured outside the try block, so collection runs even if view setup failed.
        DataCollector collector = DataCollector.getInstance();
        collector.setDebug(Boolean.FALSE);
        collector.setContext(this);
        collector.setEnvironment(2);
        collector.setMerchantID(AppConfig.MERCHANT_ID);
        collector.setLocationCollectorConfig(DataCollector.LocationConfig.COLLECT);
        // A random UUID with its hyphens removed, giving 32 hex characters from the usual
        // 36-character form.
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        // Posted to the main looper, so collector.collectForSession runs only after onCreate has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Failures are ignored; on completion the returned string is stored as
                // KOUNT_SESSION_ID in AppController's preferences.
                collector.collectForSession(sessionId, new DataCollector.CompletionHandler() {
                    @Override
                    public void failed(String s, DataCollector.Error error) {
                    }

                    @Override
                    public void completed(String s) {
                        SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                        editor.putString("KOUNT_SESSION_ID", s);
                        editor.apply();
                        editor.commit();
                    }
                });
            }
        });
        // An error message passed in the launch intent is shown in a dialog over whatever screen
        // opens.
        if (getIntent().hasExtra("showErrorMessage")) {
            showErrorDialog(getIntent().getStringExtra("showErrorMessage"));
        }
        // Runs after the drawer setup, so a matching launch flag decides the final screen.
        handleLaunchExtras();
        // Resets any positive credit or discount amount held by AppController to zero at each
        // launch.
        if (AppController.getInstance().getCreditAmount() > 0.0) {
            AppController.getInstance().setCreditAmount(0.0);
        }
        if (AppController.getInstance().getDiscountAmount() > 0.0) {
            AppController.getInstance().setDiscountAmount(0.0);
        }
    }

    /**
     * The receiver is unregistered after the superclass call; the exception that
     * unregisterReceiver throws for a receiver that was never registered, as when onCreate failed
     * early, is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(finishReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDrawerClosed(View view) {
    }

    /**
     * On each opening, reloads guest status and balance, anchors a showcase to the wallet item's
     * action view, then refreshes the credit badge. singleUse with a fixed key makes the showcase
     * library show this hint only once for that key. Errors such as a missing font asset are
     * printed.
     */
    @Override
    public void onDrawerOpened(View view) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("ObreTorCommuterPreferences", MODE_PRIVATE);
            isGuestLogin = sharedPreferences.getBoolean("isGuestLogin", false);
            walletBalance = sharedPreferences.getFloat("walletBalance", 0.0F);
            MenuItem walletItem = navigationView.getMenu().findItem(R.id.nav_wallet);
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/proxima/proxima-nova-bold.ttf");
            walletShowcase = new MaterialShowcaseView.Builder(this).setTarget(walletItem.getActionView())
                    .setDismissText(getResources().getString(R.string.onboard_wallet_close))
                    .setDismissStyle(typeface).setShape(new Shape() {
                        @Override
                        public void draw(Canvas canvas, Paint paint, int x, int y, int radius) {
                            // Highlight area around the wallet menu item
                            if (walletBalance > 0.0F && !isGuestLogin) {
                                float centerX = x;
                                float left = centerX - AppUtils.dpToPx(500.0F, MainActivity.this);
                                float centerY = y;
                                canvas.drawRect(left, centerY - AppUtils.dpToPx(20.0F, MainActivity.this),
                                        centerX + AppUtils.dpToPx(45.0F, MainActivity.this),
                                        centerY + AppUtils.dpToPx(20.0F, MainActivity.this), paint);
                            } else {
                                float centerX = x;
                                float left = centerX - AppUtils.dpToPx(550.0F, MainActivity.this);
                                float top = y;
                                canvas.drawRect(left, top, centerX,
                                        top + AppUtils.dpToPx(50.0F, MainActivity.this), paint);
                            }
                        }

                        // The shape keeps no per-target state and reports a height of 0; the
                        // radius argument is unused.
                        @Override
                        public void updateTarget(Target target) {
                        }

                        @Override
                        public int getHeight() {
                            return 0;
                        }
                    }).setMaskColour(Color.argb(200, 0, 0, 0)).setContentText(getResources().getString(R.string.onboard_wallet_message)).setDelay(0)
                    .singleUse("#OBWALLET").show();
            // Called after the showcase so the badge reflects the balance just reloaded.
            updateWalletCredit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reacts to a new intent sent to the running activity: the first true flag in the order shown
     * picks the screen, and an intent with none of them opens the booking screen. getIntent() is
     * not replaced here, so later calls such as showInitialScreen in onResume still read the
     * launching intent. After the screen is chosen, a known message code shows a long toast.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("isPassGeneratedCall", false)) {
            try {
                titleText.setText(getResources().getString(R.string.my_passes));
                navigationView.getMenu().getItem(1).setChecked(true);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(this, MyPassesFragment.class.getName())).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.getBooleanExtra("isShowBookPassCall", false)) {
            try {
                titleText.setText(getResources().getString(R.string.book_pass));
                navigationView.getMenu().getItem(3).setChecked(true);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(this, BookAPassFragment.class.getName())).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.getBooleanExtra("isRequestARoute", false)) {
            titleText.setText(getString(R.string.request_route));
            navigationView.getMenu().getItem(4).setChecked(true);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, Fragment.instantiate(this, RequestRouteFragment.class.getName())).commit();
        } else if (intent.getBooleanExtra("isFromPassCancellation", false)) {
            // Unlike the drawer's My Passes entry, this path syncs passes without checking guest
            // status.
            new PassSyncer(this).fetchPasses();
            titleText.setText(getResources().getString(R.string.my_passes));
            navigationView.getMenu().getItem(1).setChecked(true);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, Fragment.instantiate(this, MyPassesFragment.class.getName())).commitAllowingStateLoss();
        } else if (intent.getBooleanExtra("isShowMyCouponsCall", false)) {
            try {
                titleText.setText(getResources().getString(R.string.my_coupons));
                navigationView.getMenu().getItem(2).setChecked(true);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(this, MyCouponsFragment.class.getName())).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.getBooleanExtra("isShowMyProfileCall", false)) {
            try {
                titleText.setText(getResources().getString(R.string.nav_account));
                navigationView.getMenu().getItem(8).setChecked(true);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(this, ProfileFragment.class.getName())).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.getBooleanExtra("isMyRequestCall", false)) {
            try {
                titleText.setText(getResources().getString(R.string.my_requests));
                navigationView.getMenu().getItem(5).setChecked(true);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(this, MyRequestsFragment.class.getName())).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.getBooleanExtra("isReferFriendCall", false)) {
            try {
                titleText.setText(getResources().getString(R.string.refer_a_friend));
                navigationView.getMenu().getItem(6).setChecked(true);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(this, ReferFriendFragment.class.getName())).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.getBooleanExtra("isNotificationCall", false)) {
            try {
                showNotificationInbox();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.getBooleanExtra("isSettingCall", false)) {
            try {
                titleText.setText(getResources().getString(R.string.settings));
                navigationView.getMenu().getItem(11).setChecked(true);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(this, SettingsFragment.class.getName())).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.getBooleanExtra("isUberDeeplinkNotification", false)) {
            Intent viewIntent = intent;
            try {
                // The deep link string comes from this intent; a missing or bad link is printed
                // and no screen change follows.
                trackUberNotificationClick();
                String deeplink = intent.getStringExtra("uberDeeplink");
                viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(deeplink));
                startActivity(viewIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            intent = viewIntent;
        } else if (intent.getBooleanExtra("isShowContactUs", false)) {
            navigationView.getMenu().getItem(13).setChecked(true);
            titleText.setText(getResources().getString(R.string.contact_us_string));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, Fragment.instantiate(this, ContactUsFragment.class.getName())).commit();
            isHomeScreen = false;
        } else if (intent.getBooleanExtra("isShowWallet", false)) {
            navigationView.getMenu().getItem(4).setChecked(true);
            titleText.setText(getResources().getString(R.string.nav_wallet));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, Fragment.instantiate(this, WalletFragment.class.getName())).commit();
            isHomeScreen = false;
        } else if (intent.getBooleanExtra("isSuperSaverCall", false)) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("routeType", "L");
                Fragment fragment = new SuperSaverFragment();
                fragment.setArguments(bundle);
                titleText.setText(getResources().getString(R.string.obretor_super_saver));
                navigationView.getMenu().getItem(12).setChecked(true);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            titleText.setText(getResources().getString(R.string.book_pass));
            navigationView.getMenu().getItem(3).setChecked(true);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, Fragment.instantiate(this, BookAPassFragment.class.getName())).commitAllowingStateLoss();
        }
        // Codes are matched ignoring case, and an unrecognised code shows nothing.
        if (intent.hasExtra("msgCode") && !intent.getStringExtra("msgCode").equalsIgnoreCase("")) {
            String msgCode = intent.getStringExtra("msgCode");
            if (msgCode.equalsIgnoreCase("ORC-001")) {
                Toast.makeText(this, getString(R.string.ORC001), Toast.LENGTH_LONG).show();
            } else if (msgCode.equalsIgnoreCase("ORC-002")) {
                Toast.makeText(this, getString(R.string.ORC002), Toast.LENGTH_LONG).show();
            } else if (msgCode.equalsIgnoreCase("ORC-003")) {
                Toast.makeText(this, getString(R.string.ORC003), Toast.LENGTH_LONG).show();
            } else if (msgCode.equalsIgnoreCase("ORC-004")) {
                Toast.makeText(this, getString(R.string.ORC004), Toast.LENGTH_LONG).show();
            } else if (msgCode.equalsIgnoreCase("ORC-005")) {
                Toast.makeText(this, getString(R.string.ORC005), Toast.LENGTH_LONG).show();
            } else if (msgCode.equalsIgnoreCase("ORC006")) {
                Toast.makeText(this, getString(R.string.ORC006), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Only this request code is handed to PermissionHelper; all results still reach the
        // superclass afterwards.
        if (requestCode == 1234) {
            PermissionHelper.handlePermissionResult(this);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Refreshes the header and re-runs setupDrawer in resume mode, which keeps the current
     * fragment unless the launch "activity" extra or a pending deep link says otherwise. The
     * spinner left up by the guest sign-in tap is dismissed here. super.onResume is called last,
     * after this work.
     */
    @Override
    protected void onResume() {
        updateDrawerHeader();
        setupDrawer(true);
        try {
            Dialog dialog = progressDialog;
            if (dialog != null && dialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CleverTapAPI cleverTap = CleverTapAPI.getDefaultInstance(this);
        if (cleverTap != null) {
            cleverTap.b0(true);
        }
        super.onResume();
    }

    /**
     * Required by DrawerListener; slide progress is not used.
     */
    @Override
    public void onDrawerSlide(View view, float slideOffset) {
    }
}
