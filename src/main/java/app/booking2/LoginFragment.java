/*
 * Runs the login screen of a registration host. It checks username and password input, where the
 * username is either an email or a phone number, then builds JSON bodies and hands them to
 * LoginHelper, LoginRequestHandler, EmailChecker, GuestLoginRequest or AuthFlow. onCreateView
 * binds the views through initViews. It then reads the launching intent's extras to decide which
 * sections show (guest login, terms, an initial error) and wires every click and text listener.
 * The comingFrom, roundTrip and voucherAction values read there are shared state: the login
 * requests carry them, and getRedirectPath uses comingFrom. Results come back through public
 * methods such as handleLoginResponse, loginWithFacebookToken, loginWithGoogleToken,
 * enableSocialButtons and the verification-text methods, which rearrange the same layouts.
 */
package app.booking2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.material.textfield.TextInputEditText;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.activity.SelectCountryCode;
import com.obretor.commuter.activity.WebViewActivity;
import com.obretor.commuter.models.MediaAttachment;
import com.obretor.commuter.models.ServerResponse;
import com.obretor.commuter.webservices.AppController;

import app.core.AppContextHolder;
import com.facebook.login.LoginManager;
import network.NetworkChecker;
import app.social.login.SocialLoginActivity;

import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.EventTracker;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.booking3.EmailChecker;
import app.booking3.AuthFlow;
import app.booking3.LoginRequestHandler;
import app.booking3.GuestLoginRequest;
import app.booking3.LoginHelper;

import org.json.JSONObject;

/**
 * The view fields below are assigned only in initViews, so any method that touches them must run
 * after onCreateView; clearErrors is the only method that checks them for null first.
 */
public class LoginFragment extends Fragment{

    RelativeLayout countryCodeLayout;
    TextView countryNameText,countryCodeText;
    TextInputEditText usernameInput, passwordInput,guestEmailInput;
    ImageView openEyeIcon,closeEyeIcon,facebookButton,googleButton,facebookContinueIcon,googleContinueIcon;
    TextView loginSubmitButton, forgotPasswordText,errorText,loginWithAnotherEmailText,verificationText,resendVerificationText;
    TextView guestContinueButton,tncText,guestSubmitButton,socialErrorText;
    LinearLayout guestLoginLayout,guestFormLayout,forkingLayout,socialLoginLayout,normalErrorLayout,normalLoginForm;

    /**
     * Dialing code without a plus sign, "1" until the country picker returns another. attemptLogin
     * puts it in front of phone input for the length check, and it is sent as country_code for
     * phone logins and verification requests.
     */
    String  countryCode = "1",countryShortName;
    private com.google.firebase.analytics.FirebaseAnalytics mFirebaseAnalytics;

    /**
     * isEmailValid becomes true as a side effect of isValidEmail matching, and nothing in this
     * fragment sets it back to false; it is forwarded to EmailChecker. roundTrip is read from the
     * launching intent.
     */
    boolean  isEmailValid, roundTrip;
    /**
     * comingFrom names the launching screen from the intent extras. It starts as an empty string
     * so the equalsIgnoreCase checks work when no extra is present. voucherAction stays null
     * unless the extras carry comingFromWhichScreen.
     */
    String comingFrom = "", voucherAction;

    /**
     * Created with the looper of the thread that constructs the fragment; it runs
     * resendDelayRunnable after the delay set in showVerificationTextDelayed.
     */
    private Handler handler = new Handler();
    /**
     * Posted with a delay, so it can run after the fragment has left its activity; the isAdded
     * check keeps it from touching the view then.
     */
    private Runnable resendDelayRunnable = new Runnable() {
        @Override
        public void run() {
            // Show the resend option only while the fragment is attached
            if (isAdded()) {
                resendVerificationText.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {

        // Reset errors.
        usernameInput.setError(null);
        passwordInput.setError(null);

        // Store values at the time of the login attempt.
        String email = usernameInput.getText().toString().trim();
        // Phone length is measured with the dialing code in front. Code "1" and input "5551234"
        // give "15551234", 8 characters, inside the accepted 6 to 15.
        String phone = countryCode+email;

        String password = passwordInput.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Set whenever the input has no "@", so any non-email entry is sent with country_code.
        boolean isphone = false;

        // Check the length of a phone number, if the user entered one.
        if(!email.contains("@")){
            isphone = true;
            // Errors stack. Input "12" with code "1" gives "112", shorter than 6, so the phone
            // error is set here. The later checks still run: "12" passes the digit pattern, and a
            // bad or empty password then moves focusView to the password field while the username
            // keeps this error.
            if (phone.length() > 15 || phone.length()<6 ) {
                usernameInput.setError(getResources().getString(R.string.enter_valid_phone_number));
                focusView = usernameInput;
                cancel = true;
            }
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            usernameInput.setError(getResources().getString(R.string.login_email_empty_error));
            focusView = usernameInput;
            cancel = true;
        } else if (!isValidEmail(email) && !email.matches("\\d+(?:\\.\\d+)?")) {

            if (!isValidEmail(email)) {
                usernameInput.setError(getString(R.string.error_invalid_email));
                focusView = usernameInput;
            } else if (!email.matches("\\d+(?:\\.\\d+)?")) {
                usernameInput.setError(getString(R.string.error_invalid_phone));
                focusView = usernameInput;
            }
            cancel = true;
        }else if (TextUtils.isEmpty(password) || !isValidPassword(password)) {
            if (TextUtils.isEmpty(password)) {
                passwordInput.setError(getResources().getString(R.string.login_password_empty_error));
                focusView = passwordInput;
            } else if (!isValidPassword(password)) {
                passwordInput.setError(getResources().getString(R.string.error_invalid_password));
                focusView = passwordInput;
            }
            cancel = true;
        }

        // focusView is non-null whenever cancel is true, because every branch that sets cancel
        // also assigns it.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            try {
                // The digest from AppUtils.sha256 replaces the trimmed password before it goes
                // into the request body.
                password = AppUtils.sha256(password);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
            // The login, Facebook and Google buttons stay disabled from here until
            // enableSocialButtons runs, which blocks repeated taps during the attempt.
            disableSocialButtons();

            JSONObject jsonObject = new JSONObject();
            try{

                // app_version is the installed package's versionName from PackageManager. A lookup
                // failure lands in the catch below, and no request is handed to LoginHelper.
                String appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0).versionName;
                // Stores the trimmed string that was validated.
                jsonObject.put("username",email);
                jsonObject.put("pass",password);
                // client_id is sent as the integer 2, the same value the Google token login uses.
                jsonObject.put("client_id",2);
                jsonObject.put("app_version",appVersion);
                if(isphone){
                    jsonObject.put("country_code",countryCode);
                }
                jsonObject.put("redirectPath",getRedirectPath());

                LoginHelper loginHelper = new LoginHelper(getActivity(),this);
                String value="";
                // value stays empty when countryCodeText reads "US" in any case. Otherwise it is
                // "+", the dialing code and the raw username text, e.g. code "44" and "7700900"
                // give "+447700900".
                if(!countryCodeText.getText().toString().equalsIgnoreCase("US"))
                    value= "+"+countryCode+usernameInput.getText();

                // LoginHelper gets this fragment along with the body, the prefixed number and the
                // launch state read in onCreateView.
                loginHelper.login(jsonObject,value,comingFrom,roundTrip,voucherAction);
            } catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Switches the screen to the forking layout. It hides the normal error views and social
     * buttons, fills socialErrorText from social_error_text with the message and the provider
     * name, and shows only the Facebook continue icon, whose click retries loginWithFacebook. On
     * API 24 and up Html.fromHtml takes the legacy-mode flag because the one-argument form is
     * deprecated there.
     */
    private void showFacebookError(String message){

        errorText.setVisibility(View.GONE);
        normalErrorLayout.setVisibility(View.GONE);
        socialLoginLayout.setVisibility(View.GONE);
        Spanned text = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            text = Html.fromHtml(String.format(getString(R.string.social_error_text),message,"Facebook"),Html.FROM_HTML_MODE_LEGACY);
        }else {
            text = Html.fromHtml(String.format(getString(R.string.social_error_text),message,"Facebook"));
        }

        socialErrorText.setText(text);
        forkingLayout.setVisibility(View.VISIBLE);
        guestLoginLayout.setVisibility(View.GONE);
        facebookContinueIcon.setVisibility(View.VISIBLE);
        googleContinueIcon.setVisibility(View.GONE);
    }

    /**
     * Marks the host as in the login flow before the network check, so the flag is set even when
     * offline. Analytics and button disabling sit in an inner try, so a failure there still lets
     * the LoginManager request run. The outer catch re-enables the buttons, which also covers a
     * host that is not a SocialLoginActivity.
     */
    private void loginWithFacebook(){

        try {
            ((SocialLoginActivity)getActivity()).setLoginFlow(true);
            if (NetworkChecker.isConnected(AppContextHolder.getContext())) {
                try {
                AnalyticsTracker tracker = new AnalyticsTracker(getActivity());
                tracker.logSocialButtonClick(1,false);
                disableSocialButtons();
                }catch (Exception e){e.printStackTrace();}
                // Requests the public_profile and email permissions from the Facebook SDK.
                LoginManager.getInstance().logIn(getActivity(), Arrays.asList("public_profile", "email"));
            } else {
                showNoInternetToast();
            }
        }catch (Exception e){
            enableSocialButtons();
            e.printStackTrace();
        }

    }

    /**
     * forgot password click
     */
    private void forgotPassword(){

        try{
            // Reset errors.
            usernameInput.setError(null);

            // Store values at the time of the login attempt.
            String email = usernameInput.getText().toString().trim();

            boolean cancel = false;
            View focusView = null;

            // Check for a valid email address.
            if (TextUtils.isEmpty(email)) {
                usernameInput.setError(getResources().getString(R.string.forgot_password_empty_error));
                focusView = usernameInput;
                cancel = true;
            }else if((!email.contains("@") && email.length()>15) || email.length()<6){
                usernameInput.setError(getResources().getString(R.string.enter_valid_phone_number));
                focusView = usernameInput;
                cancel = true;
            } else if (!isValidEmail(email) && !email.matches("\\d+(?:\\.\\d+)?")) {

                if (!isValidEmail(email)) {
                    usernameInput.setError(getString(R.string.enter_valid_email_ID));
                    focusView = usernameInput;
                } else if (!email.matches("\\d+(?:\\.\\d+)?")) {
                    usernameInput.setError(getString(R.string.enter_valid_phone_number));
                    focusView = usernameInput;
                }
                cancel = true;
            }

            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Only with a connection does it log the click, hide the keyboard and send the
                // verification request built from the current field text.
                if (NetworkChecker.isConnected(AppContextHolder.getContext())) {
                    AnalyticsTracker tracker = new AnalyticsTracker(getActivity());
                    tracker.logForgotLoginDetail(1);
                    AppUtils hideKeyboard = new AppUtils();
                    hideKeyboard.hideKeyboard(getActivity());
                    requestEmailVerification();
                } else {
                    Toast.makeText(AppContextHolder.getContext(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Maps the launching screen to a deep-link URL, which goes out as redirectPath with each login
     * body. The two ticket flows share one link, and every other value, including the empty
     * default, gets the last one; matching ignores case.
     */
    private String getRedirectPath(){

        if(comingFrom.equalsIgnoreCase("MyPassesFragment")){
           return "https://links.transit.example/?link=https://dev.transit.example?deeplink%3Dtransit://mypasses";
        }else if(comingFrom.equalsIgnoreCase("psngrListFlow") || comingFrom.equalsIgnoreCase("ticketFlow")){
            return "https://links.transit.example/?link=https://dev.transit.example?deeplink%3Dtransit://checkout";
        }else if(comingFrom.equalsIgnoreCase("Wallet")){
            return "https://links.transit.example/?link=https://dev.transit.example?deeplink%3Dtransit://wallet";
        }else if(comingFrom.equalsIgnoreCase("CouponFragment")){
            return "https://links.transit.example/?link=https://dev.transit.example?deeplink%3Dtransit://mycoupons";
        }else if(comingFrom.equalsIgnoreCase("SSPass")){
            return "https://links.transit.example/?link=https://dev.transit.example?deeplink%3Dtransit://sspass";
        }else {
            return "https://links.transit.example/?link=https://dev.transit.example?deeplink%3Dtransit://bookticketemail";
        }

    }

    /**
     * Validates the guest email with isValidEmail, which also sets isEmailValid, then posts the
     * email and a display name to GuestLoginRequest.
     */
    private void submitGuestEmail(){

        try {
            String email = guestEmailInput.getText().toString().trim();
            guestEmailInput.setError(null);

            if (email.equalsIgnoreCase("") || !isValidEmail(email)) {
                if (email.equalsIgnoreCase("")) {
                    guestEmailInput.setError(getString(R.string.enter_email_id_text));
                } else {
                    guestEmailInput.setError(getString(R.string.enter_valid_email_ID));
                }
                guestEmailInput.requestFocus();

            } else {
                if (NetworkChecker.isConnected(AppContextHolder.getContext())) {
                    AnalyticsTracker tracker = new AnalyticsTracker(getActivity());
                    tracker.logGuestEmailSubmit(email);
                    JSONObject jsonObject = new JSONObject();
                    String[] splitStr = email.split("@");
                    String name = splitStr[0];
                    jsonObject.put("email", email);
                    jsonObject.put("name", name);
                    GuestLoginRequest guestLoginRequest = new GuestLoginRequest(getActivity());
                    // Only comingFrom is passed on; the round-trip and voucher values are not part
                    // of the guest request.
                    guestLoginRequest.guestLogin(jsonObject,comingFrom);

                } else {
                   showNoInternetToast();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Firebase setup and every view lookup share one try, so an exception at any step leaves the
     * fields after it null.
     */
    private void initViews(View view){

        try {
            mFirebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.setCurrentScreen(getActivity(), getResources().getString(R.string.analytics_alogin_activity_title), null /* class override */);
            // Initializing the variables
            countryCodeLayout = view.findViewById(R.id.country_code_layout);
            countryNameText = view.findViewById(R.id.country_name);
            countryCodeText = view.findViewById(R.id.country_value);
            usernameInput = view.findViewById(R.id.userName);
            passwordInput = view.findViewById(R.id.password);
            openEyeIcon = view.findViewById(R.id.open_eye);
            closeEyeIcon = view.findViewById(R.id.close_eye);
            loginSubmitButton = view.findViewById(R.id.login_submit);
            forgotPasswordText = view.findViewById(R.id.forgot_password);
            facebookButton = view.findViewById(R.id.fb_button);
            googleButton = view.findViewById(R.id.google_button);
            facebookContinueIcon = view.findViewById(R.id.cnt_facebook);
            googleContinueIcon = view.findViewById(R.id.cnt_google);
            guestLoginLayout = view.findViewById(R.id.guest_login_layout);
            guestContinueButton = view.findViewById(R.id.ctn_guest_submit);
            guestFormLayout = view.findViewById(R.id.guest_form);
            guestEmailInput = view.findViewById(R.id.guest_email);
            guestSubmitButton = view.findViewById(R.id.guest_submit);
            forkingLayout = view.findViewById(R.id.forking_layout);
            normalLoginForm = view.findViewById(R.id.normal_login_form);
            socialLoginLayout = view.findViewById(R.id.social_login_layout);
            errorText = view.findViewById(R.id.error_text);
            loginWithAnotherEmailText = view.findViewById(R.id.loginWithAnthEmail);
            normalErrorLayout = view.findViewById(R.id.normal_error_layout);
            socialErrorText = view.findViewById(R.id.social_error_text);
            tncText = view.findViewById(R.id.tnc_text);
            verificationText= view.findViewById(R.id.verification_tv);
            resendVerificationText = view.findViewById(R.id.resend_verification_tv);
            // Hidden until resendDelayRunnable fires.
            resendVerificationText.setVisibility(View.GONE);

            String ResendVerificationText = getString(R.string.email_re_verification);
            Spannable spannable = new SpannableString(ResendVerificationText);

            // Find the start and end index for "Resend now"
            int startIndex = ResendVerificationText.indexOf("Resend now");
            int endIndex = startIndex + "Resend now".length();

            // Make "Resend now" bold
            spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Make "Resend now" a darker color
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#242424")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Set the spannable text to the TextView
            resendVerificationText.setText(spannable);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showNoInternetToast(){
        Toast toast = Toast.makeText(AppContextHolder.getContext(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG);
        // Offsets the toast 680 pixels down from the top edge, centred horizontally.
        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL,0,680);
        toast.show();
    }

    /**
     * This method is used for checking password is valid or not
     * @param password
     **/
    private boolean isValidPassword(String password) {
        // Accepts any password of six or more characters; the content is not checked.
        return password.length() > 5;
    }

    // Cancel dialog
    private static void cancelDialog(DialogInterface dialog, int id) {
        // Shared click action for dialog buttons that only dismiss.
        dialog.cancel();
    }

    /**
     * Despite the name, it also disables the email login button; enableSocialButtons reverses
     * exactly these six calls.
     */
    private void disableSocialButtons(){
        loginSubmitButton.setEnabled(false);
        loginSubmitButton.setClickable(false);
        facebookButton.setEnabled(false);
        facebookButton.setClickable(false);
        googleButton.setEnabled(false);
        googleButton.setClickable(false);
    }

    /**
     * Analytics and the attribution event are sent before attemptLogin validates. They record
     * every tap made while online, including taps whose input is then rejected.
     */
    private void trackLoginAndSubmit(){

        try {
            if (NetworkChecker.isConnected(AppContextHolder.getContext())) {
                    AnalyticsTracker loginTracker = new AnalyticsTracker(getActivity());
                    loginTracker.logLoginClick(true);
                    String email = usernameInput.getText().toString().trim();
                    // The value from getSessionToken is what goes out as appVersion here, whereas
                    // attemptLogin reads the package versionName.
                    String appVersion = AppController.getInstance().getSessionToken();
                    AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
                    adjustEvent.addCallbackParameter("username", email);
                    adjustEvent.addCallbackParameter("clientid", "2");
                    adjustEvent.addCallbackParameter("appVersion", appVersion);
                    Adjust.trackEvent(adjustEvent);
                    attemptLogin();
            } else {
                Toast.makeText(AppContextHolder.getContext(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Shows the generic error and locks the username field. The message replaces the typed
     * username, the password is cleared, and the field is greyed and disabled until the
     * another-email link restores it; the social and guest sections are hidden.
     */
    private void showNormalError(String message){

        errorText.setVisibility(View.VISIBLE);
        errorText.setText(getResources().getString(R.string.normal_error_text));
        usernameInput.setText(message);
        passwordInput.setText("");
        usernameInput.setTextColor(ContextCompat.getColor(getActivity(),R.color.color_48515151));
        usernameInput.setClickable(false);
        usernameInput.setEnabled(false);

        normalErrorLayout.setVisibility(View.VISIBLE);
        socialLoginLayout.setVisibility(View.GONE);
        forkingLayout.setVisibility(View.GONE);
        guestLoginLayout.setVisibility(View.GONE);
        facebookContinueIcon.setVisibility(View.GONE);
        googleContinueIcon.setVisibility(View.GONE);
    }

    private void requestEmailVerification() {
        JSONObject jsonObject= new JSONObject();
        try {
            // emailId is the field's text object as typed, untrimmed, while the "@" test below
            // uses the trimmed string. country_code is added only when that test fails and the
            // country label is not empty.
            jsonObject.put("emailId", usernameInput.getText());
            if(!usernameInput.getText().toString().trim().contains("@") && !countryCodeText.getText().toString().equalsIgnoreCase(""))
                jsonObject.put("country_code", countryCode);
            EmailChecker emailChecker = new EmailChecker(getActivity());
            emailChecker.checkEmail(jsonObject,isEmailValid);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears both field errors as a side effect, then requires the same email pattern as
     * isValidEmail plus a password of at least six characters. Unlike isValidEmail, it leaves
     * isEmailValid untouched.
     */
    private boolean isValidEmailAndPassword(String password, String email) {
        // Reset errors.
        usernameInput.setError(null);
        passwordInput.setError(null);
        // Check for a valid email, if the user entered one.
        String regex = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern;
        Matcher matcher;
        pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(email);
        return !TextUtils.isEmpty(email) && matcher.matches() && !TextUtils.isEmpty(password) && password.length()>=6;
    }

    /**
     * Reports the failure in a plain dialog with a single OK button, not through the forking
     * layout that showGoogleError and showFacebookError use.
     */
    private void showAppleLoginError(String message){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(getString(R.string.appleLoginErrorMsg,message));
        alertDialog.setPositiveButton(R.string.ok_alert, (dialog, id) ->
                cancelDialog(dialog, id));
        alertDialog.show();
    }

    public boolean isValidEmail(String email){

        boolean valid = false;
        String regex = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern;
        Matcher matcher;
        pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(email);
        if(matcher.matches()){
            valid = true;
            isEmailValid = true;
        }
        return valid;
    }

    /**
     * Checks for null so it can be called before onCreateView has bound the fields.
     */
    public void clearErrors(){

        if(usernameInput != null && passwordInput != null){
            // Reset errors.
            usernameInput.setError(null);
            passwordInput.setError(null);
        }
    }

    /**
     * Login error handling
     * @param email
     * @param mediumCode
     * @param isSigninFlow
     * @param isLoginFlow
     */
    void handleLoginError(String email, int mediumCode, boolean isSigninFlow, boolean isLoginFlow){

        try {
            // The link's text doubles as state. Its click handler in onCreateView compares it with
            // login_another_email_text to choose between resetting this form and switching tabs.
            loginWithAnotherEmailText.setVisibility(View.VISIBLE);
            if (isLoginFlow) {
                loginWithAnotherEmailText.setText(getResources().getString(R.string.login_another_email_text));
            } else {
                loginWithAnotherEmailText.setText(getResources().getString(R.string.signup_another_email_text));
            }
            // Each known code picks a display: 4 the Google forking view, 3 the Facebook one, 5
            // the dialog, 1 the locked normal form. Any other code, including the 0 that
            // handleLoginResponse uses when medium_code is missing, leaves only the link shown
            // above.
            switch (mediumCode){

                case 4:
                    showGoogleError(email);
                    break;
                case 3:
                    showFacebookError(email);
                    break;
                case 5:
                    showAppleLoginError(email);
                    break;
                case 1:
                    showNormalError(email);
                    break;
            }
            // The ticket flows keep the guest option visible, overriding the GONE set by the
            // Google and Facebook views.
            if (comingFrom.equalsIgnoreCase("ticketFlow") || comingFrom.equalsIgnoreCase("psngrListFlow")) {
                guestLoginLayout.setVisibility(View.VISIBLE);
            }
            // The cast to RegisterActivity is inside the try, so a host of another type only skips
            // the tab change.
            if(isSigninFlow){
               ((RegisterActivity)getActivity()).selectTab(0,false);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the medium code and email of a login response and shows the matching error
     * @param loginResponse
     * @param isSigninFlow
     * @param isLoginFlow
     */

    public void handleLoginResponse(JSONObject loginResponse, boolean isSigninFlow, boolean isLoginFlow){

        // Missing keys fall back to an empty email and code 0; a response with only "email" still
        // reaches handleLoginError but shows no provider-specific view.
        try {
            String email = "";
            int mediumCode = 0;
            if(loginResponse.has("medium_code"))
                mediumCode = loginResponse.getInt("medium_code");
            if(loginResponse.has("email"))
                email = loginResponse.getString("email");

            handleLoginError(email,mediumCode,isSigninFlow, isLoginFlow);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     *  Api call for facebook login
     *
     */
    public void loginWithFacebookToken() {

        // Builds the body from the settings object AppController holds. Its token goes in as email
        // when present, its message as access_token and its code as id, plus the session token as
        // app_version, the client_id resource and the redirect path. LoginRequestHandler then
        // posts it to the Facebook login endpoint, tagged "facebook".
        try {
                JSONObject jsonObject = new JSONObject();
                ServerResponse serverResponse = AppController.getInstance().getSettings();
                if (serverResponse.getToken() != null)
                    jsonObject.put("email", serverResponse.getToken());
                jsonObject.put("app_version", AppController.getInstance().getSessionToken());
                jsonObject.put("client_id", getResources().getString(R.string.client_id));
                jsonObject.put("access_token", serverResponse.getMessage());
                jsonObject.put("id", serverResponse.getCode());
                jsonObject.put("redirectPath",getRedirectPath());
            LoginRequestHandler loginRequestHandler = new LoginRequestHandler(getActivity(), this,null, serverResponse.getToken(),true,null);
            loginRequestHandler.postLogin("https://api.transit.example/transit/wsapi/auth/v2/login/fb", jsonObject, comingFrom, roundTrip, voucherAction,"facebook");


        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     *  Google login with api call
     *
     */
    public void loginWithGoogleToken() {

        // Same shape as the Facebook call, but it reads the account object: mime type as email
        // when present, file name as access_token, source id as id. client_id is the integer 2
        // instead of a string resource.
        try {
            JSONObject jsonObject = new JSONObject();
            MediaAttachment mediaAttachment = AppController.getInstance().getAccount();
            if (mediaAttachment.getMimeType() != null)
                jsonObject.put("email",mediaAttachment.getMimeType());
            jsonObject.put("access_token", mediaAttachment.getFileName());
            jsonObject.put("id",mediaAttachment.getSourceId());
            jsonObject.put("app_version", AppController.getInstance().getSessionToken());
            jsonObject.put("client_id",2);
            jsonObject.put("redirectPath",getRedirectPath());

            LoginRequestHandler loginRequestHandler = new LoginRequestHandler(getActivity(),this,null,mediaAttachment.getMimeType(),true,null);
            loginRequestHandler.postLogin("https://api.transit.example/transit/wsapi/auth/v2/login/google",jsonObject,comingFrom,roundTrip,voucherAction,"google");

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Mirrors showFacebookError with the provider name "Google" and the Google continue icon,
     * whose click retries loginWithGoogle.
     */
    private void showGoogleError(String message){

        errorText.setVisibility(View.GONE);
        normalErrorLayout.setVisibility(View.GONE);
        socialLoginLayout.setVisibility(View.GONE);
        forkingLayout.setVisibility(View.VISIBLE);

        Spanned text = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            text = Html.fromHtml(String.format(getString(R.string.social_error_text),message,"Google"),Html.FROM_HTML_MODE_LEGACY);
        }else {
            text = Html.fromHtml(String.format(getString(R.string.social_error_text),message,"Google"));
        }
        socialErrorText.setText(text);

        guestLoginLayout.setVisibility(View.GONE);
        facebookContinueIcon.setVisibility(View.GONE);
        googleContinueIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike loginWithFacebook, the analytics call has no try of its own. A failure there reaches
     * the outer catch, which re-enables the buttons and skips signIn on the SocialLoginActivity
     * host.
     */
    private void loginWithGoogle(){
        try {

            ((SocialLoginActivity)getActivity()).setLoginFlow(true);
            if (NetworkChecker.isConnected(AppContextHolder.getContext())) {
                disableSocialButtons();
                AnalyticsTracker tracker = new AnalyticsTracker(getActivity());
                tracker.logSocialButtonClick(1,true);
                ((SocialLoginActivity)getActivity()).signIn();
            } else {
                showNoInternetToast();
            }

        }catch (Exception e){
            enableSocialButtons();
            e.printStackTrace();
        }
    }

    /**
     * Re-enables the three buttons that disableSocialButtons turned off; in this class it runs on
     * social-login exceptions and when the signup dialog is cancelled.
     */
    public void enableSocialButtons(){
        loginSubmitButton.setEnabled(true);
        loginSubmitButton.setClickable(true);
        facebookButton.setEnabled(true);
        facebookButton.setClickable(true);
        googleButton.setEnabled(true);
        googleButton.setClickable(true);
    }


    public void showVerificationText(){
        // Does nothing once the fragment is no longer added.
        if (isAdded()) {
            verificationText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the verification notice now and schedules resendDelayRunnable 60 seconds later; each
     * call posts a separate runnable.
     */
    public void showVerificationTextDelayed() {
        verificationText.setVisibility(View.VISIBLE);

        // Post a delayed runnable to show resendVerificationText after 60 seconds
        handler.postDelayed(resendDelayRunnable, 60000); // 60000 milliseconds = 60 seconds
    }

    /**
     * Asks whether to sign up with the entered details. A valid email and password pick the email
     * wording; otherwise the input is shown as a phone number, e.g. code "44" and "7700900" become
     * "+44 7700900". The dialog cannot be cancelled by back or outside taps, so it closes only
     * through one of its two buttons.
     */
    public void showSignupConfirmDialog(){

        try{
            String password = passwordInput.getText().toString().trim();
            String email = usernameInput.getText().toString().trim();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            Spanned text = null;
            if(isValidEmailAndPassword(password,email)){
                String msg = String.format(getActivity().getResources().getString(R.string.signup_via_login_email_msg),email);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    text = Html.fromHtml(msg,Html.FROM_HTML_MODE_LEGACY);
                }else {
                    text = Html.fromHtml(msg);
                }
            }else {
                String msg = String.format(getActivity().getResources().getString(R.string.signup_via_login_phone_msg),"+"+countryCode+" "+email);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    text = Html.fromHtml(msg,Html.FROM_HTML_MODE_LEGACY);
                }else {
                    text = Html.fromHtml(msg);
                }
            }

            builder.setMessage(text);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    // Cancelling restores the buttons that were disabled before the login attempt.
                    enableSocialButtons();
                }
            });

            builder.setPositiveButton(R.string.signup_via_login_confirm_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Confirming passes the trimmed email and plain password, captured when the
                    // dialog was built, to RegisterActivity's tab 1. A failed cast is caught, so
                    // the dialog still closes.
                    try {
                        ((RegisterActivity)getActivity()).showTab(1,email,password);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialogInterface.cancel();
                }
            });
            builder.show();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 11 is the request code used when countryCodeLayout starts SelectCountryCode; both places
        // must keep the same number.
        if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    String result = data.getStringExtra("countryCode");
                    // The picker returns the code without a plus. The label gets " +" in front,
                    // e.g. "44" shows as " +44", while countryCode stays "44" for requests.
                    countryCode = result;
                    countryShortName = data.getStringExtra("countryShortName");
                    countryNameText.setText(countryShortName);
                    countryCodeText.setText(" +" + countryCode);
                } catch (Exception e) {

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Registers this fragment with the host's listeners as soon as it is created. The cast is
        // not wrapped in a try, so a host other than RegisterActivity fails here.
        super.onCreate(savedInstanceState);
        ((RegisterActivity)getActivity()).setListeners(this,null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.login_fragment, container, false);

        // Views must be bound before the extras are applied and the listeners below are set.
        initViews(rootView);

        // Launch state comes from the activity's intent, not fragment arguments. Without a
        // comingFromWhichScreen key, comingFrom stays empty and the guest section keeps its layout
        // visibility.
        Bundle bundle = getActivity().getIntent().getExtras();
        EventTracker.track(AppContextHolder.getContext(), "Login");
        if(bundle != null && bundle.containsKey("comingFromWhichScreen")){
            comingFrom = bundle.getString("comingFromWhichScreen","");
             roundTrip = bundle.getBoolean("isRoundTrip",false);
             voucherAction = bundle.getString("voucherAction","");

           // Ticket flows show the terms and the guest option; a gstEmail extra opens the guest
           // form directly with the address filled in.
           if(comingFrom.equalsIgnoreCase("ticketFlow") || comingFrom.equalsIgnoreCase("psngrListFlow")){
                rootView.findViewById(R.id.termncondition).setVisibility(View.VISIBLE);
                guestLoginLayout.setVisibility(View.VISIBLE);
                String gstEmail = bundle.getString("gstEmail",null);
                if(gstEmail != null) {
                    guestContinueButton.setVisibility(View.GONE);
                    guestFormLayout.setVisibility(View.VISIBLE);
                    guestEmailInput.setText(gstEmail);
                }
           }else if(comingFrom.equalsIgnoreCase("MyPassesFragment") || comingFrom.equalsIgnoreCase("CouponFragment")
                    || comingFrom.equalsIgnoreCase("RequstARouteFragment") || comingFrom.equalsIgnoreCase("MyRequestFragment")
                    || comingFrom.equalsIgnoreCase("ReferFriendFragment") || comingFrom.equalsIgnoreCase("NotificationFragment")
                    || comingFrom.equalsIgnoreCase("Wallet") || comingFrom.equalsIgnoreCase("SettingFragment")
                    || comingFrom.equalsIgnoreCase("SuperSaverFragment") || comingFrom.equalsIgnoreCase("voucherListing")){

               // For these screens the forking extra can ask for an initial error view. It runs
               // only with an email, a positive code and a code other than 2, and always as a
               // login rather than sign-in flow.
               int mediumCode = bundle.getInt("forking",0);
               String email = bundle.getString("gstEmail",null);
               if(email != null && mediumCode > 0 && mediumCode != 2){
                   guestLoginLayout.setVisibility(View.GONE);
                   handleLoginError(email,mediumCode,false,true);
               }

           }else {
            // Any other launching screen hides the guest option.
            guestLoginLayout.setVisibility(View.GONE);
           }
        }

        // Reveals the guest email form in place of the continue button.
        guestContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guestContinueButton.setVisibility(View.GONE);
                guestFormLayout.setVisibility(View.VISIBLE);
            }
        });

        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgotPassword();
            }
        });

        tncText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The same source value is logged twice: as a Bundle to Firebase Analytics and as
                // a map through AppController's pushEvent call.
                Map<String,Object> tcUrlMap = new HashMap<>();
                Bundle tc = new Bundle();
                tcUrlMap.put("source",getString(R.string.analytics_tnc_login));
                tc.putString("source",getString(R.string.analytics_tnc_login));
                mFirebaseAnalytics.logEvent(getString(R.string.analytics_terms_conditions),tc);
                AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_terms_conditions),tcUrlMap);

                // WebViewActivity receives a page key, not a full URL, under the "url" extra.
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", "termsandconditions");
                intent.putExtra("title", "Terms and conditions");
                startActivity(intent);
            }
        });

        loginSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // If no view has focus, getCurrentFocus returns null and the empty catch skips
                    // hiding the keyboard; the login still proceeds.
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {

                }
                trackLoginAndSubmit();
            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginWithFacebook();
            }
        });

        // The continue icons retry the same provider login as the main buttons.
        facebookContinueIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginWithFacebook();
            }
        });

        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginWithGoogle();
            }
        });

        googleContinueIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginWithGoogle();
            }
        });

        guestSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitGuestEmail();
            }
        });
        countryCodeLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),SelectCountryCode.class);
                // The result is handled in onActivityResult under request code 11.
                startActivityForResult(intent, 11);
            }
        });

        // The open-eye click masks the password and shows the closed-eye icon; the closed-eye
        // click below reveals it.
        openEyeIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                closeEyeIcon.setVisibility(View.VISIBLE);
                openEyeIcon.setVisibility(View.GONE);
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // After the input type changes, the cursor is put back after the last character
                // and the username field's typeface is reapplied so both fields match.
                passwordInput.setSelection(passwordInput.getText().length());
                passwordInput.setTypeface(usernameInput.getTypeface());
            }
        });
        closeEyeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeEyeIcon.setVisibility(View.GONE);
                openEyeIcon.setVisibility(View.VISIBLE);
                passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                passwordInput.setSelection(passwordInput.getText().length());
                passwordInput.setTypeface(usernameInput.getTypeface());
            }
        });

        loginWithAnotherEmailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Branches on the link's current text, set by handleLoginError. The login wording
                // unlocks and clears both fields and restores the social section; the signup
                // wording sends the user to tab 1 through RegisterActivity.
                if(loginWithAnotherEmailText.getText().toString().equalsIgnoreCase(getResources().getString(R.string.login_another_email_text))) {
                    new AnalyticsTracker(getActivity()).logAnotherEmailClick(true);
                    errorText.setVisibility(View.GONE);
                    usernameInput.setText("");
                    usernameInput.setTextColor(getResources().getColor(R.color.color_515151));
                    usernameInput.setClickable(true);
                    usernameInput.setEnabled(true);
                    passwordInput.setText("");
                    passwordInput.setTextColor(getResources().getColor(R.color.color_515151));
                    passwordInput.setClickable(true);
                    passwordInput.setEnabled(true);
                    normalErrorLayout.setVisibility(View.VISIBLE);
                    socialLoginLayout.setVisibility(View.VISIBLE);
                    forkingLayout.setVisibility(View.GONE);
                    guestLoginLayout.setVisibility(View.GONE);
                    facebookContinueIcon.setVisibility(View.GONE);
                    googleContinueIcon.setVisibility(View.GONE);
                    loginWithAnotherEmailText.setVisibility(View.GONE);
                }else {
                    new AnalyticsTracker(getActivity()).logAnotherEmailClick(false);
                    ((RegisterActivity)getActivity()).selectTab(1,true);
                }
            }
        });

        // Shows the country-code picker only while the input looks like a phone number.
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The terms row is hidden at the start of each edit and shown again in
                // afterTextChanged, so after any edit it is visible whatever the launch flow.
                rootView.findViewById(R.id.termncondition).setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                try {

                    String email = usernameInput.getText().toString().trim();
                    rootView.findViewById(R.id.termncondition).setVisibility(View.VISIBLE);
                    if (email.length() > 0) {
                        if (email.substring(0, 1).matches("[0-9]")) {
                            countryCodeLayout.setVisibility(View.VISIBLE);
                            if (email.contains("@")) {
                                countryCodeLayout.setVisibility(View.GONE);
                                usernameInput.setFilters(new InputFilter[]{});
                            } else if (email.matches("[0-9]+")) {
                                countryCodeLayout.setVisibility(View.VISIBLE);
                            } else {
                                countryCodeLayout.setVisibility(View.GONE);

                            }
                        } else {
                            countryCodeLayout.setVisibility(View.GONE);
                            usernameInput.setFilters(new InputFilter[]{});
                        }
                    } else {
                        countryCodeLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        resendVerificationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Swaps the resend link for the notice and asks AuthFlow to resend to the trimmed
                // username; requireNonNull throws before AuthFlow is created if getText returns
                // null.
                verificationText.setVisibility(View.VISIBLE);
                resendVerificationText.setVisibility(View.GONE);
                String email = Objects.requireNonNull(usernameInput.getText()).toString().trim();
                AuthFlow authFlow = new AuthFlow(getActivity(), LoginFragment.this);
                authFlow.resendVerification(email);
            }
        });

        return rootView;
    }
}
