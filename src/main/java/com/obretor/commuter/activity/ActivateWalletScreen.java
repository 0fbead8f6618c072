/*
 * Activity that finishes wallet activation for a user whose email comes in the launching intent,
 * showing at most one of four paths picked by the intent's medium extra: Facebook, Google, email
 * login or email signup. onCreate binds the views, hides every section and reveals the chosen one,
 * then attaches the click listeners. The social paths hold the provider result in AppController
 * (settings for Facebook, account for Google, each clearing the other) and post it through
 * LoginRequestHandler. The email paths validate and hash the password before handing a JSON
 * payload to LoginHelper or AuthFlow. Public methods at the end update the error dialog and the
 * verification views.
 */
package com.obretor.commuter.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.models.MediaAttachment;
import com.obretor.commuter.models.ServerResponse;
import com.obretor.commuter.webservices.AppController;

import app.social.login.BaseActivity;

import network.NetworkChecker;

import app.util.AnalyticsTracker;
import app.util.AppUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.booking3.EmailChecker;
import app.booking3.AuthFlow;
import app.booking3.LoginRequestHandler;
import app.booking3.LoginHelper;

import org.json.JSONObject;

/**
 * Implements GoogleApiClient.ConnectionCallbacks for onConnected and onConnectionSuspended; the
 * Google client itself is built only in initGoogleClient, so it stays null on every path other
 * than medium google.
 */
public class ActivateWalletScreen extends BaseActivity implements GoogleApiClient.ConnectionCallbacks {

    private LinearLayout facebookLayout, googleLayout, loginLayout, signupLayout;
    private TextView screenText, skipText, activatedText;
    private RelativeLayout showLoginPasswordLayout, showSignupPasswordLayout;
    private ImageView showLoginPassword, showSignupPassword;
    private TextInputEditText loginEmail, loginPassword, signupEmail, signupPassword;
    private TextView loginSubmit, signupSubmit, recoverPassword;
    /**
     * Email taken from the intent extras. Login and signup send this value as username, and
     * password recovery sends it as emailId, rather than the text in the email fields.
     */
    String userEmail = null;
    /**
     * Read from isWalletActivated with a default of 0; any value above zero changes the skip label
     * and reveals activatedText in every branch of bindViews.
     */
    int walletActivated = 0;
    /**
     * Created lazily by showProgressDialog and then reused, so repeated Google sign-ins share one
     * dialog instance.
     */
    private ProgressDialog progressDialog;

    /**
     * Package-private rather than private because ResendVisibilityTask writes resendVerificationTv
     * directly.
     */
    TextView verificationTv, resendVerificationTv;
    private FirebaseAnalytics firebaseAnalytics;


    /**
     * Facebook Login
     **/
    CallbackManager callbackManager;


    /**
     * Google Login
     **/
    GoogleApiClient googleApiClient;


    /**
     * Finds every view, hides all four option sections, then reveals the one that matches the
     * medium extra. Both the medium and email extras must be present, or every section stays
     * hidden. Medium matching ignores case, so "Google" and "GOOGLE" both take the Google branch.
     * Must run after firebaseAnalytics is assigned, because the login and signup branches call
     * setCurrentScreen.
     */
    void bindViews() {

        facebookLayout = findViewById(R.id.facebook_layout);
        googleLayout = findViewById(R.id.google_layout);
        loginLayout = findViewById(R.id.login_layout);
        signupLayout = findViewById(R.id.signup_layout);
        recoverPassword = findViewById(R.id.recover_password);
        skipText = findViewById(R.id.skip_text);
        screenText = findViewById(R.id.screen_text);


        loginEmail = findViewById(R.id.login_email);
        loginPassword = findViewById(R.id.login_password);
        showLoginPasswordLayout = findViewById(R.id.show_login_password_layout);
        showLoginPassword = findViewById(R.id.show_login_password);
        loginSubmit = findViewById(R.id.login_submit);

        signupEmail = findViewById(R.id.signup_email);
        signupPassword = findViewById(R.id.signup_password);
        showSignupPasswordLayout = findViewById(R.id.show_signup_password_layout);
        showSignupPassword = findViewById(R.id.show_signup_password);
        signupSubmit = findViewById(R.id.signup_submit);
        activatedText = findViewById(R.id.activated_text);


        // Starts with everything hidden; one section is made visible below, and only when the
        // medium is recognised.
        facebookLayout.setVisibility(View.GONE);
        googleLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.GONE);
        signupLayout.setVisibility(View.GONE);
        activatedText.setVisibility(View.GONE);


        verificationTv = findViewById(R.id.verification_tv);
        resendVerificationTv = findViewById(R.id.resend_verification_tv);
        resendVerificationTv.setVisibility(View.GONE);
        // Emphasises the phrase Resend now inside the string resource with a bold span and a fixed
        // colour span, covering indexOf up to indexOf plus its 10 characters. For example, if the
        // phrase starts at index 25, both spans cover 25 to 35, end exclusive.
        String resendNow = getString(R.string.email_re_verification);
        SpannableString spannableString = new SpannableString(resendNow);
        int start = resendNow.indexOf("Resend now");
        int end = start + "Resend now".length();
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(styleSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#242424"));
        spannableString.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        resendVerificationTv.setText(spannableString);


        Bundle bundle = getIntent().getExtras();

        if (bundle.containsKey("medium") && bundle.containsKey("email")) {

            String medium = bundle.getString("medium");
            userEmail = bundle.getString("email");
            walletActivated = bundle.getInt("isWalletActivated", 0);


            // Facebook path: registers the login callback now so that the button click can use it,
            // and fills the shared two-placeholder text with the email and the provider name.
            if (medium.equalsIgnoreCase("facebook")) {
                startFacebookLogin();

                // The same walletActivated check repeats in each branch; only the signup branch
                // uses a different later-label resource.
                if (walletActivated > 0) {
                    skipText.setText(R.string.complete_profile_login_later);
                    activatedText.setVisibility(View.VISIBLE);
                } else {
                    skipText.setText("Activate Later");
                }

                Spanned facebookTextSpanned;
                // Html.fromHtml with a mode flag exists only from API 24 (N), so older devices use
                // the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    facebookTextSpanned = Html.fromHtml(String.format(getString(R.string.activate_wallet_fb_google_text), userEmail, "Facebook"), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    facebookTextSpanned = Html.fromHtml(String.format(getString(R.string.activate_wallet_fb_google_text), userEmail, "Facebook"));
                }
                screenText.setText(facebookTextSpanned);


                facebookLayout.setVisibility(View.VISIBLE);

            } else if (medium.equalsIgnoreCase("google")) {
                // Google path: builds and connects the sign-in client up front so that
                // startGoogleSignIn can use it on click.
                initGoogleClient();


                if (walletActivated > 0) {
                    skipText.setText(R.string.complete_profile_login_later);
                    activatedText.setVisibility(View.VISIBLE);
                } else {
                    skipText.setText("Activate Later");
                }

                Spanned googleTextSpanned;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    googleTextSpanned = Html.fromHtml(String.format(getString(R.string.activate_wallet_fb_google_text), userEmail, "Google"), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    googleTextSpanned = Html.fromHtml(String.format(getString(R.string.activate_wallet_fb_google_text), userEmail, "Google"));
                }
                screenText.setText(googleTextSpanned);


                googleLayout.setVisibility(View.VISIBLE);

            } else if (medium.equalsIgnoreCase("login")) {
                // Login path: reports the screen name to Firebase Analytics, which is why onCreate
                // must assign firebaseAnalytics before it calls bindViews.
                firebaseAnalytics.setCurrentScreen(this,
                        getResources().getString(R.string.complete_login_screen), null);

                if (walletActivated > 0) {
                    skipText.setText(R.string.complete_profile_login_later);
                    activatedText.setVisibility(View.VISIBLE);
                } else {
                    skipText.setText("Activate Later");
                }

                screenText.setText(R.string.activate_wallet_login_text);
                // Pre-fills the email field with the intent email and shows it in a muted colour;
                // the login request still sends userEmail, not whatever this field holds.
                loginEmail.setTextColor(ContextCompat.getColor(this, R.color.color_48515151));
                loginEmail.setText(userEmail);


                loginLayout.setVisibility(View.VISIBLE);

            } else if (medium.equalsIgnoreCase("signup")) {

                firebaseAnalytics.setCurrentScreen(this,
                        getResources().getString(R.string.complete_signup_screen), null);

                if (walletActivated > 0) {
                    skipText.setText(R.string.complete_profile_signup_later);
                    activatedText.setVisibility(View.VISIBLE);
                } else {
                    skipText.setText("Activate Later");
                }


                screenText.setText(R.string.activate_wallet_signup_text);
                // Pre-fills the signup email the same way; the signup request also sends
                // userEmail, not this field's text.
                signupEmail.setText(userEmail);


                signupLayout.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Wires every click handler. Each network action first checks NetworkChecker and shows the
     * connection toast when the device is offline. The login, recovery and signup handlers catch
     * any exception from the JSON or package lookups and print it.
     */
    void setListeners() {

        // Swaps the link for the verification message at once, then asks AuthFlow to resend using
        // the trimmed text of the login email field. requireNonNull throws if that field's
        // Editable is null.
        resendVerificationTv.setOnClickListener(view -> {

            verificationTv.setVisibility(View.VISIBLE);
            resendVerificationTv.setVisibility(View.GONE);

            String inputEmailText = Objects.requireNonNull(loginEmail.getText()).toString().trim();


            AuthFlow authFlow = new AuthFlow(ActivateWalletScreen.this);
            authFlow.resendVerification(inputEmailText);


        });


        // Skipping just closes this activity, with no result set.
        skipText.setOnClickListener(view -> {
            finish();
        });

        loginSubmit.setOnClickListener(view -> {
            if (NetworkChecker.isNetworkAvailable(getApplicationContext())) {
                JSONObject jsonObject = new JSONObject();
                try {

                    AnalyticsTracker analyticsTracker = new AnalyticsTracker(ActivateWalletScreen.this);
                    analyticsTracker.logLoginClick(false);

                    AppUtils appUtils = new AppUtils();
                    appUtils.hideKeyboard(ActivateWalletScreen.this);

                    // Reads versionName because the payload sends it as app_version; a
                    // NameNotFoundException from getPackageInfo lands in the outer catch.
                    String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                    // Trims whitespace before validation, so a password of "  abc1  " counts as 4
                    // characters and fails the six-character minimum.
                    String inputPasswordText = loginPassword.getText().toString().trim();

                    // If validation fails, validatePassword has already shown the field error and
                    // nothing is sent.
                    if (validatePassword(inputPasswordText, loginPassword)) {

                        try {
                            // Replaces the typed password with AppUtils.sha256 of it before it
                            // goes into the payload.
                            inputPasswordText = AppUtils.sha256(inputPasswordText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Payload shape shared with signup: username, the hashed pass, a numeric
                        // client_id of 2, the app version and the fixed redirect path.
                        jsonObject.put("username", userEmail);
                        jsonObject.put("pass", inputPasswordText);
                        jsonObject.put("client_id", 2);
                        jsonObject.put("app_version", appVersion);
                        jsonObject.put("redirectPath", getRedirectUrl());


                        LoginHelper loginHelper = new LoginHelper(ActivateWalletScreen.this, null);
                        loginHelper.login(jsonObject, "", "", false, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            }
        });
        // Password recovery sends only the intent email, as emailId, to EmailChecker with true as
        // the second argument; it needs no password.
        recoverPassword.setOnClickListener(view -> {

            if (NetworkChecker.isNetworkAvailable(getApplicationContext())) {
                try {
                    AnalyticsTracker analyticsTracker = new AnalyticsTracker(ActivateWalletScreen.this);
                    analyticsTracker.logForgotLoginDetail(3);

                    AppUtils appUtils = new AppUtils();
                    appUtils.hideKeyboard(ActivateWalletScreen.this);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("emailId", userEmail);

                    EmailChecker emailChecker = new EmailChecker(ActivateWalletScreen.this);
                    emailChecker.checkEmail(jsonObject, true);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            }
        });
        signupSubmit.setOnClickListener(view -> {
            if (NetworkChecker.isNetworkAvailable(getApplicationContext())) {
                try {
                    AnalyticsTracker analyticsTracker = new AnalyticsTracker(ActivateWalletScreen.this);
                    // Logs the signup click with the intent email before validation, so a click
                    // with an invalid password is still counted.
                    analyticsTracker.logSignupClick(4, userEmail, "commuter", "");

                    AppUtils appUtils = new AppUtils();
                    appUtils.hideKeyboard(ActivateWalletScreen.this);

                    JSONObject jsonObject = new JSONObject();
                    String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                    String inputPasswordText = signupPassword.getText().toString().trim();

                    // Uses the same validation, hashing and payload as login; the only difference
                    // is that the JSON goes to AuthFlow.register instead of LoginHelper.
                    if (validatePassword(inputPasswordText, signupPassword)) {

                        try {
                            inputPasswordText = AppUtils.sha256(inputPasswordText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        jsonObject.put("username", userEmail);
                        jsonObject.put("pass", inputPasswordText);
                        jsonObject.put("client_id", 2);
                        jsonObject.put("app_version", appVersion);
                        jsonObject.put("redirectPath", getRedirectUrl());


                        AuthFlow authFlow = new AuthFlow(ActivateWalletScreen.this);
                        authFlow.register(jsonObject, "", false, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            }
        });
        showLoginPasswordLayout.setOnClickListener(view -> {

            // Two-state toggle. Any input type other than a visible text password switches to it and
            // the enabled icon, and a visible one switches back to a hidden password and the
            // disabled icon.
            if (loginPassword.getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                loginPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                // Puts the cursor back at the end of the text after the input type changes.
                loginPassword.setSelection(loginPassword.getText().length());
                showLoginPassword.setImageResource(R.drawable.ic_show_password_enabled);
            } else {
                loginPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                loginPassword.setSelection(loginPassword.getText().length());
                showLoginPassword.setImageResource(R.drawable.ic_show_password_disabled);
            }

        });


        showSignupPasswordLayout.setOnClickListener(view -> {
            // Mirrors the login toggle above, for the signup password field and its icon.
            if (signupPassword.getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                signupPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                signupPassword.setSelection(signupPassword.getText().length());
                showSignupPassword.setImageResource(R.drawable.ic_show_password_enabled);
            } else {
                signupPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                signupPassword.setSelection(signupPassword.getText().length());
                showSignupPassword.setImageResource(R.drawable.ic_show_password_disabled);
            }

        });
        // Starts the Facebook SDK login and asks for public_profile and email. The result comes
        // back through onActivityResult to callbackManager, and from there to the callback
        // registered in startFacebookLogin.
        facebookLayout.setOnClickListener(view -> {


            AnalyticsTracker analyticsTracker = new AnalyticsTracker(ActivateWalletScreen.this);
            analyticsTracker.logSocialButtonClick(4, false);

            LoginManager.getInstance().logInWithReadPermissions(ActivateWalletScreen.this, Arrays.asList("public_profile", "email"));

        });

        // Logs the social click with true for Google (Facebook passes false), then launches the
        // Google sign-in intent.
        googleLayout.setOnClickListener(view -> {


            AnalyticsTracker analyticsTracker = new AnalyticsTracker(ActivateWalletScreen.this);
            analyticsTracker.logSocialButtonClick(4, true);

            startGoogleSignIn();

        });
    }


    /**
     * Creates the callback manager and registers the Facebook result callback. On success, it asks
     * the Graph API for id, name and email, clears the stored Google account, and stores the
     * fields in a ServerResponse as AppController settings. It then calls loginWithFacebook and
     * logs out of the Facebook SDK, whether or not that step throws.
     */
    public void startFacebookLogin() {
        try {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {

                    // Keeps the access token string on the ServerResponse before the Graph request
                    // runs, so it travels with the profile fields to loginWithFacebook.
                    String userDetails = loginResult.getAccessToken().getToken();

                    final ServerResponse serverResponse = new ServerResponse();
                    serverResponse.setAccessToken(userDetails);

                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    try {
                                        // Clearing the Google account keeps only one social result
                                        // in AppController at a time; handleGoogleSignIn does the
                                        // reverse with settings.
                                        AppController.getInstance().setAccount(null);

                                        // Copies each profile field only when the Graph response
                                        // contains it, so a user who withheld the email leaves it
                                        // unset.
                                        if (object.has("id")) {
                                            serverResponse.setId(object.getString("id"));
                                        }
                                        serverResponse.setSocialLogin(true);
                                        if (object.has("email")) {
                                            serverResponse.setEmail(object.getString("email"));
                                        }
                                        if (object.has("name")) {
                                            serverResponse.setName(object.getString("name"));
                                        }

                                        serverResponse.setJson(object);
                                        AppController.getInstance().setSettings(serverResponse);
                                        loginWithFacebook();


                                        // Logging out right after the hand-off means the next
                                        // Facebook click starts a fresh SDK login instead of
                                        // reusing this session.
                                        LoginManager.getInstance().logOut();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        LoginManager.getInstance().logOut();
                                    }
                                }
                            }
                    );
                    Bundle parameters = new Bundle();
                    // Limits the Graph me request to the three fields that onCompleted reads.
                    parameters.putString("fields", "id,name,email");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {

                    Map<String, Object> authParams = new HashMap<>();
                    authParams.put("medium", "fb");
                    authParams.put("error_code", "cancelled by user");
                    Bundle bundle = new Bundle();
                    bundle.putString("error_code", "cancelled by user");
                    bundle.putString("medium", "fb");

                }

                @Override
                public void onError(FacebookException error) {

                    // On error, clears the SDK session and shows a long server-error toast near
                    // the top of the screen, offset 680 pixels down.
                    LoginManager.getInstance().logOut();

                    Toast toast = Toast.makeText(ActivateWalletScreen.this, getString(R.string.server_error), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 680);
                    toast.show();

                    Map<String, Object> authParams = new HashMap<>();
                    authParams.put("medium", "fb");
                    authParams.put("error_code", error.getMessage());

                    Bundle bundle = new Bundle();
                    bundle.putString("error_code", error.getMessage());
                    bundle.putString("medium", "fb");

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests an ID token for the web client id string resource plus the email, then connects at
     * once; onDestroy closes the connection.
     */
    public void initGoogleClient() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        googleApiClient = new GoogleApiClient.Builder(this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
        googleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (googleApiClient != null && googleApiClient.isConnected())
            Auth.GoogleSignInApi.signOut(googleApiClient);

    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Request code 1 is the one that startGoogleSignIn uses; every other result goes to the
     * Facebook callbackManager created in startFacebookLogin.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            handleGoogleSignIn(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the Google login payload from the MediaAttachment stored by handleGoogleSignIn. It
     * puts getMimeType under email when not null, getFileName as access_token and getSourceId as
     * id, with AppController's session token as app_version and a numeric client_id of 2. It posts
     * to the Google login endpoint through LoginRequestHandler, tagged google, and passes
     * userEmail to the handler's constructor.
     */
    public void loginWithGoogle() {

        try {

            JSONObject jsonObject = new JSONObject();
            MediaAttachment googleSignInAccount = AppController.getInstance().getAccount();
            if (googleSignInAccount.getMimeType() != null) {
                jsonObject.put("email", googleSignInAccount.getMimeType());
            }
            jsonObject.put("access_token", googleSignInAccount.getFileName());
            jsonObject.put("id", googleSignInAccount.getSourceId());
            jsonObject.put("app_version", AppController.getInstance().getSessionToken());
            jsonObject.put("client_id", 2);


            new LoginRequestHandler(ActivateWalletScreen.this, userEmail).postLogin("https://api.commuter.example/commuter/wsapi/auth/v2/login/google",
                    jsonObject, "", false, "", "google");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Facebook counterpart of loginWithGoogle, reading the ServerResponse saved in onCompleted. It
     * puts getToken under email when not null, getMessage as access_token and getCode as id.
     * Unlike the other requests, client_id here comes from a string resource rather than the
     * literal 2.
     */
    public void loginWithFacebook() {
        try {


            JSONObject jsonObject = new JSONObject();
            ServerResponse loginResult = AppController.getInstance().getSettings();
            if (loginResult.getToken() != null) {
                jsonObject.put("email", loginResult.getToken());
            }
            jsonObject.put("app_version", AppController.getInstance().getSessionToken());
            jsonObject.put("client_id", getResources().getString(R.string.client_id));
            jsonObject.put("access_token", loginResult.getMessage());
            jsonObject.put("id", loginResult.getCode());


            new LoginRequestHandler(ActivateWalletScreen.this, userEmail).postLogin("https://api.commuter.example/commuter/wsapi/auth/v2/login/fb",
                    jsonObject, "", false, "", "facebook");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the blocking progress dialog, signs out of any connected account, then launches the
     * sign-in intent with request code 1. onActivityResult routes that result to
     * handleGoogleSignIn, which dismisses the dialog.
     */
    public void startGoogleSignIn() {
        showProgressDialog();
        if (googleApiClient != null && googleApiClient.isConnected())
            Auth.GoogleSignInApi.signOut(googleApiClient);

        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), 1);
    }

    /**
     * Cannot be cancelled by touch or back, so the dialog stays up until dismissProgressDialog
     * runs.
     */
    private void showProgressDialog() {

        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setMessage("Please wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats the medium into the social error string resource as HTML and shows it in a dialog
     * that cannot be cancelled; its single button closes it. onLoginError passes userEmail as the
     * medium argument.
     */
    public void showSocialErrorDialog(String medium) {
        try {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            String alertMsg = String.format(getResources().getString(R.string.activate_wallet_social_err_alert), medium);
            Spanned errorSpanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(alertMsg, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(alertMsg);
            alertDialog.setMessage(errorSpanned);
            alertDialog.setCancelable(false);

            alertDialog.setPositiveButton(R.string.text_neutral_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the progress dialog first, so it goes away on both outcomes. On success, it clears
     * the Facebook settings in AppController, copies each non-null account field and the
     * accountToJson output into a new MediaAttachment, stores it as the account and calls
     * loginWithGoogle. On failure, including a null result, it logs the social registration
     * failure event, with medium google, to AppController's tracker and to Firebase Analytics.
     */
    public void handleGoogleSignIn(GoogleSignInResult result) {
        dismissProgressDialog();

        if (result != null && result.isSuccess()) {
            ServerResponse serverResponse = new ServerResponse();
            AppController.getInstance().setSettings(null);
            MediaAttachment googleSignInAccount = new MediaAttachment();
            GoogleSignInAccount acct = result.getSignInAccount();
            Uri photoUrl = acct.getPhotoUrl();

            if (acct.getId() != null) {
                googleSignInAccount.setId(acct.getId());
            }
            if (acct.getEmail() != null) {
                googleSignInAccount.setEmail(acct.getEmail());
            }
            if (acct.getDisplayName() != null) {
                googleSignInAccount.setName(acct.getDisplayName());
            }
            if (acct.getGivenName() != null) {
                googleSignInAccount.setGivenName(acct.getGivenName());
            }
            if (acct.getFamilyName() != null) {
                googleSignInAccount.setFamilyName(acct.getFamilyName());
            }
            if (acct.getIdToken() != null) {
                googleSignInAccount.setIdToken(acct.getIdToken());
            }
            if (acct.getPhotoUrl() != null) {
                googleSignInAccount.setPhotoUri(acct.getPhotoUrl());
            }
            if (photoUrl != null) {
                googleSignInAccount.setPhotoUrl(acct.getPhotoUrl().toString());
            }
            googleSignInAccount.setJson(accountToJson(acct));
            googleSignInAccount.setSocialLogin(true);
            AppController.getInstance().setAccount(googleSignInAccount);
            loginWithGoogle();
        } else {
            Map<String, Object> authParams = new HashMap<>();
            authParams.put("medium", "google");

            Bundle bundle = new Bundle();
            bundle.putString("error_code", getString(R.string.not_able_login_toast));
            bundle.putString("medium", "google");
            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_social_registration_fail), authParams);
            firebaseAnalytics.logEvent(getString(R.string.analytics_social_registration_fail), bundle);
        }
    }

    /**
     * Does nothing when the dialog was never created or is already hidden.
     */
    public void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies only the non-null email, name, photo and id into a JSON object, with the photo Uri
     * put as-is under the key Photo. If an exception occurs, the object keeps the fields added
     * before it.
     */
    private JSONObject accountToJson(GoogleSignInAccount acct) {
        JSONObject json = new JSONObject();
        try {
            if (acct.getEmail() != null) {
                json.put("email", acct.getEmail());
            }
            if (acct.getDisplayName() != null) {
                json.put("name", acct.getDisplayName());
            }
            if (acct.getPhotoUrl() != null) {
                json.put("Photo", acct.getPhotoUrl());
            }
            if (acct.getId() != null) {
                json.put("id", acct.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Order matters here: the content view must exist before bindViews finds views,
     * firebaseAnalytics must be set before bindViews uses it, and setListeners needs the views
     * already bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_wallet_screen);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        bindViews();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        // googleApiClient exists only on the Google path, hence the null check before
        // disconnecting.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Shows the social error dialog when a message is given, or when there is none and the status
     * is 401 or 409. For example, (null, 409, 0) shows the dialog, while (null, 500, 0) shows
     * nothing.
     */
    public void onLoginError(String message, int errorStatusCode, int displayCode) {
        try {
            if (message != null) {
                showSocialErrorDialog(userEmail);
            } else if (errorStatusCode == 401) {
                showSocialErrorDialog(userEmail);
            } else if (errorStatusCode == 409) {
                showSocialErrorDialog(userEmail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a fixed deep-link URL that both the login and signup payloads send as redirectPath.
     */
    private String getRedirectUrl() {

        //for dev url
        final String REDIRECT_URL = "https://DYNAMIC_LINK_ID.app.goo.gl/?link=https://dev.commuter.example?deeplink%3Dcommuter://bookticketemail";

        return REDIRECT_URL;
    }

    // Checks the password and shows an error on the field when it is empty or too short
    private boolean validatePassword(String password, TextInputEditText layout) {
        boolean valid = true;
        try {
            if (TextUtils.isEmpty(password)) {
                layout.setError(getResources().getString(R.string.signup_password_empty_error));
                valid = false;
            } else if (password.length() < 6) {
                layout.setError(getResources().getString(R.string.error_invalid_password));
                valid = false;
            } else {
                layout = null;
            }
            if (!valid) {
                layout.requestFocus();
            }
        } catch (Exception e) {
        }
        return valid;
    }

    /**
     * Runs ResendVisibilityTask on the UI thread to show the resend link.
     */
    private void showResendVerification() {
        runOnUiThread(new ResendVisibilityTask(this));
    }


    public void showVerificationText() {
        verificationTv.setVisibility(View.VISIBLE);
    }


    /**
     * Shows the verification message now and posts showResendVerification for 60000 ms (one
     * minute) later. The no-argument Handler binds to the calling thread's Looper, so the caller
     * must be on a thread that has one, such as the main thread.
     */
    public void scheduleVerificationReveal() {
        verificationTv.setVisibility(View.VISIBLE);
        try {
            new Handler()
                    .postDelayed(() -> showResendVerification(), 60000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
