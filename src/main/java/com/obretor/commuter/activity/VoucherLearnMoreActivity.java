/*
 * Renders voucher learn-more HTML from the LearnMore extra in a WebView, under a toolbar whose
 * title depends on the isLongRoute extra.
 */
package com.obretor.commuter.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;

import app.social.login.BaseActivity;

public class VoucherLearnMoreActivity extends BaseActivity {

    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voucher_learn_more);

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, getResources().getString(R.string.learn_more_title), null);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        super.setupToolbar(toolbar, "");
        toolbar.setNavigationIcon(R.drawable.arrow_green);
        TextView title = findViewById(R.id.title);
        // This generic title is overwritten just below by the route-specific title.
        title.setText(getString(R.string.learn_more_title));
        WebView tncTextView = findViewById(R.id.tnc);
        String tnc = getIntent().getStringExtra("LearnMore");

        // Defaults to true, so a caller that leaves out the flag gets the intercity title.
        boolean isLongRoute = getIntent().getBooleanExtra("isLongRoute", true);

        if (isLongRoute) {
            title.setText(getString(R.string.intercity_learn_more_title));
        } else {
            title.setText(getString(R.string.commuter_learn_more_title));
        }

        if (tnc != null) {
            // JavaScript stays off and the background is fully transparent, so the HTML appears
            // over the layout's own background. With a null LearnMore extra, nothing is loaded and
            // the WebView stays empty.
            tncTextView.getSettings().setJavaScriptEnabled(false);
            tncTextView.setBackgroundColor(0x00000000);
            tncTextView.loadDataWithBaseURL("", tnc, "text/html", "UTF-8", "");
        }
    }
}
