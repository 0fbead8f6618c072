/*
 * Checks the in-app web pages: which address each screen loads, and how each page's WebViewClient
 * treats taps on links. loaded reads the last URL a WebView was given, and tap builds a main-frame
 * GET request with a user gesture, so shouldOverrideUrlLoading can be called as if the user had
 * tapped a link. Pages are reached through intent extras on WebViewActivity, through the main
 * screen's drawer followed by a short idle of the main looper, or from the booking confirmation
 * after a card payment. A true return from the client means the app handled the link itself, and
 * the test then reads the intent it started.
 */
package com.obretor.commuter.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.obretor.commuter.AppStartTest;
import com.obretor.commuter.JobTestBase;
import com.obretor.commuter.R;
import com.obretor.commuter.pay.PayJobsTest;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.TransactionStatus;
import com.obretor.commuter.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.booking2.WebPageFragment;

/** Issue 6, jobs 43-45: the web pages (terms, stop details, contact, charter, door to door) and their links. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends JobTestBase {

    /**
     * Only the most recent load is kept, so a page that loads twice shows its last address.
     */
    private static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** A tap on a link to the address, as the WebView hands it to its client. */
    private static WebResourceRequest tap(String url) {
        // Fixed values: main frame, not a redirect, user gesture, GET and no headers. Only the URL
        // varies between calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void stopDetailsAndTermsPages() {
        // The stop name in "stopPath" is path-encoded into the stop details address, so the space
        // becomes %20. The title shows the stop details string, not the stop's name.
        WebViewActivity stop = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("stopPath", "Central Station")).setup().get();
        assertEquals("https://www.rideline.example/stopdetails/Central%20Station", loaded(stop.findViewById(R.id.web_view)));
        assertEquals(stop.getString(R.string.stop_details_text), ((TextView) stop.findViewById(R.id.title)).getText().toString());

        // A "url" extra is appended as a path to the site root. The title extra is passed but not
        // checked.
        WebViewActivity terms = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", "termsandconditions").putExtra("title", "Terms")).setup().get();
        assertEquals("https://www.rideline.example/termsandconditions", loaded(terms.findViewById(R.id.web_view)));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // The drawer's terms entry shows the same page inside the main screen. Idling the looper
        // for 100 ms lets the fragment transaction and the load run before the check.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_tnc, 0);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals("https://www.rideline.example/termsandconditions", loaded(main.findViewById(R.id.web_view)));
    }

    @Test
    public void stopNamesOnTheBookingConfirmationOpenTheirPages() throws Exception {
        // Approval covers the checkout only and is turned off again before the confirmation screen
        // is built.
        backend.approveCardPayments(true);
        PayJobsTest.enterCard(PayJobsTest.pay(PayJobsTest.summary("stops@example.com", 4)));
        // A one-element array, so the lambda can hand the matched intent out to the test.
        Intent[] next = new Intent[1];
        // Each nextStarted call takes one started intent, so the poll skips earlier intents until
        // the confirmation screen's intent comes up.
        waitFor("the confirmation", () -> (next[0] = nextStarted()) != null && next[0].getComponent() != null
                && TransactionStatus.class.getName().equals(next[0].getComponent().getClassName()));
        backend.approveCardPayments(false);
        TransactionStatus paid = Robolectric.buildActivity(TransactionStatus.class, next[0]).setup().get();
        while (nextStarted() != null) ;
        paid.findViewById(R.id.drop_stop_name).performClick();
        WebViewActivity stop = Robolectric.buildActivity(WebViewActivity.class, nextStarted()).setup().get();
        // The drop stop's page is addressed by a slug, not by an encoded display name as in the
        // first test.
        assertEquals("https://www.rideline.example/stopdetails/university-gate", loaded(stop.findViewById(R.id.web_view)));
    }

    @Test
    public void stopPageLinksToOtherSitesOpenInTheBrowser() {
        WebViewActivity stop = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("stopPath", "Central Station")).setup().get();
        WebView page = stop.findViewById(R.id.web_view);
        // A link on the same site returns false, so the WebView loads it itself. Another host
        // returns true and is handed to the browser as an ACTION_VIEW intent with the same
        // address.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, tap("https://www.rideline.example/stopdetails/University%20Gate")));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, tap("https://maps.example/?q=Central+Station")));
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://maps.example/?q=Central+Station", browser.getDataString());
    }

    @Test
    public void walletFaqQuestionsOpenTheirAnswers() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_wallet, 0);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        // The eleven questions are clicked in turn, and each answer is looked up by an id built
        // from its number, faq_sec1 to faq_ans11. A name with no matching id resolves to 0,
        // findViewById returns null, and that question fails the test.
        for (int i = 1; i <= 11; i++) {
            main.findViewById(main.getResources().getIdentifier("faq_sec" + i, "id", main.getPackageName())).performClick();
            TextView answer = main.findViewById(main.getResources().getIdentifier("faq_ans" + i, "id", main.getPackageName()));
            assertTrue("answer " + i, answer.isShown() && answer.getText().length() > 0);
        }
    }

    @Test
    public void contactCharterAndDoorToDoorLinks() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        main.navigationView.getMenu().performIdentifierAction(R.id.contact_us, 0);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        WebView contact = main.findViewById(R.id.web_view);
        // The String overload of shouldOverrideUrlLoading is used here. tel links start a dial
        // intent and mailto links a send-to intent, both handled by the app, while pages on the
        // site stay in the WebView.
        assertTrue(shadowOf(contact).getWebViewClient().shouldOverrideUrlLoading(contact, "tel:5550100"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
        assertTrue(shadowOf(contact).getWebViewClient().shouldOverrideUrlLoading(contact, "mailto:help@rideline.example"));
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
        assertFalse(shadowOf(contact).getWebViewClient().shouldOverrideUrlLoading(contact, "https://www.rideline.example/faq"));

        main.navigationView.getMenu().performIdentifierAction(R.id.nav_charter, 0);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        WebView charter = main.findViewById(R.id.web_view);
        // Only the prefix with the client id query is checked, so parameters after it can vary.
        assertTrue(loaded(charter).startsWith("https://www.transit-company.example/charter?client_id=2"));
        assertTrue(shadowOf(charter).getWebViewClient().shouldOverrideUrlLoading(charter, "tel:5550199"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());

        // the door-to-door page (signed-in users reach it by name) sends "my passes" links back to the app
        AppStartTest.prefs().edit().putBoolean("isGuestLogin", false).commit();
        // A fragment name in "whichClassToOpen" with an empty guest screen extra opens the web
        // page fragment directly.
        MainActivity d2d = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("whichClassToOpen", "BookD2DFragment").putExtra("guestLoginScreen", "")).setup().get();
        // A full idle lets the fragment be shown and its page loaded before the fragment class is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebPageFragment.class, AppStartTest.shown(d2d).getClass());
        WebView page = d2d.findViewById(R.id.web_view);
        assertEquals("https://www.shuttle.example/door-to-door-ride?mobile=true", loaded(page));
        // The my-passes link is not loaded in the WebView. It starts an intent flagged to show the
        // generated passes, and the return value is not checked.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.shuttle.example/mypasses");
        assertTrue(nextStarted().getBooleanExtra("isPassGeneratedCall", false));
    }
}
