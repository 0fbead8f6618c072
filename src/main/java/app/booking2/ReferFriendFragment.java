/*
 * Shows the refer-a-friend screen. It picks a signed-in or a guest layout from the "isGuestLogin"
 * preference and fills the referral code, message and amount from the "ObreTorReferPreferences"
 * store. A broadcast receiver registered in onCreateView reloads those values when a "found"
 * notice arrives, and onDestroy unregisters it. Each share button first logs an analytics event
 * through logShare and then sends the message by email through ReferralShareSender, by Twitter, by
 * Facebook's share dialog or through the system chooser. The email send disables its button, and
 * resetForm clears the input and enables it again.
 */
package app.booking2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.facebook.share.model.ShareLinkContent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.webservices.AppController;

import network.NetworkChecker;
import app.core.AppContextHolder;
import com.facebook.share.widget.ShareDialog;
import app.util.AnalyticsTracker;
import app.util.AppUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.booking3.ReferralShareSender;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferFriendFragment extends Fragment {

    TextView shareEmailButton;
    EditText emailInput;
    private FirebaseAnalytics analytics;
    TextView couponInfoText;
    /**
     * These three start empty and are filled by loadReferData. The share handlers read them when
     * clicked, so a share made before any data loads uses empty strings.
     */
    String referMessage = "";
    String referCode = "";
    String referAmount = "";
    TextView referCodeText;
    TextView guestReferAmount;
    /**
     * Set in onCreateView before loadReferData runs, because loadReferData uses it to choose which
     * text view shows the amount.
     */
    boolean isGuest;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the host toolbar visible and hides the keyboard. Any failure, such as a missing
        // activity, is printed and ignored.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.refer_a_friend, container, false);

        ImageView btnShareAll = (ImageView) view.findViewById(R.id.share_all);
        shareEmailButton = (TextView) view.findViewById(R.id.share_email_button);
        emailInput = (EditText) view.findViewById(R.id.email_input);
        ImageView twitterShare = (ImageView) view.findViewById(R.id.twitter_share);
        ImageView fbShare = (ImageView) view.findViewById(R.id.fb_share);

        referCodeText = (TextView) view.findViewById(R.id.refer_code);
        couponInfoText = (TextView) view.findViewById(R.id.coupon_info);
        guestReferAmount = (TextView) view.findViewById(R.id.guest_refer_amount);

        // Listens for the "ObreTorReferData" action for this fragment's lifetime. The matching
        // unregister is in onDestroy.
        AppUtils.registerNotExported(requireActivity(), referDataReceiver, new IntentFilter("ObreTorReferData"));

        analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.setCurrentScreen(getActivity(), getResources().getString(R.string.refer_friend_screen), null);

        TextView signUp_btn = (TextView) view.findViewById(R.id.signup);
        TextView login_btn = (TextView) view.findViewById(R.id.login);

        RelativeLayout afterLoginLayout = (RelativeLayout)view.findViewById(R.id.after_login_layout);
        LinearLayout layoutWithOutLoginImageSection = (LinearLayout)view.findViewById(R.id.without_login_image_section);
        LinearLayout layoutWithOutLoginBottomSection = (LinearLayout)view.findViewById(R.id.without_login_bottom_section);

        try {
            SharedPreferences pref = getActivity().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
            // A missing key reads as false, so the signed-in layout is the default.
            isGuest = pref.getBoolean("isGuestLogin", false);
            if (!isGuest){
                afterLoginLayout.setVisibility(LinearLayout.VISIBLE);
                layoutWithOutLoginImageSection.setVisibility(LinearLayout.GONE);
                layoutWithOutLoginBottomSection.setVisibility(LinearLayout.GONE);
            }else {
                afterLoginLayout.setVisibility(LinearLayout.GONE);
                layoutWithOutLoginImageSection.setVisibility(LinearLayout.VISIBLE);
                layoutWithOutLoginBottomSection.setVisibility(LinearLayout.VISIBLE);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        signUp_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same tracker call as the login handler, with the same first argument but false
                // where login passes true.
                AnalyticsTracker analyticsTracker = new AnalyticsTracker(getActivity());
                analyticsTracker.logGoToSignupOrLogin(5, false);

                // Assumes the host is MainActivity, and this cast is not inside a try. The
                // progress dialog shown here is dismissed in onResume when this screen comes back.
                MainActivity activity = (MainActivity) getActivity();
                activity.progressDialog.show();
                Intent registerIntent = new Intent(getActivity(), RegisterActivity.class);
                registerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                registerIntent.putExtra("comingFromWhichScreen", "ReferFriendFragment");
                registerIntent.putExtra("isSignUpCall", true);
                startActivity(registerIntent);
            }
        });

        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker analyticsTracker = new AnalyticsTracker(getActivity());
                analyticsTracker.logGoToSignupOrLogin(5, true);

                MainActivity activity = (MainActivity) getActivity();
                activity.progressDialog.show();
                Intent registerIntent = new Intent(getActivity(), RegisterActivity.class);
                registerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                registerIntent.putExtra("comingFromWhichScreen", "ReferFriendFragment");
                try {
                    SharedPreferences sharedPreference =
                            getActivity().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
                    boolean isGuestLogin = sharedPreference.getBoolean("isGuestLogin", false);
                    // The guest medium and email go to the login screen only when the guest flag
                    // is set, the medium is positive and an email is stored. Any error reading
                    // them just leaves the extras off.
                    int forking = sharedPreference.getInt("guestMedium", 0);
                    String gstEmail = sharedPreference.getString("guestEmail", null);
                    if (isGuestLogin && forking > 0 && gstEmail != null) {
                        registerIntent.putExtra("forking", forking);
                        registerIntent.putExtra("gstEmail", gstEmail);
                    }
                } catch (Exception e) {

                }
                startActivity(registerIntent);
            }
        });

        shareEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray email_arr = new JSONArray();
                boolean isEmailValid = true;
                String emailAddresses = emailInput.getText().toString().trim();
                String[] emails = emailAddresses.split(",");

                for (int i = 0; i < emails.length; i++) {
                    try {
                        String email = emails[i].trim();
                        if (isInvalidEmail(email)) {
                            isEmailValid = false;
                            break;
                        } else {
                            JSONObject email_obj = new JSONObject();
                            email_obj.put("email", email);
                            email_arr.put(i, email_obj);
                            isEmailValid = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                if (isEmailValid) {
                    //data, campaign, medium= email
                    try {
                        // Logs the raw trimmed text as typed, not the parsed list.
                        logShare(emailInput.getText().toString().trim(), referCode, "email");
                    } catch (Exception e) {

                    }
                }

                if (isEmailValid) {
                    boolean isInternetPresent = NetworkChecker.isConnected(getActivity());
                    if (isInternetPresent) {
                        try {
                            // The button stays disabled so the request cannot be sent twice. Only
                            // resetForm enables it again.
                            shareEmailButton.setEnabled(false);
                            shareEmailButton.setClickable(false);

                            JSONObject reqBodyObj = new JSONObject();
                            reqBodyObj.put("emails", email_arr);

                            // The fragment itself is passed along with a body of the form
                            // {"emails":[{"email":...},...]}.
                            ReferralShareSender referralShareSender = new ReferralShareSender(
                                getActivity(), ReferFriendFragment.this
                            );
                            referralShareSender.shareReferral(reqBodyObj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
                }
            }
        });

        twitterShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //data, campaign, medium= twitter

                try {
                    logShare(null, referCode, "twitter");
                } catch (Exception e) {

                }

                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);

                    // The whole signup base URL is percent-encoded first. The code is then
                    // appended unencoded between three message string resources.
                    String universalUrl = URLEncoder.encode("https://www.transit-company.example/signup/", "UTF-8");
                    String ReferURL = getString(R.string.share_refer_eta_link_msg) + universalUrl
                            + referCode + getString(R.string.share_refer_eta_link_msg1)
                            + referCode + getString(R.string.share_refer_eta_link_msg2);

                    String finalMsg = referMessage + "\n" + ReferURL;
                    shareIntent.putExtra(Intent.EXTRA_TEXT, finalMsg);
                    shareIntent.setType("text/plain");
                    // Looks among the text/plain ACTION_SEND handlers for one whose package starts
                    // with "com.twitter.android". The first match becomes the explicit target.
                    boolean appFound = false;
                    final PackageManager packageManager = getActivity().getPackageManager();
                    List<ResolveInfo> resInfo = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo info : resInfo) {
                        if (info.activityInfo.packageName.startsWith("com.twitter.android")) {
                            shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                            appFound = true;
                            break;
                        }
                    }

                    // With no matching app, the entire message is URL-encoded into the tweet web
                    // intent and opened as a link.
                    if (!appFound) {
                        Uri tweetUri = Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(finalMsg, "UTF-8"));
                        Intent intent = new Intent(Intent.ACTION_VIEW, tweetUri);
                        startActivity(intent);
                    } else {
                        startActivity(shareIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        fbShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //data, campaign, medium= fb

                try {
                    logShare(null, referCode, "fb");
                } catch (Exception e) {

                }

                try {
                    String universalUrl = URLEncoder.encode("https://www.transit-company.example/signup/", "UTF-8");
                    String ReferURL = getString(R.string.share_refer_eta_link_msg) + universalUrl
                            + referCode + getString(R.string.share_refer_eta_link_msg1)
                            + referCode + getString(R.string.share_refer_eta_link_msg2);

                    AppContextHolder.initialize(getActivity().getApplicationContext());
                    // Unlike the Twitter path, the link is not put in the text. It becomes the
                    // content URL, and the quote is a fixed "Refer a Friend" heading plus the
                    // message.
                    String finalMsg = "Refer a Friend\n" + referMessage;
                    ShareDialog shareDialog = new ShareDialog(getActivity());
                    ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                            .setQuote(finalMsg)
                            .setContentUrl(Uri.parse(ReferURL))
                            .build();
                    shareDialog.show(shareLinkContent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        btnShareAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //data, campaign, medium= other

                try {
                    logShare(null, referCode, "other");
                } catch (Exception e) {

                }

                try {

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);

                    shareIntent.setType("text/plain");

                    // Builds a query with link= set to the encoded signup URL, the code, an
                    // already-encoded suffix and the code again, followed by apn, ibi and isi
                    // parameters. This query is appended to the links host below.
                    String universalUrl = "?link="+URLEncoder.encode("https://www.transit-company.example/signup/", "UTF-8") + referCode + "%3Fdeeplink%3Dtransitapp%3A%2F%2Freferfriend%2F"+ referCode + "&apn=com.example.commuter&ibi=com.example.transitapp&isi=APP_STORE_ID";
                    String ReferURL = "https://links.transit-company.example/" + universalUrl;
                    String mustText = referMessage + "\n" + ReferURL;

                    // The amount gets a "$" prefix in the subject. The same body is supplied as
                    // both plain and HTML text.
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.refer_a_friend_mail_subject), "$"+referAmount));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, mustText);
                    shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, mustText);
                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.refer_a_friend)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        loadReferData();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView.
        getActivity().unregisterReceiver(referDataReceiver);
    }

    @Override
    public void onResume() {
        // Closes the progress dialog that the signup and login handlers leave showing when they
        // open RegisterActivity.
        try {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity.progressDialog != null && mainActivity.progressDialog.isShowing()) {
                mainActivity.progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    /**
     * Sends the same keys to two sinks: a Bundle for Firebase and a Map for the AppController
     * event client. "email_id" is added only when email is non-null, which only the email button
     * passes. Any error is swallowed, so logging never blocks a share.
     */
    private void logShare(String email, String referCode, String medium) {
        try {
            Map<String, Object> hashMap = new HashMap<>();

            Bundle bundle = new Bundle();

            if (email != null) {
                hashMap.put("email_id", email);

                bundle.putString("email_id", email);
            }
            hashMap.put("refer_code", referCode);
            hashMap.put("medium", medium);

            bundle.putString("refer_code", referCode);
            bundle.putString("medium", medium);

            analytics.logEvent(getString(R.string.analytics_share_refer_code), bundle);

            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_share_refer_code), hashMap);
        } catch (Exception e) {

        }
    }

    /**
     * Clears the addresses, enables the email button that the send disabled, and hides the
     * keyboard.
     */
    public void resetForm() {
        try {
            emailInput.setText("");
            shareEmailButton.setEnabled(true);
            shareEmailButton.setClickable(true);
            AppUtils appUtils = new AppUtils();
            appUtils.hideKeyboard(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing keys read as "". An empty code leaves the code label as it is, and an empty amount
     * is replaced by the default amount resource. Example: amount "10" shows "$10" in the coupon
     * detail for signed-in users, while guests get the guest text formatted with "10" and no "$".
     */
    public void loadReferData() {
        try {
            SharedPreferences sharedPreferences =
                    getActivity().getSharedPreferences("ObreTorReferPreferences", Context.MODE_PRIVATE);
            if (sharedPreferences!=null) {
                referCode = sharedPreferences.getString("referCode", "");
                referMessage = sharedPreferences.getString("referMsg", "");
                referAmount = sharedPreferences.getString("referAmount", "");

                if (referCode!=null && !referCode.equalsIgnoreCase("")) {
                    referCodeText.setText(referCode);
                }

                if (referAmount==null || referAmount.equalsIgnoreCase("")) {
                    referAmount = getString(R.string.refer_code_amount_default);
                }

                if (referAmount!=null && !referAmount.equalsIgnoreCase("")) {
                    if (isGuest){
                        String referFriendGuestText = String.format(getString(R.string.refer_friend_guest_text), referAmount);
                        guestReferAmount.setText(referFriendGuestText);
                    }else {
                        couponInfoText.setText(String.format(getString(R.string.refer_code_amount_detail), "$" + referAmount));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads only when "isReferDataFound" is true. A missing extra reads as false and is ignored.
     */
    public final BroadcastReceiver referDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                boolean isReferDataFound = intent.getBooleanExtra("isReferDataFound", false);

                if (isReferDataFound) {
                    loadReferData();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private boolean isInvalidEmail(String email) {
        Pattern pattern = Pattern.compile("^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return !matcher.matches();
    }
}
