/*
 * Shows a page of the ride site in a WebView that has JavaScript and the Adjust web bridge
 * enabled. It loads either a relative path given by the caller or a stop-details page built from
 * the "stopPath" extra. onCreate shows a blocking progress dialog, attaches a WebViewClient and
 * starts the load. The client's onPageFinished dismisses the dialog and, once per activity
 * instance, reloads the stop page, with the stopPathPending flag as the state the two share.
 * onDestroy detaches the bridge registered in onCreate.
 */
package com.obretor.commuter.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.social.login.BaseActivity;

import com.adjust.sdk.webbridge.AdjustBridge;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;

public class WebViewActivity extends BaseActivity {

    /**
     * Created and shown in onCreate before any load starts; onPageFinished checks that it is still
     * showing before dismissing it, because that callback fires again for every later page.
     */
    ProgressDialog progressDialog;
    private FirebaseAnalytics analytics;
    /**
     * Starts true and is cleared right after the single reload in onPageFinished, so the reload's
     * own finish does not start another one.
     */
    boolean stopPathPending = true;

    @Override
    public void onBackPressed() {
        // Ends the activity instead of stepping back through the WebView's history, so pages
        // opened inside it are not revisited.
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this,"Stop Details",null);
        progressDialog= new ProgressDialog(WebViewActivity.this);
        progressDialog.setMessage("Loading...");
        // Not cancelable, so the user waits until the first page finishes loading.
        progressDialog.setCancelable(false);
        progressDialog.show();
        setSupportActionBar(toolbar);
        setupToolbar(toolbar, "");
        toolbar.setNavigationIcon(R.drawable.arrow_green);
        TextView headerTitle = findViewById(R.id.title);
        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before any URL is loaded; the matching unregister happens in onDestroy,
        // before super.onDestroy.
        AdjustBridge.registerAndGetInstance(getApplication(),webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps the site's own links inside this WebView; links to other
                // hosts go to a browser, away from the JavaScript bridge.
                if ("www.rideline.example".equals(request.getUrl().getHost()))
                    return false;
                startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                super.onReceivedError(view, request, error);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (getIntent().hasExtra("stopPath")){
                    String stopPath = getIntent().getStringExtra("stopPath");
                    // Spaces are encoded the same way as in the URL built at the end of onCreate,
                    // so url.contains can match the loaded address; for example "Main St" becomes
                    // "Main%20St".
                    stopPath = stopPath.replace(" ","%20");
                    if (stopPathPending && url.contains(stopPath)){
                        // Reload the stop page once, the first time it finishes loading
                        webView.loadUrl(url);
                        stopPathPending = false;
                    }
                }
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }

        });
        Bundle bundle = getIntent().getExtras();
        // With a "url" extra the page is a relative path under the site root, titled by the
        // "title" extra; without it the "stopPath" extra must be present, because the else branch
        // calls replace on it.
        if(bundle.containsKey("url")) {
            headerTitle.setText(bundle.getString("title"));
            webView.loadUrl("https://www.rideline.example/" + bundle.getString("url"));
        }else {
            headerTitle.setText(getText(R.string.stop_details_text));
            String stopPath = getIntent().getStringExtra("stopPath");
            stopPath = stopPath.replace(" ","%20");
            webView.loadUrl("https://www.rideline.example/stopdetails/" + stopPath);
        }

    }

    @Override
    protected void onDestroy() {
        AdjustBridge.unregister();
        super.onDestroy();
    }
}
