/*
 * Sets up third-party SDKs when the process starts, then serves as a process-wide store of
 * session, booking, route and checkout state that screens share. onCreate saves the object in the
 * static instance and sets up chat, payments, analytics, attribution and push in a fixed order. It
 * then opens the preferences file and, when a user id is stored, loads the auth token and name
 * from the commuters content provider. Other code reaches the object through getInstance and its
 * accessors, several of which are alternate names for one field, so a write through one name is
 * read back through another. Network requests go through a lazily built Volley queue that passes
 * each request URL through BackendRedirect.rewrite.
 */
package com.obretor.commuter.webservices;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import app.net.BackendRedirect;
import com.android.volley.toolbox.Volley;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.clevertap.android.pushtemplates.PushTemplateNotificationHandler;
import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.android.sdk.CleverTapAPI;
import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatCallbackStatus;
import com.freshchat.consumer.sdk.FreshchatConfig;
import com.freshchat.consumer.sdk.FreshchatNotificationConfig;
import com.freshchat.consumer.sdk.UnreadCountCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;
import com.obretor.commuter.R;
import com.obretor.commuter.fcm.RegistrationIntentService;
import com.obretor.commuter.models.LuggageAddOnModel;
import com.obretor.commuter.models.MediaAttachment;
import com.obretor.commuter.models.RouteMapInfo;
import com.obretor.commuter.models.RouteSelectionData;
import com.obretor.commuter.models.ServerResponse;
import com.obretor.commuter.utils.OrderInfo;
import com.stripe.android.PaymentConfiguration;

import app.core.AppContextHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.places.PlacesHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.base.BaseApplication;
import app.data.CommuterContract;
import app.tracking.AppTracker;
import app.util.AppUtils;

import org.json.JSONObject;

/**
 * Android creates one instance per process before any activity. Most fields are package-private or
 * public, so code in this package can also read and write them directly without the accessors.
 */
public class AppController extends BaseApplication {

    public static final String TAG = "AppController";

    /**
     * Null until the first getRequestQueue call builds it.
     */
    private RequestQueue requestQueue;
    /**
     * Assigned in onCreate; getInstance returns null before that point.
     */
    private static AppController instance;

    /**
     * Starts at zero; in this class only getRetryDelay reads it.
     */
    long retryDelay = 0;
    /**
     * startTime is also returned by getEditedStatus.
     */
    long loyaltyPoints = 0, cacheTimestamp = 0, startTime;
    public boolean analyticsEnabled = false;
    /**
     * Passed to the Play services error dialog so the calling activity can recognise the
     * resolution result in onActivityResult.
     */
    int playServicesRequestCode = 9000;
    public String authToken, userName;
    /**
     * Several of these fields are shared by alias accessors. departureTime is read by
     * getPickupTime, promoCode by getDropTime and pickupAddress by getRescheduleOrderId.
     * setCurrency writes bookingId and getAppVersion returns sessionToken. email is read by
     * getMediaSource, phone by both getCampaignId and getCampaignName, and referralCode by
     * getDeeplinkValue. deviceName is sent as the EXTRA_IN extra by startRegistrationService.
     */
    String promoCode, couponCode,paymentId, sessionId, bookingId, dropoffAddress, pickupAddress, routeName, fcmToken, departureTime, email, phone,
            deviceName = "Android-er", sessionToken, referralCode;
    /**
     * account, settings and profile start as empty objects rather than null. They are also reached
     * as the Google user, the Facebook user, and the deep link or landing search.
     */
    MediaAttachment account = new MediaAttachment();
    ServerResponse settings = new ServerResponse();
    RouteMapInfo profile = new RouteMapInfo();

    /**
     * Stays null until onCreate assigns it, so getUserName cannot find the stored id before then.
     */
    public SharedPreferences prefs;
    /**
     * outboundRoute is also written by setDepartureSelection and returnRoute by
     * setReturnSelection. selectedRoute is written by setRouteSelection and setRouteSelectionData,
     * and read by getSearchSession and getRouteSelectionData.
     */
    RouteSelectionData outboundRoute, selectedRoute, returnRoute;
    /**
     * setHeaders and setCountryHeaders both replace this map outright. getHeaders and
     * getRequestHeaders return the same map object, so a caller that mutates it changes what every
     * other caller sees.
     */
    private HashMap<String, String> headers = new HashMap<>();
    /**
     * Public and not final. getAuthToken reads the literal "user_id" for its first lookup and this
     * field for the provider query, so both agree only while the field keeps its initial value.
     */
    public static String USER_ID_KEY = "user_id";
    /**
     * Starts true; only setLoaded changes it in this class.
     */
    boolean isLoaded = true;

    /**
     * Each getSharedHelper call replaces this with a new PlacesHelper.
     */
    public static PlacesHelper sharedHelper;

    /**
     * The four lists are also exposed under checkout names. luggageAddOns is the checkout list,
     * selectedLuggageAddOns the return checkout list, luggageHistory the selection list and
     * luggageDraft the other selection list. The setters swap the list reference and do not copy
     * elements.
     */
    public List<LuggageAddOnModel> luggageAddOns = new ArrayList<>(), selectedLuggageAddOns = new ArrayList<>(),
            luggageHistory = new ArrayList<>(), luggageDraft = new ArrayList<>();
    /**
     * Stays null if the CleverTap block in onCreate throws before getDefaultInstance returns.
     */
    public CleverTapAPI cleverTap;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Each getOrderInfo call replaces this with a new OrderInfo.
     */
    public static OrderInfo orderInfo;
    Map<String, Object> attributionData = null;
    AppsFlyerConversionListener conversionListener;
    /**
     * Boxed Doubles starting at 0.0. setConversionRate also writes fare, and a setter given null
     * makes the getter return null.
     */
    Double fare = 0.0, totalAmount = 0.0;
    boolean notificationsEnabled = false;
    /**
     * Also read and written as the pending payment.
     */
    JSONObject jsonData;
    /**
     * Cached by getFreshchat so both Freshchat setup calls act on one instance.
     */
    private Freshchat freshchat;

    /**
     * Builds a production-environment Adjust config with the token from a string resource. The two
     * event-tracking listeners log their result object; the session and attribution listeners do
     * nothing.
     */
    private void initAdjust() {
        String appToken = getApplicationContext().getString(R.string.adjust_token_production);
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(this, appToken, environment);
        config.setLogLevel(LogLevel.DEBUG);
        config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onFinishedEventTrackingSucceeded(AdjustEventSuccess adjustEventSuccess) {
                Log.d("Adjust = ", "data is = " + adjustEventSuccess);
            }
        });
        config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onFinishedEventTrackingFailed(AdjustEventFailure adjustEventFailure) {
                Log.d("Adjust = ", "data is = " + adjustEventFailure);
            }
        });
        config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess adjustSessionSuccess) {
            }
        });
        config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onFinishedSessionTrackingFailed(AdjustSessionFailure adjustSessionFailure) {
            }
        });
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution adjustAttribution) {
            }
        });
        // The SDK is created from the config first, and only then are the lifecycle callbacks that
        // forward resume and pause registered.
        Adjust.onCreate(config);
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    /**
     * Registers AppsFlyer with the dev key and whatever conversionListener holds at call time;
     * start is called at the end of onCreate.
     */
    private void initAppsFlyer() {
        /* API Dev key */
        String devKey = "APPSFLYER_DEV_KEY_PLACEHOLDER";
        AppsFlyerLib.getInstance().init(devKey, conversionListener, this);
    }

    /**
     * Sets up Freshchat with the app id, key and domain first, then applies the notification
     * settings to the same cached instance.
     */
    private void initFreshchat() {
        FreshchatConfig freshconfig = new FreshchatConfig("FRESHCHAT_APP_ID_PLACEHOLDER", "FRESHCHAT_APP_KEY_PLACEHOLDER");
        freshconfig.setDomain("msdk.freshchat.com");
        getFreshchat(getApplicationContext()).init(freshconfig);

        Uri path = Uri.parse(
                "android.resource://" +
                        getApplicationContext().getPackageName() +
                        "/" +
                        R.raw.notification
        );

        // Sound on, using the bundled file, at maximum importance so chat notifications can appear
        // as heads-up alerts.
        FreshchatNotificationConfig notificationConfig = new FreshchatNotificationConfig()
                .setNotificationSoundEnabled(true)
                .setNotificationSound(path)
                .setImportance(NotificationManager.IMPORTANCE_MAX);

        getFreshchat(getApplicationContext()).setNotificationConfig(notificationConfig);
    }

    /**
     * Sets the Stripe publishable key once for the process; payment screens read it through
     * PaymentConfiguration.
     */
    private void initStripe() {
         PaymentConfiguration.init(
                getApplicationContext(),
                "STRIPE_PUBLISHABLE_KEY_PLACEHOLDER"
        );
    }

    /**
     * Does more than read: each call creates a new OrderInfo, stores it in the static field and
     * returns it. A reference a caller kept from an earlier call no longer matches orderInfo.
     */
    public static OrderInfo getOrderInfo() {
        return orderInfo = new OrderInfo();
    }

    /**
     * Like getOrderInfo, each call replaces the static helper with a new one and returns it.
     */
    public static PlacesHelper getSharedHelper() {
        return sharedHelper = new PlacesHelper();
    }

    /**
     * Listens for Freshchat's restore-id and unread-count broadcasts through
     * AppUtils.registerNotExported; onTerminate unregisters both receivers.
     */
    private void registerChatReceivers() {
        // To get notified when the restore id is generated
        AppUtils.registerNotExported(this, chatRestoreReceiver, new IntentFilter("com.freshchat.consumer.sdk.UserRestoreIdGenerated"));
        // To get notified if the unread message count changes
        AppUtils.registerNotExported(this, chatUnreadReceiver, new IntentFilter("com.freshchat.consumer.sdk.MessageCountChanged"));
    }

    /**
     * For each count-change broadcast, it asks Freshchat for the unread count asynchronously and
     * shows it in a long toast from the callback.
     */
    BroadcastReceiver chatUnreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Freshchat.getInstance(getApplicationContext()).getUnreadCountAsync(new UnreadCountCallback() {
                @Override
                public void onResult(FreshchatCallbackStatus status, int msgCount) {
                    // Show the unread message count
                    Toast.makeText(getApplicationContext(), "Unread message Count - " + msgCount, Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    /**
     * Reads the restore id from Freshchat's current user when the SDK announces that one was
     * generated, and shows it in a short toast.
     */
    BroadcastReceiver chatRestoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String freshchatRestoreId =
                    Freshchat.getInstance(getApplicationContext()).getUser().getRestoreId();
            Toast.makeText(context, "Restore id: " + freshchatRestoreId, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Availability is checked against the application context, while the activity is used only for
     * the dialog or for finishing. A user-resolvable code, such as an outdated Play services
     * install, shows the system dialog tagged with playServicesRequestCode. Any other failure
     * finishes the activity. Both failure paths return false.
     */
    private boolean checkPlayServices(Activity context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(context, result, playServicesRequestCode).show();
            }
            else {
                context.finish();
            }
            return false;
        }
        return true;
    }

    /**
     * The context is used only on the first call; later calls return the cached instance.
     */
    private Freshchat getFreshchat(final Context context) {
        if (freshchat == null) {
            freshchat = Freshchat.getInstance(context);
        }
        return freshchat;
    }

    /**
     * The synchronized keyword guards only this read. The value is set once in onCreate and is
     * null before then.
     */
    public static synchronized AppController getInstance() {
        return instance;
    }

    /**
     * Built with the application context, so the queue does not hold on to an activity. The
     * HurlStack gets BackendRedirect.rewrite as its URL rewriter, which is applied to each request
     * URL before the connection opens.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(BackendRedirect::rewrite));
        }

        return requestQueue;
    }

    public Double getTotalAmount() {
        return totalAmount;
    }

    public String getRouteName() {
        return routeName;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public List<LuggageAddOnModel> getSelectedLuggageAddOns() {
        return selectedLuggageAddOns;
    }

    public RouteSelectionData getOutboundRoute() {
        return outboundRoute;
    }

    public RouteSelectionData getSelectedRoute() {
        return selectedRoute;
    }

    public long getLoyaltyPoints() {
        return loyaltyPoints;
    }

    /**
     * Queries the provider for the name column of the row whose _id equals the stored user id; for
     * example, id 42 gives the selection "_id=42". No matching row sets the name to an empty
     * string. Any exception, including prefs still being null, is printed and leaves the previous
     * userName to be returned.
     */
    public String getUserName() {

        try {
            Cursor cursor = getContentResolver().query(
                    CommuterContract.COMMUTERS_URI,
                    new String[]{"name"}, "_id=" + prefs.getLong(USER_ID_KEY, 0), null, null);
            if (null != cursor && cursor.moveToFirst()) {
                userName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            } else {
                userName = "";
            }
            if (null != cursor)
                cursor.close();


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return userName;
    }

    public JSONObject getJsonData() {
        return jsonData;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * Does nothing when Play services is unavailable. Any exception from startService is
     * swallowed, so the registration service then silently does not run.
     */
    public void startRegistrationService(Activity context) {
        if (checkPlayServices(context)) {
            try {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                intent.putExtra("EXTRA_IN", deviceName);
                startService(intent);
            } catch (Exception ignored) {

            }
        }
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    /**
     * Every request gets the shared TAG, so a single RequestQueue.cancelAll(TAG) cancels all
     * requests queued this way.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void setFare(Double fare) {
        this.fare = fare;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either falls back to TAG.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setReturnRoute(RouteSelectionData returnRoute) {
        this.returnRoute = returnRoute;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setCacheTimestamp(long cacheTimestamp) {
        this.cacheTimestamp = cacheTimestamp;
    }

    /**
     * Reads the same "ObreTorCommuterPreferences" file that onCreate assigns to prefs. It opens the
     * file itself, so it also works before that field is set.
     */
    public String getAuthToken() {

        // The AppsFlyer customer id is set from the stored id even when none is stored, in which
        // case it becomes "0".
        try {
            SharedPreferences prefs = getSharedPreferences("ObreTorCommuterPreferences", MODE_PRIVATE);
            long customerId = prefs.getLong("user_id", 0);

            AppsFlyerLib.getInstance().setCustomerUserId(String.valueOf(customerId));
            // A missing isGuestLogin flag counts as a registered user, so the token comes from the
            // provider row. With no matching row the token becomes null.
            if (!prefs.getBoolean("isGuestLogin", false)) {
                Cursor cursor = getContentResolver().query(
                        CommuterContract.COMMUTERS_URI,
                        new String[]{"auth_token"}, "_id=" + prefs.getLong(USER_ID_KEY, 0), null, null);
                if (null != cursor && cursor.moveToFirst()) {
                    authToken = cursor.getString(cursor.getColumnIndexOrThrow("auth_token"));
                } else {
                    authToken = null;
                }
                if (null != cursor)
                    cursor.close();
            } else {
              // A guest with no stored id leaves authToken unchanged. An exception likewise keeps
              // the previous value.
              if (customerId > 0) {
                  authToken = prefs.getString("token", "");
              }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return authToken;
    }

    public void setProfile(RouteMapInfo profile) {
        this.profile = profile;
    }

    public long getRetryDelay() {
        return retryDelay;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public void setSettings(ServerResponse settings) {
        this.settings = settings;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setAccount(MediaAttachment account) {
        this.account = account;
    }

    public Double getFare() {
        return fare;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getBookingId() {
        return bookingId;
    }

    public void setLuggageAddOns(List<LuggageAddOnModel> luggageAddOns) {
        this.luggageAddOns = luggageAddOns;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public RouteSelectionData getReturnRoute() {
        return returnRoute;
    }

    public void setTotalAmount(Double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public long getCacheTimestamp() {
        return cacheTimestamp;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public ServerResponse getSettings() {
        return settings;
    }

    public void setDepartureTime(String departureTime) {
        this.departureTime = departureTime;
    }

    public RouteMapInfo getProfile() {
        return profile;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPickupAddress(String pickupAddress) {
        this.pickupAddress = pickupAddress;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setSelectedLuggageAddOns(List<LuggageAddOnModel> selectedLuggageAddOns) {
        this.selectedLuggageAddOns = selectedLuggageAddOns;
    }

    public void setOutboundRoute(RouteSelectionData outboundRoute) {
        this.outboundRoute = outboundRoute;
    }

    public MediaAttachment getAccount() {
        return account;
    }

    public void setSelectedRoute(RouteSelectionData selectedRoute) {
        this.selectedRoute = selectedRoute;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setLoyaltyPoints(long loyaltyPoints) {
        this.loyaltyPoints = loyaltyPoints;
    }

    public void setDropoffAddress(String dropoffAddress) {
        this.dropoffAddress = dropoffAddress;
    }

    /**
     * Returns the process-wide LocalBroadcastManager for the application context; broadcasts sent
     * through it stay inside the app.
     */
    public LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(getApplicationContext());
    }

    public void setJsonData(JSONObject jsonData) {
        this.jsonData = jsonData;
    }

    public List<LuggageAddOnModel> getLuggageAddOns() {
        return luggageAddOns;
    }

    public void setLoaded(boolean loaded) {
        isLoaded = loaded;
    }

    public String getCouponCode() {
        return couponCode;
    }

    // The names below are the ones callers use for the values held above.
    double creditAmount, discountAmount;
    /**
     * Only setSelectedTripId writes it in this class.
     */
    long selectedTripId;
    /**
     * Holds the activity most recently passed to setCurrentActivity; nothing in this class clears
     * it.
     */
    Activity currentActivity;

    /** A new search starts a new order with no fare carried over from a rescheduled booking. */
    public static void createSearchData() {
        // Both calls discard the current static OrderInfo and PlacesHelper and store fresh ones.
        getOrderInfo();
        getSharedHelper();
    }

    /** The return leg is kept in the same order as the departure, so there is nothing to create. */
    public static void createReturnData() {
    }

    /**
     * Replaces only the PlacesHelper; the current OrderInfo is kept.
     */
    public static void resetFareInfo() {
        getSharedHelper();
    }

    /**
     * Returns the sessionToken field, the same value that getSessionToken gives.
     */
    public String getAppVersion() {
        return sessionToken;
    }

    /** The deep link and landing search are both kept as the profile. */
    public RouteMapInfo getDeepLinkData() {
        return profile;
    }

    /**
     * Same object as getProfile and getDeepLinkData, so setProfile changes all three.
     */
    public RouteMapInfo getLandingSearch() {
        return profile;
    }

    /**
     * Shares the settings field, so setFacebookUser and setSettings overwrite each other.
     */
    public ServerResponse getFacebookUser() {
        return settings;
    }

    public void setFacebookUser(ServerResponse facebookUser) {
        this.settings = facebookUser;
    }

    /**
     * Shares the account field with getAccount and setAccount.
     */
    public MediaAttachment getGoogleUser() {
        return account;
    }

    public void setGoogleUser(MediaAttachment googleUser) {
        this.account = googleUser;
    }

    public void setDepartureSelection(RouteSelectionData selection) {
        this.outboundRoute = selection;
    }

    public void setReturnSelection(RouteSelectionData selection) {
        this.returnRoute = selection;
    }

    public void setRouteSelection(RouteSelectionData selection) {
        this.selectedRoute = selection;
    }

    /**
     * setRouteSelectionData and setRouteSelection write the same field.
     */
    public void setRouteSelectionData(RouteSelectionData selection) {
        this.selectedRoute = selection;
    }

    public RouteSelectionData getRouteSelectionData() {
        return selectedRoute;
    }

    public RouteSelectionData getSearchSession() {
        return selectedRoute;
    }

    public void setCountryHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public HashMap<String, String> getRequestHeaders() {
        return headers;
    }

    /**
     * Autoboxed into fare; after setConversionRate(1.5), getFare() returns 1.5.
     */
    public void setConversionRate(double conversionRate) {
        this.fare = conversionRate;
    }

    /**
     * Writes bookingId, so getBookingId returns the currency string until setBookingId runs again.
     */
    public void setCurrency(String currency) {
        this.bookingId = currency;
    }

    public String getPickupTime() {
        return departureTime;
    }

    public String getDropTime() {
        return promoCode;
    }

    public long getEditedStatus() {
        return startTime;
    }

    public String getRescheduleOrderId() {
        return pickupAddress;
    }

    /** A JSON deep link keeps its media source as the email and its campaign as the phone. */
    public String getMediaSource() {
        return email;
    }

    public String getCampaignId() {
        return phone;
    }

    /**
     * Returns the same phone field as getCampaignId.
     */
    public String getCampaignName() {
        return phone;
    }

    public String getDeeplinkValue() {
        return referralCode;
    }

    public List<LuggageAddOnModel> getCheckoutList() {
        return luggageAddOns;
    }

    public void setCheckoutList(List<LuggageAddOnModel> list) {
        this.luggageAddOns = list;
    }

    public List<LuggageAddOnModel> getReturnCheckoutList() {
        return selectedLuggageAddOns;
    }

    public void setReturnCheckoutList(List<LuggageAddOnModel> list) {
        this.selectedLuggageAddOns = list;
    }

    public List<LuggageAddOnModel> getSelectionList() {
        return luggageHistory;
    }

    public void setSelectionList(List<LuggageAddOnModel> list) {
        this.luggageHistory = list;
    }

    public List<LuggageAddOnModel> getOtherSelectionList() {
        return luggageDraft;
    }

    public void setOtherSelectionList(List<LuggageAddOnModel> list) {
        this.luggageDraft = list;
    }

    public JSONObject getPendingPayment() {
        return jsonData;
    }

    public void setPendingPayment(JSONObject pendingPayment) {
        this.jsonData = pendingPayment;
    }

    public double getCreditAmount() {
        return creditAmount;
    }

    /**
     * Primitive doubles default to 0.0 until set.
     */
    public void setCreditAmount(double creditAmount) {
        this.creditAmount = creditAmount;
    }

    public double getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(double discountAmount) {
        this.discountAmount = discountAmount;
    }

    public void setSelectedTripId(long selectedTripId) {
        this.selectedTripId = selectedTripId;
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    @Override
    public void onCreate() {
        // CleverTap's lifecycle hook is registered before super.onCreate so it receives callbacks
        // from the first activity onward.
        ActivityLifecycleCallback.register(this);
        super.onCreate();
        // Set after super.onCreate, so getInstance is still null during the base class's onCreate
        // but not during the SDK setup below.
        instance = this;
        initFreshchat();
        initStripe();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setUserProperty("BuildType", "Production");

        initAppsFlyer();
        // AppsFlyer holds launch reporting until a customer user id is supplied. That happens when
        // getAuthToken runs, which onCreate calls only when a user id is stored.
        AppsFlyerLib.getInstance().waitForCustomerUserId(true);

        initAdjust();
        registerChatReceivers();

        CleverTapAPI.setNotificationHandler(new PushTemplateNotificationHandler());

        FirebaseCrash.setCrashCollectionEnabled(true);
        AppContextHolder.initialize(this.getApplicationContext());
        AppTracker.activate(this);

        // FirebaseInstanceId.getToken can return null before a token exists, and that null is what
        // gets pushed. Any exception here is printed, and cleverTap may remain null.
        try {
            CleverTapAPI.setDebugLevel(CleverTapAPI.LogLevel.INFO);
            String token = FirebaseInstanceId.getInstance().getToken();
            cleverTap = CleverTapAPI.getDefaultInstance(this);
            cleverTap.pushFcmRegistrationId(token, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Assigned only after the SDK setup, so the stored-id check below is the first use of
        // prefs in this method.
        prefs = getApplicationContext().getSharedPreferences("ObreTorCommuterPreferences",
                MODE_PRIVATE);

        app.util.FbUserData.overrideFont(this, "MONOSPACE", "fonts/rubik/Rubik-Bold.ttf");
        app.util.FbUserData.overrideFont(this, "DEFAULT", "fonts/roboto/Roboto-Regular.ttf");
        app.util.FbUserData.overrideFont(this, "DEFAULT_BOLD", "fonts/roboto/Roboto-Bold.ttf");
        app.util.FbUserData.overrideFont(this, "SERIF", "fonts/proxima/proxima-nova-regular.ttf");
        app.util.FbUserData.overrideFont(this, "SANS_SERIF", "fonts/roboto/Roboto-Medium.ttf");
        // A non-zero stored id fills the authToken and userName fields up front. Both getters
        // query again on every later call anyway.
        if (prefs.getLong(USER_ID_KEY, 0) != 0) {
            getAuthToken();
            getUserName();
        }

        conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Logs every attribute AppsFlyer returns.
                for (String attrName : conversionData.keySet())
                    Log.d("AppControllerTag", "Conversion attribute: " + attrName + " = " + conversionData.get(attrName));

                // af_status must be present. Objects.requireNonNull throws a NullPointerException
                // inside the callback if it is missing.
                String status = Objects.requireNonNull(conversionData.get("af_status")).toString();

                if(status.equals("Organic")) {
                    Log.d("AppControllerTag", "status is organic =" + status);
                }
                else {
                    Log.d("AppControllerTag", "status is not organic =" + status);
                }
                // Only a non-organic first launch is examined further, and is_first_launch must
                // then be present too. For example, af_status "Non-organic" with is_first_launch
                // "true" logs a first launch, plus a deep-link note when both deeplink_param and
                // deep_link_value are keys.
                if (status.equals("Non-organic")) {
                    if (Objects.requireNonNull(conversionData.get("is_first_launch")).toString().equals("true")) {
                        Log.d("AppControllerTag", "Conversion: First Launch");
                        if (conversionData.containsKey("deeplink_param") && conversionData.containsKey("deep_link_value")) {
                            Log.d("AppControllerTag", "onConversionDataSuccess: Link contains deep_link_value, deep linking with UDL");
                        }
                    }
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("AppControllerTag", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("AppControllerTag", "error onAttributionFailure : " + errorMessage);
            }
        };

        AppsFlyerLib.getInstance().start(this);
        // A minimum of zero means every app open is reported as a new session.
        AppsFlyerLib.getInstance().setMinTimeBetweenSessions(0);
        // Sets the OneLink id AppsFlyer uses to build user invite links.
        AppsFlyerLib.getInstance().setAppInviteOneLink("ONELINK_ID_PLACEHOLDER");
    }

    @Override
    public void onTerminate() {
        // Removes the two Freshchat receivers added by registerChatReceivers.
        super.onTerminate();
        unregisterReceiver(chatUnreadReceiver);
        unregisterReceiver(chatRestoreReceiver);
    }

    /**
     * Static, so it holds no reference to the application. Only resume and pause are forwarded,
     * which Adjust uses to track time in the foreground; the other callbacks are left empty.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(@NonNull Activity activity) {}

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {}
    }
}
