/*
 * Shows a fixed web page inside MainActivity, replacing the activity toolbar with the layout's own
 * bar, whose menu icon opens the drawer. onCreate takes the drawer from MainActivity and hides the
 * activity toolbar. onCreateView configures the WebView, shows a blocking progress dialog until
 * the page reports full progress, and starts the load. Phone and mail links are handed to other
 * apps, and links ending in "mypasses" or "routes" reopen MainActivity with a boolean extra for it
 * to act on.
 */
package app.booking2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;

import app.util.AppUtils;

public class WebPageFragment extends Fragment {

    WebView webView;
    ProgressDialog progressDialog;
    DrawerLayout drawerLayout;
    private ImageView menuIcon;

    public WebPageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Failures here, such as a host other than MainActivity, are only printed;
            // drawerLayout then stays null and the menu icon does nothing.
            drawerLayout = ((MainActivity) getActivity()).drawerLayout;
            //hide toolbar from the parent activity
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            if (toolbar != null)
                toolbar.setVisibility(View.GONE);
            new AppUtils().hideKeyboard(getActivity());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_us_layout, container, false);
        // unhide the fake toolbar from the fragment design
        view.findViewById(R.id.fl_toolbar).setVisibility(View.VISIBLE);
        menuIcon = view.findViewById(R.id.menu_icon);
        menuIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (drawerLayout != null)
                    drawerLayout.openDrawer(Gravity.START);
            }
        });

        // Not cancelable, so it stays up until onProgressChanged reports 100; if the page never
        // reaches that point, the dialog remains.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        webView = view.findViewById(R.id.web_view);
        // false clears only the in-memory cache and keeps cached files on disk.
        webView.clearCache(false);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                if (progress == 100) {
                    try {
                        if ((progressDialog != null) && (progressDialog.isShowing())) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }
        });

        // Lets pages in this WebView set and send third-party cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // tel: and mailto: links go to the dialer or mail app, and returning true
                    // keeps the WebView from loading them.
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else if (url.startsWith("mailto:")) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else if (url.endsWith("mypasses")) {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("isPassGeneratedCall", true);
                        startActivity(intent);
                        return false;
                    } else if (url.endsWith("routes")) {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("isShowBookPassCall", true);
                        startActivity(intent);
                        return false;
                    }
                } catch (Exception exc) {
                    // Do nothing
                }
                // Reached for every other link and after a failed start, for example when no app
                // can dial; the WebView then loads the link itself.
                return false;
            }
        });

        webView.loadUrl("https://www.shuttle.example/door-to-door-ride?mobile=true");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
