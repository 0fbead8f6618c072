/*
 * Runs the app's launch screen. It loads request headers and the amenities table, records launch
 * analytics, turns notification extras and deep links into navigation, and sets guest or signed-in
 * state before sending the user on. Navigation waits on the amenities request: its success, error
 * or failure each posts a delayed runnable that opens MainActivity or GetStartedActivity after
 * splashDelay milliseconds. Deep links from intent extras, AppsFlyer or Firebase Dynamic Links set
 * shared fields (deeplinkUrl, deeplinkUri, deeplinkHandled). The delayed runnable reads these
 * fields and stands aside once a link has taken over. A first-launch flag written early in
 * onCreate steers several later branches.
 */
package com.obretor.commuter.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import app.booking3.GetStartedManager;
import app.booking3.MapResultListener;
import app.booking3.NotificationSync;
import app.booking3.PassSyncer;
import app.booking3.WalletBalanceRequest;
import app.util.AppUtils;
import app.util.CountryCodeLoader;
import app.util.DeepLinkHandler;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.inbox.CTInboxMessage;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.obretor.commuter.R;
import com.obretor.commuter.models.AmenitiesResponse;
import com.obretor.commuter.models.AmenityInfo;
import com.obretor.commuter.webservices.AppController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import services.AmenitiesService;
import app.data.CommuterContract;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {
    /**
     * Duration of wait
     **/
    private static int splashDelay = 2000;

    /**
     * Initialised while the activity is constructed, before onCreate runs. It is only read in the
     * inbox-notification branch, where a null value skips the inbox sync.
     */
    CleverTapAPI cleverTapApi = CleverTapAPI.getDefaultInstance(this);


    static {
        // Lets AppCompat inflate vector drawables from resources on older platform versions. It
        // runs once, when the class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private FirebaseAnalytics analytics;

    /**
     * Boxed Long read from app preferences with default 0, so 0 means no signed-in user. Both
     * onCreate and the delayed runnable branch on it.
     */
    private Long userId;
    private SharedPreferences appPrefs;
    /**
     * Holds the "isNextGetStartedScreen" flag. The flag is true only on the launch that first
     * writes it; every later launch overwrites it with false.
     */
    SharedPreferences getStartedPrefs;
    /**
     * Set once a deep link has already sent the user to GetStartedActivity. It can also be set
     * from outside through markDeepLinkHandled. When set, the guest branch of the delayed
     * navigation returns without starting anything.
     */
    boolean deeplinkHandled;

    /**
     * Link taken from the notification extras or the inbox default. A non-null value makes the
     * delayed navigation return, leaving navigation to the link handling.
     */
    String deeplinkUrl;
    /**
     * Link from Firebase Dynamic Links, filled in asynchronously. Like deeplinkUrl, a non-null
     * value stops the delayed navigation from opening MainActivity.
     */
    Uri deeplinkUri=null;


    /**
     * Starts every launch task. Deep links found in the intent extras are handled inline here. The
     * actual screen change happens later, from the amenities callback through navigateAfterDelay.
     * An exception anywhere is caught by the outer try, so the splash stays shown until some other
     * path moves on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);

        try {
            // The headers arrive asynchronously and are handed to AppController for later network
            // calls. Nothing below waits for them.
            AppUtils.fetchCountryHeaders(SplashActivity.this, new MapResultListener() {
                @Override
                public void onMapResult(HashMap<String, String> headers) {
                    AppController.getInstance().setHeaders(headers);
                }
            });

            // Load amenities from server and launch MainActivity
            fetchAmenities();
            // Logs one launch event to Adjust on every onCreate, including launches opened from
            // notifications.
            AdjustEvent launchEvent=new AdjustEvent("ADJUST_EVENT_TOKEN");
            Adjust.trackEvent(launchEvent);

            // Null when the activity was started without extras, as from the launcher. The log
            // call below then throws, and its own catch swallows the error.
            Bundle bundle = getIntent().getExtras();
            try {
                Log.d("Splash-Robin", "json data = " + bundle.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                SharedPreferences.Editor nextEditor = getSharedPreferences("GetStartedPreference", MODE_PRIVATE).edit();
                boolean nextPrefscontain;
                getStartedPrefs = getSharedPreferences("GetStartedPreference", MODE_PRIVATE);
                // Checks whether the key exists, not its value. This is what tells the very first
                // launch apart from later ones.
                nextPrefscontain = getStartedPrefs.contains("isNextGetStartedScreen");

                // Absent key means first launch, so store true. On any later launch the stored
                // value becomes false, so GetStartedActivity is offered only once.
                if (getStartedPrefs != null && !nextPrefscontain) {
                    nextEditor.putBoolean("isNextGetStartedScreen", true);

                } else {
                    nextEditor.putBoolean("isNextGetStartedScreen", false);

                }
                // The editor writes the value both asynchronously and synchronously. The flag is
                // read again from getStartedPrefs later in this same launch.
                nextEditor.apply();
                nextEditor.commit();
            } catch (Exception e) {
            }

            // Only launches carrying extras, such as notification taps, can supply deeplinkUrl
            // here.
            if (bundle != null) {

                try {
                    // Copies extras of the listed types into JSON so the "wzrk_dl" entry can be
                    // read as a string. Values of other types are dropped silently, and a failed
                    // put skips only that key.
                    JSONObject json = new JSONObject();
                    Set<String> keys = bundle.keySet();
                    for (String key : keys) {
                        try {
                            Object bundleObject = bundle.get(key);
                            if (bundleObject instanceof String) {
                                json.put(key, (String) bundleObject);
                            } else if (bundleObject instanceof Integer) {
                                json.put(key, (Integer) bundleObject);
                            } else if (bundleObject instanceof Boolean) {
                                json.put(key, (Boolean) bundleObject);
                            } else if (bundleObject instanceof Double) {
                                json.put(key, (Double) bundleObject);
                            } else if (bundleObject instanceof Long) {
                                json.put(key, (Long) bundleObject);
                            } else if (bundleObject instanceof JSONObject) {
                                json.put(key, (JSONObject) bundleObject);
                            } else if (bundleObject instanceof JSONArray) {
                                json.put(key, (JSONArray) bundleObject);
                            }
                        } catch (JSONException ex) {
                        }
                    }

                    // The "DeeplinkFlow" extra is the fallback link. A "wzrk_dl" entry below
                    // replaces it, and an inbox notification replaces both.
                    deeplinkUrl = bundle.getString("DeeplinkFlow");


                    if (json.has("wzrk_dl")) {
                        deeplinkUrl = json.getString("wzrk_dl");
                    }

                    // An "nm" extra containing the app_inbox_nm text marks a tap on an inbox
                    // notification. Such a tap syncs the inbox and routes to the fixed inbox deep
                    // link.
                    if (bundle.containsKey("nm") && bundle.getString("nm") != null &&
                            bundle.getString("nm").contains(getString(R.string.app_inbox_nm))) {
                        // Converts every inbox message into one notification record and sends the
                        // whole list to NotificationSync in the background. Any JSON error aborts
                        // the whole list, but the deep link below is still set.
                        if (cleverTapApi != null && cleverTapApi.getAllInboxMessages() != null) {
                            ArrayList<CTInboxMessage> inboxMessages = cleverTapApi.getAllInboxMessages();

                            try {
                                JSONObject jsonObject = new JSONObject();
                                JSONArray inapNotifications = new JSONArray();
                                JSONObject inAppNotify;

                                for (CTInboxMessage message : inboxMessages) {
                                    inAppNotify = new JSONObject();


                                    // Ids containing an underscore keep only the part before the
                                    // first one, so "42_7" gives "42" as a string. Other ids are
                                    // read as a long number.
                                    if (message.getData().get("id").toString().contains("_")) {
                                        String id = message.getData().get("id").toString().split("_")[0];
                                        inAppNotify.put("notify_id", id);
                                    } else
                                        inAppNotify.put("notify_id", message.getData().getLong("id"));


                                    JSONObject msg_object = message.getData().getJSONObject("msg");

                                    inAppNotify.put("notify_type", msg_object.getString("type"));

                                    // Appends three zeros to the message date text, so a date of
                                    // 12 becomes "12000". This scales a seconds value to
                                    // milliseconds.
                                    inAppNotify.put("notify_time", message.getData().get("date") + "000");
                                    JSONArray jsonArray = msg_object.getJSONArray("content");
                                    // Only the first content entry of each message supplies the
                                    // title and body text.
                                    JSONObject msg_content = jsonArray.getJSONObject(0);

                                    inAppNotify.put("notify_title", msg_content.getJSONObject("title").getString("text"));
                                    inAppNotify.put("notify_msg", msg_content.getJSONObject("message").getString("text"));

                                    inapNotifications.put(inAppNotify);
                                }
                                jsonObject.put("notifications", inapNotifications);

                                // Sends the assembled {"notifications": [...]} object for
                                // background processing. Navigation does not wait for it.
                                new NotificationSync(SplashActivity.this).processInBackground(jsonObject);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }


                        // Set after the inbox sync attempt, so it wins over any "DeeplinkFlow" or
                        // "wzrk_dl" value for inbox taps.
                        deeplinkUrl = getString(R.string.app_inbox_deeplink);
                    }

                    // The dialog cannot be cancelled. It is closed here only on the web-link
                    // branch; on the other branches it is left open or handed to DeepLinkHandler.
                    if (deeplinkUrl != null) {
                        final ProgressDialog pd = new ProgressDialog(SplashActivity.this);
                        pd.setMessage("Please Wait...");
                        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pd.setCancelable(false);
                        pd.show();
                        // On first launch the link travels as an extra to GetStartedActivity and
                        // the splash closes, as the delayed guest path would close it; that path
                        // then returns without opening GetStartedActivity again.
                        if (getStartedPrefs.getBoolean("isNextGetStartedScreen", false)) {
                            // Marks the link as consumed so the delayed navigation does not open
                            // GetStartedActivity a second time.
                            deeplinkHandled = true;
                            Intent startIntent = new Intent(SplashActivity.this, GetStartedActivity.class);
                            if (deeplinkUrl != null) {
                                startIntent.putExtra("deeplinkValue", deeplinkUrl);
                                startIntent.putExtra("type", "DeeplinkFlow");
                            }
                            startActivity(startIntent);
                            finish();
                        } else {
                            // Web links open in whatever app handles ACTION_VIEW, such as a
                            // browser, and the splash closes. Any other scheme goes to
                            // DeepLinkHandler together with the open dialog.
                            if (deeplinkUrl.startsWith("http://") || deeplinkUrl.startsWith("https://")) {
                                pd.dismiss();
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkUrl));
                                startActivity(intent);
                                finish();
                            } else {

                                DeepLinkHandler deepLinkHandler = new DeepLinkHandler(SplashActivity.this);
                                deepLinkHandler.handleDeepLink(deeplinkUrl, pd);
                            }
                        }
                    }
                } catch (Exception exception) {
                    // Any error while reading extras or routing the link closes the splash. The
                    // rest of onCreate still runs on the finishing activity.
                    finish();
                    exception.printStackTrace();
                }

            }

            //Initialising our DeepLinkListeners
            registerDeepLinkListeners();

            try {
                // clear Search result data if its is not from route selection
                // otherwise proceed

                String searchQueryHistory = AppController.getInstance().prefs.getString("last_search", null);
                // Keeps the last search only when it came from route selection, which is detected
                // by the "commuterRouteName" text. A missing or unrelated search is replaced with
                // null.
                if (searchQueryHistory == null || !searchQueryHistory.contains("commuterRouteName")) {
                    SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                    editor.putString("last_search", null);
                    editor.apply();
                    editor.commit();
                }
            } catch (Exception jsonError) {
                jsonError.printStackTrace();
            }


            // Reports the start screen name to Firebase Analytics.
            analytics = FirebaseAnalytics.getInstance(this);
            analytics.setCurrentScreen(this, getResources().getString(R.string.application_start_screen), null/* class override */);


            appPrefs = AppController.getInstance().prefs;

            String sessionVersion;
            try {
                // The app's versionName is stored in AppController as the session token.
                sessionVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failed lookup leaves onCreate early. Guest state, pass and notification sync,
                // and restoreGuestLogin are then skipped for this launch.
                return;
            }
            AppController.getInstance().setSessionToken(sessionVersion);


            // When appPrefs is null, userId stays null here.
            if (appPrefs != null)
                userId = appPrefs.getLong(AppController.USER_ID_KEY, 0);

            SharedPreferences sufgest_prefs = getSharedPreferences("ObreTorCommuterPreferences", MODE_PRIVATE);


            // Signed-in users get their passes and notifications synced. Guests get the country
            // code list imported instead. Both work in the background, without blocking
            // navigation.
            if (userId != 0) {
                // The guest flag is only set when missing, so an existing value is kept.
                // saveGuestLoginState also clears guestEmail.
                if (!sufgest_prefs.contains("isGuestLogin")) {
                    saveGuestLoginState(false);
                }
                // sync passes
                new PassSyncer(SplashActivity.this).fetchPasses();
                new NotificationSync(SplashActivity.this).fetchNotifications();
            } else {
                if (!sufgest_prefs.contains("isGuestLogin")) {
                    saveGuestLoginState(true);
                }

                // import the country codes
                new CountryCodeLoader(SplashActivity.this).importCountryCodes();
            }


            // Runs on every launch that reaches this point, before the delayed navigation fires.
            restoreGuestLogin();

        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * The argument is true on the signed-in path and false on the guest path. MainActivity
     * receives the opposite value as "guestLoginFlow".
     */
    private void launchMainActivity(boolean guestLogin) {
        try {

            // When the launcher relaunches the app into a task that already has activities above
            // this one, the splash just closes. The existing screens are then shown instead of a
            // second MainActivity.
            if (!isTaskRoot()
                    && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                    && getIntent().getAction() != null
                    && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

                finish();
                return;
            }

            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Inverts the argument: true (signed in) sends guestLoginFlow=false, and false (guest)
            // sends guestLoginFlow=true.
            if (guestLogin)
                intent.putExtra("guestLoginFlow", false);
            else
                intent.putExtra("guestLoginFlow", true);


            startActivity(intent);
            finish();

            // The wallet balance is fetched only for signed-in users. The request is made after
            // startActivity and finish, so it runs while the splash is closing.
            if (guestLogin) {
                WalletBalanceRequest request = new WalletBalanceRequest(SplashActivity.this, "Splash", null, false);
                request.fetchBalance();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the current userId, which is 0 on the guest path, and marks the session as guest.
     */
    private void saveGuestLogin() {
        SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();


        // putLong unboxes userId.
        editor.putLong(AppController.USER_ID_KEY, userId);
        editor.putBoolean("isGuestLogin", true);

        editor.apply();
    }

    /**
     * Called once per amenities outcome, so navigation happens about splashDelay milliseconds
     * after that response. Every exit of the runnable either starts a screen or returns because a
     * deep link owns navigation.
     */
    private void navigateAfterDelay() {
        // The Handler is bound to the looper of the thread that calls this method, and the
        // runnable runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Signed-in path. Any pending link from extras or Firebase makes the runnable
                // return, so the link handling decides the screen.
                if (userId != 0){
                    if (deeplinkUri != null || deeplinkUrl != null) {
                        return;
                    }
                    AppController.getInstance().setProfile(null);
                    launchMainActivity(true); //login flow
                }
                else {
                    // Guest path. Guest state is saved unless a profile with an email is already
                    // loaded.
                    if (AppController.getInstance().getProfile() != null) {
                        if (AppController.getInstance().getProfile().getEmail() == null)
                            saveGuestLogin();
                        else
                            Log.d("#RobinADM", "email deeplink data present");
                    } else
                        saveGuestLogin();

                    // A link already sent the guest to GetStartedActivity, so nothing more is
                    // started.
                    if (deeplinkHandled) {
                       return;
                    }


                    // On the first launch a guest is always sent to GetStartedActivity, even when
                    // a deep link field is set. Later launches check for a pending link first.
                    if (getStartedPrefs.getBoolean("isNextGetStartedScreen", false)) {
                        Intent intent = new Intent(SplashActivity.this, GetStartedActivity.class);
                        startActivity(intent);
                        finish();
                    } else {

                        // Pending links take over navigation, so MainActivity is not opened here.
                        if (deeplinkUri != null || deeplinkUrl != null) {
                            return;
                        }

                        launchMainActivity(false); //guest flow
                    }
                }
            }
        }, splashDelay);
    }

    /**
     * Replaces the local amenities table with the server list. Whatever the outcome, this drives
     * the move off the splash screen.
     */
    private void fetchAmenities() {
        AmenitiesService.fetchAmenities(new Callback<AmenitiesResponse>() {
            @Override
            public void onResponse(Call<AmenitiesResponse> call, Response<AmenitiesResponse> response) {

                // Only HTTP 200 refreshes the table. Other codes still navigate, and the cached
                // rows stay as they were.
                if (response.code() == 200) {
                    ArrayList<AmenityInfo> amenityList = response.body().getAmenities();

                    // Builds one ContentValues row per amenity, in the order the server returns
                    // them.
                    ContentValues[] contentValues = new ContentValues[amenityList.size()];

                    for (int i = 0; i < amenityList.size(); i++) {
                        AmenityInfo amenity = amenityList.get(i);

                        ContentValues values = new ContentValues();
                        values.put("amenity_id", amenity.getIndex());
                        values.put("amenity", amenity.getAmenity());
                        values.put("icon_url", amenity.getIconUrl());
                        values.put("route_type", amenity.getRouteType());

                        contentValues[i] = values;
                    }

                    // Deletes every existing row before the bulk insert, so the table ends up
                    // holding exactly the new list. An empty list leaves the table empty.
                    AppController.getInstance().getContentResolver().delete(CommuterContract.AMENITIES_URI, null, null);
                    AppController.getInstance().getContentResolver().bulkInsert(CommuterContract.AMENITIES_URI, contentValues);
                    navigateAfterDelay();
                } else
                    navigateAfterDelay();

            }

            @Override
            public void onFailure(Call<AmenitiesResponse> call, Throwable t) {
                // A network failure only logs and navigates. Stored amenities are kept.
                Log.e("SPLASH", "AmenitiesResponse messages call failure");
                navigateAfterDelay();
            }
        });
    }

    /**
     * Resumes a guest session whose email was stored. Both the guest flag and a non-null
     * guestEmail are required.
     */
    void restoreGuestLogin() {

        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("ObreTorCommuterPreferences", MODE_PRIVATE);
            boolean guestLogin = prefs.getBoolean("isGuestLogin", false);
            String guestEmail = prefs.getString("guestEmail", null);

            // saveGuestLoginState clears guestEmail, so this branch needs an email stored by other
            // code after that call.
            if (guestLogin && guestEmail != null) {
                GetStartedManager getStartedManager = new GetStartedManager(SplashActivity.this);
                getStartedManager.requestMediumByEmail(guestEmail);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Despite its name, the argument is stored directly as the guest flag: onCreate passes true
     * for users with no id and false for signed-in users.
     */
    void saveGuestLoginState(boolean clear) {
        try {
            SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
            editor.putBoolean("isGuestLogin", clear);

            // Every call erases the stored guest email, whichever flag value is written.
            editor.putString("guestEmail", null);
            editor.apply();

        } catch (Exception ex) {

        }
    }



    /**
     * Registers two asynchronous link sources. Their callbacks can arrive at any time after
     * onCreate, including after the delayed navigation has already run.
     */
    public void registerDeepLinkListeners() {

        // AppsFlyer results are handed straight to DeepLinkHandler without a progress dialog. They
        // do not touch deeplinkUrl or deeplinkUri, so the delayed navigation does not wait for
        // them.
        AppsFlyerLib.getInstance().subscribeForDeepLink(new DeepLinkListener() {
            @Override
            public void onDeepLinking(@NonNull DeepLinkResult deepLinkResult) {

                DeepLinkResult.Status dlStatus = deepLinkResult.getStatus();
                String deepLinkValue;

                JSONObject payload = new JSONObject();

                // On FOUND, the link value and its source, destination, campaign and media source
                // fields go into one JSON payload. Fields that are missing are passed on as
                // returned by the library.
                if (dlStatus == DeepLinkResult.Status.FOUND) {
                    Log.d("AppControllerTag", "Deep link found");
                    DeepLink result = deepLinkResult.getDeepLink();

                    deepLinkValue = result.getDeepLinkValue();

                    String source = result.getStringValue("source");
                    String destination = result.getStringValue("destination");
                    String campaign = result.getStringValue("campaign");
                    String mediaSource = result.getStringValue("media_source");


                    try {
                        payload.put("deepLinkValue", deepLinkValue);
                        payload.put("source", source);
                        payload.put("destination", destination);
                        payload.put("campaign", campaign);
                        payload.put("mediaSource", mediaSource);

                        new DeepLinkHandler(SplashActivity.this).handleJsonLink(payload, null);
                    } catch (JSONException jsonError) {
                        jsonError.printStackTrace();
                    }


                } else if (dlStatus == DeepLinkResult.Status.NOT_FOUND) {
                    Log.d("AppControllerTag", "Deep link not found");
                } else {
                    // dlStatus == DeepLinkResult.Status.ERROR
                    DeepLinkResult.Error deepLinkError = deepLinkResult.getError();
                    Log.d("AppControllerTag", "There was an error getting Deep Link data: " + deepLinkError.toString());
                }
            }
        });

        // Resolves a Firebase Dynamic Link carried by this launch intent. The listeners are tied
        // to this activity, so they are dropped once it is destroyed.
        final FirebaseDynamicLinks firebaseDynamicLinks = FirebaseDynamicLinks.getInstance();
        firebaseDynamicLinks.getDynamicLink(getIntent()).addOnSuccessListener(SplashActivity.this, new OnSuccessListener<PendingDynamicLinkData>() {

            @Override
            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {

                // Storing the link here makes the delayed navigation return on both the signed-in
                // and the later-launch guest paths.
                if (pendingDynamicLinkData!=null) {
                    deeplinkUri = pendingDynamicLinkData.getLink();
                }

                if (deeplinkUri != null) {

                    try {
                        // Only the "deeplink" query parameter is forwarded, and it may be null.
                        String deeplinkValue = deeplinkUri.getQueryParameter("deeplink");

                        final ProgressDialog pd = new ProgressDialog(SplashActivity.this);
                        pd.setMessage("Please Wait...");
                        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pd.setCancelable(false);
                        pd.show();

                        // On the first launch GetStartedActivity opens even without a deeplink
                        // value. The extras and the deeplinkHandled flag are added only when a
                        // value exists. This branch does not finish the splash.
                        if (getStartedPrefs.getBoolean("isNextGetStartedScreen", false)) {
                            Intent startIntent = new Intent(SplashActivity.this, GetStartedActivity.class);
                            if (deeplinkValue != null) {
                                saveGuestLogin();
                                deeplinkHandled = true;
                                startIntent.putExtra("deeplinkValue", deeplinkValue);
                                startIntent.putExtra("type", "DeeplinkFlow");
                            }
                            startActivity(startIntent);
                        } else {
                            // On later launches the value goes to DeepLinkHandler together with
                            // the open dialog.
                            DeepLinkHandler deepLinkHandler = new DeepLinkHandler(SplashActivity.this);
                            deepLinkHandler.handleDeepLink(deeplinkValue, pd);
                        }
                    } catch (Exception ex) {
                        // An error while routing the link closes the splash.
                        finish();
                        ex.printStackTrace();
                    }
                }
            }
        }).addOnFailureListener(SplashActivity.this, new OnFailureListener() {

            @Override
            public void onFailure(@NonNull Exception exception) {
            }
        });
    }

   /**
    * Lets other code mark a link as consumed, which makes the guest branch of the delayed
    * navigation return.
    */
   public void markDeepLinkHandled(){
        deeplinkHandled=true;
   }

}
