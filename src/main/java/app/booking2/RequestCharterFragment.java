/*
 * Shows the charter request web page in a WebView behind a loading dialog that cannot be
 * cancelled. onCreateView logs the screen to three analytics sinks, turns on JavaScript and DOM
 * storage, and loads the charter URL with a QueryBuilder query string for "Android". It sends tel:
 * links to the dialer. The dialog closes when a page finishes loading or when the view is
 * destroyed.
 */
package app.booking2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import app.util.AppUtils;
import app.util.EventTracker;

import app.booking3.QueryBuilder;

public class RequestCharterFragment extends Fragment {

	private FirebaseAnalytics analytics;
	private String argument1;
	private String argument2;
	WebView webView;
	ProgressDialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both values stay null when no arguments were supplied.
		if (getArguments() != null) {
			argument1 = getArguments().getString("param1");
			argument2 = getArguments().getString("param2");
		}
		try {
			Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
			if (toolbar != null) {
				toolbar.setVisibility(View.VISIBLE);
			}
			AppUtils appUtils = new AppUtils();
			appUtils.hideKeyboard(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_request_a_charter, container, false);

		analytics = FirebaseAnalytics.getInstance(getActivity());
		AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_charter_screen), null);

		analytics.setCurrentScreen(getActivity(), getResources().getString(R.string.request_a_charter_screen), null);
		EventTracker.track(requireActivity().getApplicationContext(), getResources().getString(R.string.request_a_charter_screen));

		// The dialog cannot be cancelled. onPageFinished dismisses it, or onDestroyView if the view is torn down first.
		loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(false);
        loadingDialog.show();

		webView = (WebView) view.findViewById(R.id.web_view);
		// Clears the cache and history each time the view is built, so the page loads fresh and
		// back history starts empty.
		webView.clearCache(true);
		webView.clearHistory();
		WebSettings webSettings = webView.getSettings();
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// This runs for every page that finishes, not just the first. The null check is
				// needed because onDestroyView sets the dialog to null.
				if (loadingDialog!=null && loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
			}
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// tel: links open the dialer, where the user still has to place the call.
				// Returning true keeps the WebView from loading them. Every other URL returns
				// false and loads inside the WebView.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
					return true;
				}
				return false;
			}
		});

        String Url = "https://www.transit-company.example/charter";
        QueryBuilder apiParams = new QueryBuilder();
        // The query string is appended directly, with no separator added here.
        Url = Url+apiParams.buildQueryString("Android");
		webView.loadUrl(Url);
		// Third-party cookies are accepted for this WebView only, and this is set just after the
		// load starts.
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

		return view;
	}

	@Override
	public void onDestroyView() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		// Set to null so that a late onPageFinished finds no dialog to dismiss.
		loadingDialog = null;
		super.onDestroyView();
	}


}
