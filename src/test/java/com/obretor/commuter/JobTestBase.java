package com.obretor.commuter;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import com.obretor.commuter.activity.SelectCountryCode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import app.data.CommuterContract;
import app.net.BackendRedirect;
import backend.BackendServer;

/**
 * Shared set-up of the job tests: the stand-in backend runs in-process on a free loopback port and the
 * app is pointed at it through its {@code commuter.backend} setting. Helpers wait for the app's
 * asynchronous work (Volley answers are delivered on the main looper).
 */
public abstract class JobTestBase {

    protected static BackendServer backend;

    /** Each test class gets a freshly seeded backend, so classes don't see each other's users and bookings. */
    @BeforeClass
    public static void startBackend() {
        if (backend != null) {
            backend.stop();
        }
        backend = BackendServer.start(0);
        System.setProperty(BackendRedirect.PROPERTY, backend.baseUrl());
        backend.approveCardPayments(false);
    }

    /**
     * Pictures are the one kind of request the app does not send through its backend setting: the URLs the
     * backend names at outside hosts fail at once here, unfetched, so no run reaches another machine; those the
     * stand-in serves itself (the passes' QR codes) load through Glide's usual loader.
     */
    @Before
    public void noRemoteImages() {
        ModelLoader<GlideUrl, InputStream> http = new HttpGlideUrlLoader();
        Glide.get(context()).getRegistry().replace(GlideUrl.class, InputStream.class,
                new ModelLoaderFactory<GlideUrl, InputStream>() {
                    @Override
                    public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factory) {
                        return new ModelLoader<GlideUrl, InputStream>() {
                            @Override
                            public LoadData<InputStream> buildLoadData(GlideUrl url, int w, int h, Options options) {
                                return url.toStringUrl().startsWith(backend.baseUrl()) ? http.buildLoadData(url, w, h, options) : null;
                            }

                            @Override
                            public boolean handles(GlideUrl url) {
                                return true;
                            }
                        };
                    }

                    @Override
                    public void teardown() {
                    }
                });
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper with the clock moving, so layout passes happen. */
    protected static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper, its clock moving, until the value is there (not null), and returns it. */
    protected static <T> T waitForValue(String what, Supplier<T> value) {
        Object[] out = new Object[1];
        waitFor(what, () -> {
            frames();
            return (out[0] = value.get()) != null;
        });
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    /** The next started intent that matches (others the app starts on the way are skipped). */
    protected static Intent started(String what, Predicate<Intent> match) {
        return waitForValue(what, () -> {
            for (Intent i; (i = nextStarted()) != null; ) if (match.test(i)) return i;
            return null;
        });
    }

    /** The next started activity of that class. */
    protected static Intent started(Class<?> cls) {
        return started(cls.getSimpleName(), i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()));
    }

    /** Creates, starts and resumes the activity with the intent. */
    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Opens the next started activity of that class. */
    protected static <T extends Activity> T open(Class<T> cls) {
        return open(cls, started(cls));
    }

    /** In the SelectCountryCode the caller started for a result, picks the first country named so and hands the result back; returns the request. */
    protected static Intent pickCountry(Activity caller, String name) {
        Intent pick = shadowOf(caller).getNextStartedActivityForResult().intent;
        SelectCountryCode picker = open(SelectCountryCode.class, pick);
        picker.filterCountries(name);
        ListView list = picker.findViewById(R.id.country_list);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        shadowOf(caller).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return pick;
    }

    /** Lets queued requests finish and their answers run. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 700;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The next activity the app started, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Visible texts of an activity's window, in layout order. */
    protected static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * Asserts that a rider can reach the view once the screen is laid out: it is shown, has a height, and lies
     * inside each container up to the window, where a scroll view's container is its whole scroll range.
     */
    protected static void assertReachable(View v) {
        shadowOf(Looper.getMainLooper()).idle();
        String name = v.getResources().getResourceEntryName(v.getId());
        assertTrue(name + " is shown", v.isShown());
        assertTrue(name + " has a height", v.getHeight() > 0);
        int top = 0;
        int bottom = v.getHeight();
        for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
            View p = (View) c.getParent();
            if (p instanceof ScrollView || p instanceof NestedScrollView) {
                top = 0;
                bottom = p.getHeight();
                assertTrue(name + "'s scroll view has a height", bottom > 0);
                continue;
            }
            top += c.getTop();
            bottom += c.getTop();
            assertTrue(name + " lies inside " + p.getClass().getSimpleName() + " (" + top + ".." + bottom + " of "
                    + p.getHeight() + ")", top >= 0 && bottom <= p.getHeight());
        }
    }

    /**
     * Fixture for jobs that need a signed-in user: registers the user at the stand-in backend (if new),
     * logs in there, and stores the session the way the app's LoginHelper does (user row with the token,
     * {@code user_id}, {@code isGuestLogin=false}). Returns the user id.
     */
    protected static long signIn(String email, String password) throws Exception {
        String hash = sha256(password);
        post("auth/v2/register", new JSONObject().put("username", email).put("email", email).put("pass", hash)
                .put("name", "Test Rider").put("first_name", "Test").put("last_name", "Rider").put("client_id", "2"));
        JSONObject login = post("auth/v2/login", new JSONObject().put("username", email).put("pass", hash)
                .put("client_id", "2"));
        JSONObject user = login.getJSONObject("user");
        long id = user.getLong("commuter_id");
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", user.optString("commuter_name"));
        values.put("email", email);
        values.put("auth_token", login.getString("token"));
        context().getContentResolver().insert(CommuterContract.COMMUTERS_URI, values);
        context().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE).edit()
                .putLong("user_id", id).putBoolean("isGuestLogin", false).commit();
        return id;
    }

    /** A test's own call to the stand-in backend (JSON in, JSON out). */
    protected static JSONObject post(String endpoint, JSONObject body) throws Exception {
        return send("POST", endpoint, body);
    }

    protected static JSONObject send(String method, String endpoint, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/app/wsapi/" + endpoint).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Activates the rider's wallet at the backend with the code the backend sent. */
    protected static void activateWallet(String email, String q) throws Exception {
        post("wallet/otp" + q, new JSONObject());
        send("PUT", "wallet/activate" + q, new JSONObject().put("otp", backend.walletOtp(email)).put("email", email));
    }

    protected static String sha256(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
