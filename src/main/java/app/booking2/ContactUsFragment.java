/*
 * Shows the contact page in a WebView with JavaScript and DOM storage on. A non-cancelable
 * progress dialog stays up until the page reports full progress. tel: and mailto: links are handed
 * to the dialer and the mail app instead of loading in the page, and the dialog is dismissed again
 * when the view is torn down.
 */
package app.booking2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.obretor.commuter.R;

import app.util.AppUtils;

/**
 * The contact page in a WebView, under the activity's own toolbar (the fragment's fake toolbar of
 * contact_us_layout stays hidden). Phone and mail links go to the dialer and the mail app.
 */
public class ContactUsFragment extends Fragment {

    /** The contact page; its address is not in the tree, so it sits beside the site's other pages. */
    static final String CONTACT_URL = "https://www.rideline.example/contactus?mobile=true";

    WebView webView;
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any error while showing the activity toolbar or hiding the keyboard is printed, and
        // creation carries on.
        try {
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar != null)
                toolbar.setVisibility(View.VISIBLE);
            new AppUtils().hideKeyboard(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_us_layout, container, false);
        // The layout's own toolbar is hidden so only the activity's toolbar shows.
        view.findViewById(R.id.fl_toolbar).setVisibility(View.GONE);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        webView = view.findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Progress can reach 100 more than once, for example on later page loads, so the
                // dialog is dismissed only while it is still showing.
                if (progress == 100 && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from trying to load the link itself. Returning
                // false below lets ordinary links load inside the page.
                if (url.startsWith("tel:")) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                    return true;
                } else if (url.startsWith("mailto:")) {
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(CONTACT_URL);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The dialog is dismissed here so it is not left showing after the fragment's view is
        // gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }
}
