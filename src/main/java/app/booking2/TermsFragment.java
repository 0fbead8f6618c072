package app.booking2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.obretor.commuter.R;

/**
 * The terms and conditions page of the drawer, in a WebView under the activity's toolbar: the same
 * page that the login and sign-up links open in WebViewActivity.
 */
public class TermsFragment extends Fragment {

    static final String TERMS_URL = "https://www.rideline.example/termsandconditions";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        if (toolbar != null)
            toolbar.setVisibility(View.VISIBLE);
        View view = inflater.inflate(R.layout.contact_us_layout, container, false);
        view.findViewById(R.id.fl_toolbar).setVisibility(View.GONE);
        WebView webView = view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(TERMS_URL);
        return view;
    }
}
