/*
 * Collects the missing pieces of a sign-up, chiefly an email and optionally a referral code, after
 * a social login or a deep link, then sends the matching register or login request. onCreate reads
 * intent extras and lays out one of three screen variants. It then prefills the email from the
 * Google or Facebook data that AppController holds. The sign-up button sends a Google or Facebook
 * registration when the shared user object is flagged, and otherwise a plain email and password
 * registration. Each request goes to LoginHandler, LoginRequestHandler or AuthFlow, which report
 * back through this activity's public methods.
 */
package com.obretor.commuter.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.models.MediaAttachment;
import com.obretor.commuter.models.RouteMapInfo;
import com.obretor.commuter.models.ServerResponse;
import com.obretor.commuter.webservices.AppController;

import network.NetworkChecker;

import com.facebook.login.LoginManager;

import app.social.login.SocialLoginActivity;

import app.util.AnalyticsTracker;
import app.util.AppUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.booking3.AuthFlow;
import app.booking3.LoginRequestHandler;
import app.booking3.LoginHandler;

import org.json.JSONObject;

public class FbEmailMissingActivity extends SocialLoginActivity {

    /**
     * Filled from intent extras in onCreate and passed unchanged into every login or register call
     * so the next screen knows where the flow started.
     */
    String voucherAction;
    boolean isRoundTrip, deeplinkFlow, missingEmail;
    TextInputEditText emailEditText, referCodeEditText, passwordEditText;
    /**
     * Read once, when the activity is constructed, from the AppController singleton; the value
     * returned by getMimeType() is what this class uses as the Google email, and isSelected()
     * marks a pending Google sign-up.
     */
    MediaAttachment googleUser = AppController.getInstance().getAccount();
    /**
     * Also taken from AppController at construction; getToken() is used as the Facebook email,
     * getMessage() as the access token, getPayload() as profile data, and isSuccess() marks a
     * pending Facebook sign-up.
     */
    ServerResponse facebookUser = AppController.getInstance().getSettings();
    ImageView fbButton, googleButton, enablePasswordIcon, disablePasswordIcon;
    TextView signupButton;
    private FirebaseAnalytics analytics2;
    /**
     * Shared between validateEmail, which sets it on failure, and the sign-up click handler, which
     * then moves focus to it.
     */
    View focusView = null;
    /**
     * Stays empty when the extra is absent; the social sign-up paths then fall back to
     * "MyProfileFragment", while the password path passes the empty string on.
     */
    String comingFromScreen = "";

    /**
     * Starts the Facebook SDK login, asking for the public_profile and email read permissions, but
     * only when a network is available; otherwise it shows the connection toast.
     */
    private void loginWithFacebook() {
        try {
            if (NetworkChecker.isNetworkAvailable(getApplicationContext())) {
                try {
                    // Locks the sign-up and both social buttons so a second tap cannot start a
                    // parallel login while this one is in progress.
                    disableSocialButtons();
                    new AnalyticsTracker(FbEmailMissingActivity.this).logSocialButtonClick(3, false);
                    LoginManager.getInstance().logInWithReadPermissions(FbEmailMissingActivity.this,
                            Arrays.asList("public_profile", "email"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showConnectionError();
            }
        } catch (Exception e) {
            enableSocialButtons();
            e.printStackTrace();
        }
    }

    /**
     * Same guard and button locking as the Facebook path, then hands off to signIn(); the boolean
     * passed to logSocialButtonClick is true for Google and false for Facebook throughout this
     * class.
     */
    private void loginWithGoogle() {
        try {
            if (NetworkChecker.isNetworkAvailable(getApplicationContext())) {
                disableSocialButtons();
                new AnalyticsTracker(FbEmailMissingActivity.this).logSocialButtonClick(3, true);
                signIn();
            } else {
                showConnectionError();
            }
        } catch (Exception e) {
            enableSocialButtons();
            e.printStackTrace();
        }
    }

    private void showConnectionError() {
        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG);
        // Pins the toast near the top of the screen, 680 pixels below the top edge and centred
        // horizontally.
        toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 680);
        toast.show();
    }

    /**
     * Picks one of three layouts. A deep link with a missing email shows only the email form. A
     * deep link without one shows social buttons and a "create password" field. Any non-deep-link
     * entry shows only the email form with the current-password hint and no referral field. It
     * then tags the analytics screen and prefills the email.
     */
    private void updateScreenForState(boolean deeplinkFlow, boolean missingEmail) {
        try {
            LinearLayout socialSignupLayout = findViewById(R.id.social_signup_layout);
            LinearLayout passwordSection = findViewById(R.id.password_section);
            View missingEmailView = findViewById(R.id.missingEmailDeepView);
            TextInputLayout referCodeSection = findViewById(R.id.refer_code_section);

            if (deeplinkFlow) {
                if (missingEmail) {
                    socialSignupLayout.setVisibility(View.GONE);
                    passwordSection.setVisibility(View.GONE);
                    missingEmailView.setVisibility(View.VISIBLE);
                    signupButton.setText(this.getResources().getString(R.string.finish_sign_up_text));
                } else {
                    passwordEditText.setHint(this.getResources().getString(R.string.create_password_text));
                    socialSignupLayout.setVisibility(View.VISIBLE);
                    passwordSection.setVisibility(View.VISIBLE);
                    missingEmailView.setVisibility(View.GONE);
                    signupButton.setText(this.getResources().getString(R.string.sign_up));
                }
                analytics2.setCurrentScreen(this, getResources().getString(R.string.deeplink_signup_screen), null /* class override */);

                // A deep link can carry a referral code in the stored profile; when getStopId() is
                // non-null it is shown, filled in and locked. With no such value the referral
                // section keeps its layout default.
                RouteMapInfo Routemap = AppController.getInstance().getProfile();
                if (Routemap != null && Routemap.getStopId() != null) {
                    referCodeSection.setVisibility(View.VISIBLE);
                    referCodeEditText.setText(Routemap.getStopId());
                    referCodeEditText.setClickable(false);
                    referCodeEditText.setEnabled(false);
                }
            } else {
                // Non-deep-link entry always hides the referral section, so any referral code sent
                // from this screen is whatever the hidden field holds.
                analytics2.setCurrentScreen(this, getResources().getString(R.string.email_missing_screen), null /* class override */);
                passwordEditText.setHint(this.getResources().getString(R.string.prompt_current_password));
                referCodeSection.setVisibility(View.GONE);
                socialSignupLayout.setVisibility(View.GONE);
                passwordSection.setVisibility(View.GONE);
                missingEmailView.setVisibility(View.VISIBLE);
                signupButton.setText(this.getResources().getString(R.string.finish_sign_up_text));
            }

            // Google data takes precedence. A non-empty Google email fills the field and locks it.
            // Facebook data locks the field only when its email is non-empty, and otherwise
            // leaves it editable.
            if (googleUser != null && googleUser.getMimeType() != null) {
                if (googleUser.getMimeType() != null && !googleUser.getMimeType().equalsIgnoreCase("")) {
                    emailEditText.setText(googleUser.getMimeType());
                    emailEditText.setClickable(false);
                    emailEditText.setEnabled(false);
                }
            } else if (facebookUser != null && facebookUser.getToken() != null) {
                if (facebookUser.getToken() != null && !facebookUser.getToken().equalsIgnoreCase("")) {
                    emailEditText.setText(facebookUser.getToken());
                    emailEditText.setEnabled(false);
                    emailEditText.setClickable(false);
                } else {
                    emailEditText.setEnabled(true);
                    emailEditText.setClickable(true);
                }
            }
        } catch (Exception e) {
            // Any exception, for example a view absent from the layout, ends the remaining updates
            // silently, so later visibility and prefill steps are skipped.
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of enableSocialButtons; both touch the same three views so their states stay in
     * step.
     */
    private void disableSocialButtons() {
        signupButton.setEnabled(false);
        signupButton.setClickable(false);
        fbButton.setEnabled(false);
        fbButton.setClickable(false);
        googleButton.setEnabled(false);
        googleButton.setClickable(false);
    }

    /**
     * Returns true when the email and password pass. Checks run in order (empty email, bad email
     * format, empty password, password under 6 characters), and only the first failure gets an
     * error and focus.
     */
    private boolean validateSignupFields(String password, String username) {
        emailEditText.setError(null);
        passwordEditText.setError(null);

        boolean cancel = false;
        // A local variable that shadows the field of the same name, so this method never changes
        // the focus target used by the click handler.
        View focusView = null;

        String emailMatcher = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(emailMatcher, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(username);

        if (TextUtils.isEmpty(username)) {
            emailEditText.setError(getResources().getString(R.string.signup_email_empty_error));
            focusView = emailEditText;
            cancel = true;
        } else if (!matcher.matches()) {
            emailEditText.setError(getResources().getString(R.string.enter_valid_email_ID));
            focusView = emailEditText;
            cancel = true;
        } else if (TextUtils.isEmpty(password)) {
            passwordEditText.setError(getResources().getString(R.string.signup_password_empty_error));
            focusView = passwordEditText;
            cancel = true;
        } else if (password.length() < 6) {
            passwordEditText.setError(getResources().getString(R.string.error_invalid_password));
            focusView = passwordEditText;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        }
        return !cancel;
    }


    /**
     * Returns true when the trimmed email does NOT match, so callers treat true as a failure. On
     * failure it sets the field error and points the shared focusView at the email field.
     */
    boolean validateEmail() {
        boolean validationStatus = false;
        String email = emailEditText.getText().toString().trim();
        String emailMatcher = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(emailMatcher, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);

        // An input of "  " trims to empty and fails the pattern here, so whitespace-only input
        // reports the invalid-email message rather than the empty-email one.
        if (!matcher.matches()) {
            emailEditText.setError(getResources().getString(R.string.error_invalid_email));
            focusView = emailEditText;
            validationStatus = true;
        }
        return validationStatus;
    }

    /**
     * Builds a Facebook registration body from the current AppController settings, fetched fresh
     * rather than from the field. It logs the sign-up click first, then submits to the Facebook
     * register endpoint through LoginHandler. Reached from the confirm button of showSignupDialog
     * when loginType is 2.
     */
    public void registerFacebookUser() {

        try {
            JSONObject jsonObject = new JSONObject();
            ServerResponse facebookUser = AppController.getInstance().getSettings();
            String referCode = referCodeEditText.getText().toString().trim();
            new AnalyticsTracker(FbEmailMissingActivity.this).logSignupClick(3,
                    facebookUser.getToken(), "fb", referCode);

            jsonObject.put("app_version", AppController.getInstance().getSessionToken());
            jsonObject.put("client_id", 2);
            jsonObject.put("refer_code", referCode);
            if (facebookUser.getToken() != null) {
                jsonObject.put("email", facebookUser.getToken());
            }
            // The stored Facebook payload is sent as-is under "data"; the email is added at the
            // top level only when getToken() is non-null.
            jsonObject.put("data", facebookUser.getPayload());
            jsonObject.put("access_token", facebookUser.getMessage());
            LoginHandler loginHandler = new LoginHandler(FbEmailMissingActivity.this, false);
            loginHandler.submitLogin("https://api.commuter.example/commuter/wsapi/auth/v2/register/fb", jsonObject, comingFromScreen, isRoundTrip, voucherAction, "facebook");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a Facebook login through LoginRequestHandler. client_id here comes from a string
     * resource, where the register paths send the integer 2.
     */
    public void loginFacebookUser() {
        try {
            JSONObject jsonObject = new JSONObject();
            ServerResponse facebookUser = AppController.getInstance().getSettings();

            if (facebookUser.getToken() != null) {
                jsonObject.put("email", facebookUser.getToken());
            }
            jsonObject.put("app_version", AppController.getInstance().getSessionToken());
            jsonObject.put("client_id", getResources().getString(R.string.client_id));
            jsonObject.put("access_token", facebookUser.getMessage());
            jsonObject.put("id", facebookUser.getCode());
            String referCode = referCodeEditText.getText().toString().trim();
            jsonObject.put("refer_code", referCode);
            LoginRequestHandler loginRequestHandler;

            // The handler receives null rather than an empty string when no referral code was
            // typed. Trimming never yields null, so only the empty test decides the branch.
            if (referCode == null || referCode.equalsIgnoreCase("")) {
                loginRequestHandler = new LoginRequestHandler(
                        FbEmailMissingActivity.this, null, null, facebookUser.getToken(), false, null);
            } else {
                loginRequestHandler = new LoginRequestHandler(
                        FbEmailMissingActivity.this, null, null, facebookUser.getToken(), false, referCode);
            }

            loginRequestHandler.postLogin("https://api.commuter.example/commuter/wsapi/auth/v2/login/fb", jsonObject, comingFromScreen, isRoundTrip, voucherAction, "facebook");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a Google login using the token from getFileName() and the id from getSourceId(). The
     * handler is always given a null referral code, though the body carries whatever the field
     * holds.
     */
    public void loginGoogleUser() {
        try {
            JSONObject jsonObject = new JSONObject();
            MediaAttachment googleUser = AppController.getInstance().getAccount();

            if (googleUser.getMimeType() != null) {
                jsonObject.put("email", googleUser.getMimeType());
            }
            jsonObject.put("access_token", googleUser.getFileName());
            jsonObject.put("id", googleUser.getSourceId());
            jsonObject.put("app_version", AppController.getInstance().getSessionToken());
            jsonObject.put("client_id", 2);
            jsonObject.put("refer_code", referCodeEditText.getText().toString().trim());
            LoginRequestHandler loginRequestHandler = new LoginRequestHandler(
                    FbEmailMissingActivity.this, null, null, googleUser.getMimeType(), false, null);
            loginRequestHandler.postLogin("https://api.commuter.example/commuter/wsapi/auth/v2/login/google", jsonObject, comingFromScreen, isRoundTrip, voucherAction, "google");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a Google registration body, with profile fields nested under "data", and submits it
     * through LoginHandler. Reached from showSignupDialog when loginType is 1.
     */
    public void registerGoogleUser() {
        try {
            MediaAttachment googleUser = AppController.getInstance().getAccount();
            JSONObject jsonObject = new JSONObject();
            String referCode = referCodeEditText.getText().toString().trim();

            new AnalyticsTracker(FbEmailMissingActivity.this).logSignupClick(3,
                    googleUser.getMimeType(), "google", referCode);

            // Unlike most other requests here, which send the session token as app_version, this
            // one sends the installed package's versionName.
            jsonObject.put("app_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            jsonObject.put("client_id", 2);
            jsonObject.put("refer_code", referCode);
            jsonObject.put("access_token", googleUser.getFileName());
            if (googleUser.getMimeType() != null) {
                jsonObject.put("email", googleUser.getMimeType());
            }

            // Profile fields are copied one to one from getter to JSON key; email is left out of
            // "data" when the stored value is null.
            JSONObject objectPayload = new JSONObject();

            if (googleUser.getMimeType() != null) {
                objectPayload.put("email", googleUser.getMimeType());
            }
            objectPayload.put("name", googleUser.getThumbnailUrl());
            objectPayload.put("first_name", googleUser.getDisplayName());
            objectPayload.put("last_name", googleUser.getUrl());
            objectPayload.put("id", googleUser.getSourceId());
            objectPayload.put("profile_picture", googleUser.getCaption());
            jsonObject.put("data", objectPayload);

            LoginHandler loginHandler = new LoginHandler(FbEmailMissingActivity.this, false);
            loginHandler.submitLogin("https://api.commuter.example/commuter/wsapi/auth/v2/register/google", jsonObject, comingFromScreen, isRoundTrip, voucherAction, "google");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the Facebook register body for the sign-up button, using the typed email rather than
     * the stored one. Exceptions from put are printed and whatever was filled so far is returned.
     */
    JSONObject buildFacebookRequest() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_version", AppController.getInstance().getSessionToken());
            jsonObject.put("client_id", 2);
            jsonObject.put("data", facebookUser.getPayload());
            jsonObject.put("access_token", facebookUser.getMessage());
            jsonObject.put("email", emailEditText.getText().toString().trim());
            // Copies the typed email into the shared Google object only when that object's value
            // is an empty string; a null or non-empty value is left untouched.
            if (googleUser != null && googleUser.getMimeType() != null && googleUser.getMimeType().equalsIgnoreCase("")) {
                googleUser.setMimeType(emailEditText.getText().toString().trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Builds the Google register body for the sign-up button. "data".email keeps the stored Google
     * value while the top-level email is the typed field, so the two can differ.
     */
    JSONObject buildGoogleRequest() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_version", AppController.getInstance().getSessionToken());
            jsonObject.put("client_id", 2);
            jsonObject.put("access_token", googleUser.getFileName());
            JSONObject objectPayload = new JSONObject();
            objectPayload.put("email", googleUser.getMimeType());
            objectPayload.put("name", googleUser.getThumbnailUrl());
            objectPayload.put("first_name", googleUser.getDisplayName());
            objectPayload.put("last_name", googleUser.getUrl());
            objectPayload.put("id", googleUser.getSourceId());
            objectPayload.put("profile_picture", googleUser.getCaption());
            jsonObject.put("data", objectPayload);
            // If an earlier put throws, for example because googleUser is null, the catch returns
            // a body without the typed email.
            jsonObject.put("email", emailEditText.getText().toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Hands the server response to other components as a string extra on the forking broadcast,
     * then closes this screen.
     */
    public void broadcastForking(JSONObject response, boolean serverOnline) {
        Intent intent = new Intent("com.obretor.commuter.forking");
        intent.putExtra("message", "showForking");
        intent.putExtra("ForkingData", response.toString());
        // Limits delivery to receivers inside this app's own package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        finish();
    }

    /**
     * Asks the user to confirm creating an account through the given provider. loginType 1 means
     * Google and 2 means Facebook; any other value shows the Facebook wording, and confirming then
     * only closes the dialog.
     */
    public void showSignupDialog(final int loginType) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String provider = loginType == 1 ? "Google" : "Facebook";
            String messageFormat = String.format(getString(R.string.signup_via_login_social), provider);
            // The two-argument fromHtml exists only from API 24, so older devices use the
            // single-argument form.
            CharSequence message = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                    Html.fromHtml(messageFormat, Html.FROM_HTML_MODE_LEGACY) :
                    Html.fromHtml(messageFormat);
            builder.setMessage(message);

            // Not cancelable, so back or an outside tap cannot dismiss it; only the two buttons
            // close it.
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(R.string.signup_via_login_confirm_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Registration runs before the dialog is cancelled, and it is the same flow
                    // the provider's register method runs elsewhere.
                    if (loginType == 1) {
                        registerGoogleUser();
                    } else if (loginType == 2) {
                        registerFacebookUser();
                    }
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Public so request handlers outside this class can unlock the buttons after a failed or
     * finished request.
     */
    public void enableSocialButtons() {
        signupButton.setEnabled(true);
        signupButton.setClickable(true);
        fbButton.setEnabled(true);
        fbButton.setClickable(true);
        googleButton.setEnabled(true);
        googleButton.setClickable(true);
    }

    /**
     * Clears the pending-social-sign-up flags on the shared AppController objects, so that a later
     * visit falls through to the email and password path instead of resuming a social
     * registration.
     */
    @Override
    public void onBackPressed() {
        if (googleUser != null && googleUser.isSelected()) {
            googleUser.setSelected(false);
        }
        if (facebookUser != null && facebookUser.isSuccess()) {
            facebookUser.setSuccess(false);
        }
        super.onBackPressed();
    }

    /**
     * The content view must be set before any findViewById call, and the extras must be read
     * before updateScreenForState, which depends on deeplinkFlow and missingEmail.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setEmailMissingActivity(this);
        setContentView(R.layout.social_email_missing);
        emailEditText = findViewById(R.id.mail);
        signupButton = findViewById(R.id.signup);
        LinearLayout policyButton = findViewById(R.id.termncondition);
        referCodeEditText = findViewById(R.id.refer_code_text);
        passwordEditText = findViewById(R.id.password);
        enablePasswordIcon = findViewById(R.id.enable_password_icon);
        disablePasswordIcon = findViewById(R.id.disable_password_icon);
        fbButton = findViewById(R.id.fb_button);
        googleButton = findViewById(R.id.google_button);
        TextView skipTextView = findViewById(R.id.skip);
        analytics2 = FirebaseAnalytics.getInstance(FbEmailMissingActivity.this);
        // With no extras, every flag stays false and comingFromScreen stays empty, which gives the
        // plain email-missing layout.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            comingFromScreen = bundle.getString("comingFromWhichScreen", "");
            isRoundTrip = bundle.getBoolean("isRoundTrip", false);
            voucherAction = bundle.getString("voucherAction", "");
            deeplinkFlow = bundle.getBoolean("deeplinkFlow", false);
            missingEmail = bundle.getBoolean("missingEmail", false);
        }

        updateScreenForState(deeplinkFlow, missingEmail);
        // Outside a deep link, skipping just returns to the previous screen. From a deep link it
        // opens MainActivity as a guest, with CLEAR_TOP removing activities above any existing
        // instance.
        skipTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (!deeplinkFlow) {
                        finish();
                    } else {
                        Intent i = new Intent(FbEmailMissingActivity.this, MainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("guestLoginFlow", true);
                        startActivity(i);
                        finish();
                    }
                } catch (Exception e) {

                }
            }
        });

        // Shows the password as plain text and swaps which eye icon is visible.
        enablePasswordIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                disablePasswordIcon.setVisibility(View.VISIBLE);
                enablePasswordIcon.setVisibility(View.GONE);
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                        InputType.TYPE_TEXT_VARIATION_NORMAL);
                // Puts the cursor back at the end of the text after the input type changes.
                passwordEditText.setSelection(passwordEditText.getText().length());
            }
        });

        disablePasswordIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                disablePasswordIcon.setVisibility(View.GONE);
                enablePasswordIcon.setVisibility(View.VISIBLE);
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordEditText.setSelection(passwordEditText.getText().length());
            }
        });

        //************************* for opening the term and conditions page
        policyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same "source" value is sent to Firebase as a Bundle and to CleverTap as a
                // Map, so the two analytics events match.
                Map<String, Object> eventValue = new HashMap<>();
                Bundle params = new Bundle();
                if (deeplinkFlow) {
                    eventValue.put("source", getResources().getString(R.string.analytics_deeplink_tnc_privacy));
                    params.putString("source", getResources().getString(R.string.analytics_deeplink_tnc_privacy));
                } else {
                    eventValue.put("source", "Social Signup");
                    params.putString("source", "Social Signup");
                }
                analytics2.logEvent(FbEmailMissingActivity.this.getResources().getString(R.string.analytics_terms_conditions), params);
                AppController.getInstance().cleverTap.pushEvent(getResources().getString(R.string.analytics_terms_conditions), eventValue);
                Intent browser = new Intent(Intent.ACTION_VIEW);
                browser.setData(Uri.parse(getString(R.string.term_and_condition_link)));
                FbEmailMissingActivity.this.startActivity(browser);
            }
        });

        //******************* to continue the social login flow to fill up user email and referral code the pressing the signup button
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    new AppUtils().hideKeyboard(FbEmailMissingActivity.this);
                    // Tests the untrimmed text, so spaces alone get past this check and are then
                    // rejected by validateEmail.
                    if (emailEditText != null && !emailEditText.getText().toString().equals("")) {
                        // True means the email is invalid; validateEmail has already set
                        // focusView, so focus moves to the email field.
                        if (validateEmail()) {
                            focusView.requestFocus();
                        } else {
                            if (NetworkChecker.isNetworkAvailable(getApplicationContext())) {
                                // Buttons stay disabled from here on. The only re-enable in this
                                // handler is the password path's validation failure; otherwise the
                                // request handlers or enableSocialButtons must unlock them.
                                disableSocialButtons();
                                // A pending Google sign-up is checked first, so when both flags
                                // are set the Google registration wins and the Facebook one is not
                                // sent.
                                if ((googleUser != null && googleUser.isSelected()) ||
                                        (facebookUser != null && facebookUser.isSuccess())) {

                                    if (googleUser != null && googleUser.isSelected()) {
                                        JSONObject jsonObject = buildGoogleRequest();
                                        new AnalyticsTracker(FbEmailMissingActivity.this).logSocialButtonClick(3, true);
                                        String referCode = referCodeEditText.getText().toString().trim();
                                        if (referCode != null && !referCode.equalsIgnoreCase("")) {
                                            jsonObject.put("refer_code", referCode);
                                        }
                                        LoginHandler loginHandler = new LoginHandler(FbEmailMissingActivity.this, false);
                                        // An empty comingFromScreen is replaced with
                                        // "MyProfileFragment" for both social registrations.
                                        String screen = !comingFromScreen.equalsIgnoreCase("") ? comingFromScreen : "MyProfileFragment";
                                        loginHandler.submitLogin("https://api.commuter.example/commuter/wsapi/auth/v2/register/google", jsonObject, screen, isRoundTrip, voucherAction, "google");
                                    } else {
                                        JSONObject jsonObject = buildFacebookRequest();
                                        new AnalyticsTracker(FbEmailMissingActivity.this).logSocialButtonClick(3, false);
                                        String referCode = referCodeEditText.getText().toString().trim();
                                        if (referCode != null && !referCode.equalsIgnoreCase("")) {
                                            jsonObject.put("refer_code", referCode);
                                        }
                                        // The Facebook path passes true to LoginHandler, where the
                                        // Google path above passes false.
                                        LoginHandler loginHandler = new LoginHandler(FbEmailMissingActivity.this, true);
                                        String currentScreen = !comingFromScreen.equalsIgnoreCase("") ? comingFromScreen : "MyProfileFragment";
                                        loginHandler.submitLogin("https://api.commuter.example/commuter/wsapi/auth/v2/register/fb", jsonObject, currentScreen, isRoundTrip, voucherAction, "facebook");
                                        // The typed email is written back into the stored Facebook
                                        // payload only after the request has been submitted.
                                        JSONObject facebookObject = facebookUser.getPayload();
                                        facebookObject.put("email", emailEditText.getText().toString().trim());
                                        facebookUser.setPayload(facebookObject);
                                    }

                                } else {
                                    // Plain email and password sign-up, used when neither social
                                    // flag is set.
                                    try {
                                        String password = passwordEditText.getText().toString().trim();
                                        String email = emailEditText.getText().toString().trim();
                                        String referCode = referCodeEditText.getText().toString().trim();
                                        new AnalyticsTracker(FbEmailMissingActivity.this).logSignupClick(3, email, "obretor", referCode);

                                        // Validation runs after the click is logged, so invalid
                                        // attempts are also recorded in analytics.
                                        boolean cancel = !validateSignupFields(password, email);

                                        if (cancel) {
                                            enableSocialButtons();
                                        } else {
                                            // Only the SHA-256 of the trimmed password is placed
                                            // in the body; the plain password never goes into the
                                            // JSON.
                                            String hashPassword = AppUtils.sha256(password);
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("username", email);
                                            jsonObject.put("pass", hashPassword);
                                            jsonObject.put("refer_code", referCode);
                                            jsonObject.put("app_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                                            jsonObject.put("client_id", getResources().getString(R.string.client_id));

                                            AuthFlow authFlow = new AuthFlow(FbEmailMissingActivity.this, null);
                                            authFlow.register(jsonObject, comingFromScreen, isRoundTrip, voucherAction);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                showConnectionError();
                            }
                        }
                    } else {
                        // Empty input: shows the empty-email error and moves focus there without
                        // touching the network or the buttons.
                        emailEditText.setError(getResources().getString(R.string.signup_email_empty_error));
                        focusView = emailEditText;
                        focusView.requestFocus();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Both social buttons only delegate; the network check and button locking live in
        // loginWithGoogle and loginWithFacebook.
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithGoogle();
            }
        });

        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithFacebook();
            }
        });
    }
}
