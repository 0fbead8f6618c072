/*
 * Finishes sign-in for a user whose email is already tied to another sign-in method: the "medium"
 * and "email" intent extras pick which panel to show (Facebook, Google, password login, signup, or
 * only a message for Apple). Password login and signup hash the password with SHA-256 and hand a
 * JSON request to LoginHelper or AuthFlow. The Facebook and Google flows store the provider's user
 * on the AppController singleton, clearing the other provider's user, and then post it through
 * LoginRequestHandler. Results from other activities come back through onActivityResult: request
 * code 1 goes to Google handling and every other code goes to the Facebook CallbackManager. The
 * skip link leaves for MainActivity without signing in.
 */
package com.obretor.commuter.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.facebook.GraphRequest;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.models.MediaAttachment;
import com.obretor.commuter.models.ServerResponse;
import com.obretor.commuter.webservices.AppController;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphResponse;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import app.social.login.BaseActivity;

import app.util.AnalyticsTracker;
import app.util.AppUtils;

import app.booking3.AuthFlow;
import app.booking3.EmailChecker;
import app.booking3.LoginHelper;
import app.booking3.LoginRequestHandler;

import com.google.android.gms.auth.api.Auth;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import network.NetworkChecker;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements ConnectionCallbacks so that onConnected can sign out any previously used Google
 * account as soon as the client connects.
 */
public class CompleteProfileActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks {

    /**
     * The four panels below are all hidden in bindViews, and at most one is made visible again
     * depending on the medium extra.
     */
    private LinearLayout facebookLayout;
    private LinearLayout googleLayout;
    private LinearLayout loginLayout;
    private LinearLayout signupLayout;
    /**
     * Password rules panel: shown when a signup password fails isValidPassword, hidden again on
     * any edit or when the field gains focus.
     */
    private LinearLayout passwordLayout;
    private TextInputEditText loginEmailInput;
    private TextInputEditText signupEmailInput;
    private TextInputEditText loginPasswordInput;
    private TextInputEditText signupPasswordInput;
    private RelativeLayout showLoginPasswordLayout;
    private RelativeLayout showSignupPasswordLayout;
    private ImageView showLoginPasswordIcon;
    private ImageView showSignupPasswordIcon;
    private TextView screenText;
    private TextView skipText;
    private TextView loginSubmit;
    private TextView signupSubmit;
    private TextView recoverPasswordText;
    private ProgressDialog progressDialog;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Taken from the "email" extra and used as the username for login and signup, as emailId for
     * recovery, as the email given to LoginRequestHandler, and as the text of the social error
     * dialog; it stays null when the extras lack "medium" or "email".
     */
    String email = null;

    /**
     * Created only in startFacebookLogin, which runs only for the facebook medium;
     * onActivityResult forwards every non-Google result to it.
     */
    CallbackManager callbackManager;
    /**
     * Built and connected only by initGoogleSignIn for the google medium, and disconnected in
     * onDestroy.
     */
    GoogleApiClient googleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews, because findViewById returns views only from
        // the inflated layout.
        setContentView(R.layout.complete_profile_activity);
        // Initialized before bindViews because the login and signup branches there call
        // setCurrentScreen on it.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        bindViews();
        // Runs after bindViews because every listener is attached to a field that bindViews fills.
        setClickListeners();
    }

    /**
     * Looks up all views, then chooses the screen text, skip label and visible panel from the
     * intent extras.
     */
    void bindViews() {
        facebookLayout = (LinearLayout) findViewById(R.id.facebook_layout);
        googleLayout = (LinearLayout) findViewById(R.id.google_layout);
        loginLayout = (LinearLayout) findViewById(R.id.login_layout);
        signupLayout = (LinearLayout) findViewById(R.id.signup_layout);
        recoverPasswordText = (TextView) findViewById(R.id.recover_password);
        skipText = (TextView) findViewById(R.id.skip_text);
        screenText = (TextView) findViewById(R.id.screen_text);
        loginEmailInput = (TextInputEditText) findViewById(R.id.login_email);
        loginPasswordInput = (TextInputEditText) findViewById(R.id.login_password);
        showLoginPasswordLayout = (RelativeLayout) findViewById(R.id.show_login_password_layout);
        showLoginPasswordIcon = (ImageView) findViewById(R.id.show_login_password);
        loginSubmit = (TextView) findViewById(R.id.login_submit);
        signupEmailInput = (TextInputEditText) findViewById(R.id.signup_email);
        signupPasswordInput = (TextInputEditText) findViewById(R.id.signup_password);
        showSignupPasswordLayout = (RelativeLayout) findViewById(R.id.show_signup_password_layout);
        showSignupPasswordIcon = (ImageView) findViewById(R.id.show_signup_password);
        signupSubmit = (TextView) findViewById(R.id.signup_submit);
        passwordLayout = (LinearLayout) findViewById(R.id.passwordLinearLayout);

        // Hiding every panel first means only the branch matched below shows one; the Apple medium
        // and any unknown medium leave all four hidden.
        facebookLayout.setVisibility(View.GONE);
        googleLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.GONE);
        signupLayout.setVisibility(View.GONE);

        Bundle bundle = getIntent().getExtras();
        // Both keys are required; without them no text changes, no panel is shown and email stays
        // null.
        if(bundle.containsKey("medium") && bundle.containsKey("email")) {
            String medium = bundle.getString("medium");
            email = bundle.getString("email");
            // equalsIgnoreCase lets "Apple" and "apple" select the same branch, and the same holds
            // for the other mediums.
            if (medium.equalsIgnoreCase("apple")) {
                // Apple gets only a message with the email formatted in and no sign-in panel, so
                // the skip link is the only way forward.
                skipText.setText(R.string.complete_profile_login_later);
                screenText.setText(getString(R.string.appleLoginErrorMsg, email));
            } else if (medium.equalsIgnoreCase("facebook")) {
                // The Facebook callback is registered before the user taps the button, so the
                // CallbackManager already exists when the login result returns.
                startFacebookLogin();
                skipText.setText(R.string.complete_profile_login_later);
                Spanned spanned;
                // API 24 and later take a flags argument to Html.fromHtml; older versions use the
                // single-argument form, so the same resource renders on both.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // String.format fills the resource with the email and then the provider name,
                    // and the result is parsed as HTML so markup in the resource is rendered.
                    spanned = Html.fromHtml(String.format(getString(R.string.complete_profile_fb_google_text), email, "Facebook"), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    spanned = Html.fromHtml(String.format(getString(R.string.complete_profile_fb_google_text), email, "Facebook"));
                }
                screenText.setText(spanned);
                facebookLayout.setVisibility(View.VISIBLE);
            } else if (medium.equalsIgnoreCase("google")) {
                // Connecting the Google client now lets it finish connecting before the Google
                // button is tapped.
                initGoogleSignIn();
                skipText.setText(R.string.complete_profile_login_later);
                Spanned spanned;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    spanned = Html.fromHtml(String.format(getString(R.string.complete_profile_fb_google_text), email, "Google"), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    spanned = Html.fromHtml(String.format(getString(R.string.complete_profile_fb_google_text), email, "Google"));
                }
                screenText.setText(spanned);
                googleLayout.setVisibility(View.VISIBLE);
            } else if (medium.equalsIgnoreCase("login")) {
                firebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.complete_login_screen), null);
                skipText.setText(R.string.complete_profile_login_later);
                screenText.setText(R.string.complete_profile_login_text);
                // The email is prefilled and shown in a muted colour; the submit handlers send the
                // email field rather than this input, so editing it does not change the request.
                loginEmailInput.setText(email);
                loginEmailInput.setTextColor(ContextCompat.getColor(this, R.color.color_48515151));
                loginLayout.setVisibility(View.VISIBLE);
            } else if (medium.equalsIgnoreCase("signup")) {
                firebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.complete_signup_screen), null);
                skipText.setText(R.string.complete_profile_signup_later);
                screenText.setText(R.string.complete_profile_signup_text);
                signupEmailInput.setText(email);
                signupEmailInput.setTextColor(ContextCompat.getColor(this, R.color.color_48515151));
                signupLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    void setClickListeners() {
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CLEAR_TOP with SINGLE_TOP removes activities above an existing MainActivity and
                // reuses it instead of creating a new one; NEW_TASK is needed because the intent
                // starts from the application context.
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("isShowBookPassCall", true);
                startActivity(intent);
            }
        });

        loginSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network the handler shows a toast and builds no request.
                boolean hasNetwork = NetworkChecker.isNetworkAvailable(getApplicationContext());
                if (hasNetwork) {
                    JSONObject reqJson = new JSONObject();
                    try {
                        AnalyticsTracker analyticsTracker = new AnalyticsTracker(CompleteProfileActivity.this);
                        analyticsTracker.logLoginClick(false);
                        AppUtils appUtils = new AppUtils();
                        appUtils.hideKeyboard(CompleteProfileActivity.this);
                        // getPackageInfo can throw NameNotFoundException, which the outer catch
                        // absorbs so that no request is sent.
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        String app_version = packageInfo.versionName;
                        String password = loginPasswordInput.getText().toString().trim();
                        // Login only checks for a non-empty password of at least 6 characters; on
                        // failure the field shows an error and no request is made.
                        if (validatePasswordField(password, loginPasswordInput)) {
                            try {
                                // The server receives the SHA-256 digest produced by
                                // AppUtils.sha256 rather than the typed password.
                                String pass = AppUtils.sha256(password);
                                password = pass;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The request carries username, hashed pass, client_id 2 and the app
                            // version name; LoginHelper.login then sends it.
                            reqJson.put("username", email);
                            reqJson.put("pass", password);
                            reqJson.put("client_id", 2);
                            reqJson.put("app_version", app_version);
                            LoginHelper loginHelper = new LoginHelper(CompleteProfileActivity.this, null);
                            loginHelper.login(reqJson, "", "", false, "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        recoverPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean hasNetwork = NetworkChecker.isNetworkAvailable(getApplicationContext());
                if (hasNetwork) {
                    try {
                        AnalyticsTracker analyticsTracker = new AnalyticsTracker(CompleteProfileActivity.this);
                        // Logs the forgotten-details tap before the email check is started.
                        analyticsTracker.logForgotLoginDetail(3);
                        AppUtils utils = new AppUtils();
                        utils.hideKeyboard(CompleteProfileActivity.this);
                        JSONObject emailObject = new JSONObject();
                        // Recovery sends only the email extra; the password inputs play no part in
                        // it.
                        emailObject.put("emailId", email);
                        EmailChecker emailChecker = new EmailChecker(CompleteProfileActivity.this);
                        // EmailChecker receives emailId in a JSON object and the flag true.
                        emailChecker.checkEmail(emailObject, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        signupSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean hasNetwork = NetworkChecker.isNetworkAvailable(getApplicationContext());
                if (hasNetwork) {
                    try {
                        AnalyticsTracker analyticsTracker = new AnalyticsTracker(CompleteProfileActivity.this);
                        analyticsTracker.logSignupClick(4, email, "transit", "");
                        AppUtils appUtils = new AppUtils();
                        appUtils.hideKeyboard(CompleteProfileActivity.this);
                        JSONObject reqJson = new JSONObject();
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        String app_version = packageInfo.versionName;
                        String password = signupPasswordInput.getText().toString().trim();
                        // Signup uses the stricter isValidPassword check instead of the
                        // 6-character login rule; a failure shows the rules panel and a pass hides
                        // it before the request is built.
                        if (isValidPassword(password)) {
                            setPasswordLayoutVisible(false);
                            try {
                                password = AppUtils.sha256(password);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The same four fields as login, with the hashed password, go to
                            // AuthFlow.register instead of LoginHelper.
                            reqJson.put("username", email);
                            reqJson.put("pass", password);
                            reqJson.put("client_id", 2);
                            reqJson.put("app_version", app_version);
                            AuthFlow authFlow = new AuthFlow(CompleteProfileActivity.this);
                            authFlow.register(reqJson, "", false, "");
                        } else {
                            setPasswordLayoutVisible(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        showLoginPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check compares the whole input type, so it tests the same
                // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD that the visible branch sets.
                if (loginPasswordInput.getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    loginPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // Moving the selection to the end keeps the cursor after the last character
                    // once the input type has been replaced.
                    loginPasswordInput.setSelection(loginPasswordInput.getText().length());
                    showLoginPasswordIcon.setImageResource(R.drawable.ic_show_password_enabled);
                } else {
                    // Any input type other than the visible combination counts as hidden,
                    // including the one the layout starts with, so the first tap reveals the
                    // password.
                    loginPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    loginPasswordInput.setSelection(loginPasswordInput.getText().length());
                    showLoginPasswordIcon.setImageResource(R.drawable.ic_show_password_disabled);
                }
            }
        });

        showSignupPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle as the login field.
                if (signupPasswordInput.getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    signupPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    signupPasswordInput.setSelection(signupPasswordInput.getText().length());
                    showSignupPasswordIcon.setImageResource(R.drawable.ic_show_password_enabled);
                } else {
                    signupPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    signupPasswordInput.setSelection(signupPasswordInput.getText().length());
                    showSignupPasswordIcon.setImageResource(R.drawable.ic_show_password_disabled);
                }
            }
        });

        facebookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker analyticsTracker = new AnalyticsTracker(CompleteProfileActivity.this);
                analyticsTracker.logSocialButtonClick(4, false);
                // Asks for public_profile and email; the result returns through onActivityResult
                // to callbackManager and then to the callback registered in startFacebookLogin.
                LoginManager.getInstance().logInWithReadPermissions(CompleteProfileActivity.this, Arrays.asList("public_profile", "email"));
            }
        });

        googleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker analyticsTracker = new AnalyticsTracker(CompleteProfileActivity.this);
                analyticsTracker.logSocialButtonClick(4, true);
                // startGoogleSignIn uses googleApiClient, which exists only when bindViews ran
                // initGoogleSignIn for the google medium.
                startGoogleSignIn();
            }
        });

        // Added last, after the signup input has been bound, so the rules panel reacts to edits
        // from the start.
        addSignupPasswordWatcher();
    }

    /**
     * Empty input is rejected before the regex is built; otherwise the password must match the
     * pattern that AppUtils.buildPasswordRegex builds from four true flags and length bounds 8 and
     * 100.
     */
    private boolean isValidPassword(String password) {
        int passMinLength = 8;
        int passMaxLength = 100;
        return !TextUtils.isEmpty(password)
                && AppUtils.matchesPattern(AppUtils.buildPasswordRegex(true, true, true, true, passMinLength, passMaxLength), password);
    }

    /**
     * Returns false and sets an error on the given field for an empty password or one shorter than
     * 6 characters; for example "abc12" (5 characters) fails and "abc123" passes. An invalid field
     * also takes focus, and an exception inside leaves isValid as it was last set.
     */
    private boolean validatePasswordField(String password, TextInputEditText editText) {
        boolean isValid=true;
        try {
            if (TextUtils.isEmpty(password)) {
                editText.setError(getResources().getString(R.string.signup_password_empty_error));
                isValid = false;
            } else if (password.length() < 6) {
                editText.setError(getResources().getString(R.string.error_invalid_password));
                isValid = false;
            }
            if (!isValid)
                editText.requestFocus();
        } catch (Exception e) {
        }
        return isValid;
    }

    /**
     * Any change to the signup password, or the field gaining focus, hides the rules panel, so it
     * stays visible only until the user starts correcting the input.
     */
    private void addSignupPasswordWatcher() {
        signupPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setPasswordLayoutVisible(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        signupPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    setPasswordLayoutVisible(false);
                }
            }
        });
    }

    /**
     * Despite its name, the parameter means "show": true makes the rules panel visible and false
     * removes it from the layout.
     */
    private void setPasswordLayoutVisible(boolean isValid) {
        if (isValid) {
            passwordLayout.setVisibility(View.VISIBLE);
        } else {
            passwordLayout.setVisibility(View.GONE);
        }
    }

    /**
     * One dialog is created lazily and reused; it cannot be cancelled by touch or back, so it
     * stays up until dismissProgressDialog runs after the Google result.
     */
    private void showProgressDialog() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(CompleteProfileActivity.this);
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
     * Reads the Facebook user stored by the Graph callback in startFacebookLogin, so that user
     * must be set before this runs.
     */
    public void loginWithFacebook() {
        try {
            JSONObject reqJson = new JSONObject();
            ServerResponse response = AppController.getInstance().getFacebookUser();
            // Email is optional because Facebook may not return one; the remaining fields are put
            // unconditionally.
            if (response.getEmail() != null) {
                reqJson.put("email", response.getEmail());
            }
            reqJson.put("app_version", AppController.getInstance().getAppVersion());
            // client_id here comes from the client_id string resource.
            reqJson.put("client_id", getResources().getString(R.string.client_id));
            reqJson.put("access_token", response.getAccessToken());
            reqJson.put("id", response.getId());
            LoginRequestHandler loginReqHandler = new LoginRequestHandler(this, email);
            // The last argument tags the request as a Facebook login for LoginRequestHandler,
            // which also receives the email extra.
            loginReqHandler.postLogin("https://api.transit.example/transit/wsapi/auth/v2/login/fb", reqJson, "", false, "", "facebook");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the Google user stored by handleGoogleSignInResult; its access token is the Google ID
     * token copied there.
     */
    public void loginWithGoogle() {
        try {
            JSONObject reqJson = new JSONObject();
            MediaAttachment mediaAddres = AppController.getInstance().getGoogleUser();
            if (mediaAddres.getEmail() != null) {
                reqJson.put("email", mediaAddres.getEmail());
            }
            reqJson.put("access_token", mediaAddres.getAccessToken());
            reqJson.put("id", mediaAddres.getId());
            reqJson.put("app_version", AppController.getInstance().getAppVersion());
            reqJson.put("client_id", 2);
            LoginRequestHandler loginReqHandler = new LoginRequestHandler(this, email);
            // Posted the same way as the Facebook login, tagged "google".
            loginReqHandler.postLogin("https://api.transit.example/transit/wsapi/auth/v2/login/google", reqJson, "", false, "", "google");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startGoogleSignIn() {
        // The progress dialog stays up until handleGoogleSignInResult dismisses it.
        showProgressDialog();
        if ((googleApiClient != null) && (googleApiClient.isConnected())) {
            // Signing out a connected client clears the previously chosen account before the
            // sign-in screen opens.
            Auth.GoogleSignInApi.signOut(googleApiClient);
        }
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // 1 is the request code of the Google sign-in screen
        startActivityForResult(signInIntent, 1);
    }

    /**
     * Only non-null account fields are added, so the profile object can lack any of them; the
     * photo key is capitalised as "Photo", and an exception returns whatever fields were added
     * before it.
     */
    private JSONObject buildGoogleAccountJson(GoogleSignInAccount account) {
        JSONObject googleObj = new JSONObject();
        try {
            if (account.getEmail() != null) {
                googleObj.put("email", account.getEmail());
            }
            if (account.getDisplayName() != null) {
                googleObj.put("name", account.getDisplayName());
            }
            if (account.getPhotoUrl() != null) {
                googleObj.put("Photo", account.getPhotoUrl());
            }
            if (account.getId() != null) {
                googleObj.put("id", account.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return googleObj;
    }

    /**
     * The message is formatted into a resource string and parsed as HTML; the dialog cannot be
     * cancelled by back or outside touch, and its one button closes it.
     */
    public void showSocialErrorDialog(String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(CompleteProfileActivity.this);
            Spanned spanned;
            String msg = String.format(getResources().getString(R.string.com_profile_social_err_alert), message);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY);
            } else {
                spanned = Html.fromHtml(msg);
            }
            builder.setMessage(spanned);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.text_neutral_btn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Shows the social login error dialog for an error message or a 401/409 status.
    public void onSocialLoginError(String error, int statusCode, int errorCode) {
        try {
            if (error != null) {
                // Each matching branch passes the email extra rather than the error text, so the
                // dialog names the account email; a null error with any other status code shows
                // nothing.
                showSocialErrorDialog(email);
            } else if (statusCode == 401) {
                showSocialErrorDialog(email);
            } else if (statusCode == 409) {
                showSocialErrorDialog(email);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleGoogleSignInResult(GoogleSignInResult result) {
        // The dialog is dismissed first so it closes on both success and failure.
        dismissProgressDialog();
        if ((result != null) && (result.isSuccess())) {
            new ServerResponse();
            // Clearing the Facebook user keeps only one social user stored on AppController at a
            // time.
            AppController.getInstance().setFacebookUser(null);
            MediaAttachment mediaAttachment = new MediaAttachment();
            GoogleSignInAccount acct = result.getSignInAccount();
            Uri photoUrl = acct.getPhotoUrl();
            if (acct.getId() != null) {
                mediaAttachment.setId(acct.getId());
            }
            if (acct.getEmail() != null) {
                mediaAttachment.setEmail(acct.getEmail());
            }
            if (acct.getDisplayName() != null) {
                mediaAttachment.setName(acct.getDisplayName());
            }
            if (acct.getGivenName() != null) {
                mediaAttachment.setGivenName(acct.getGivenName());
            }
            if (acct.getFamilyName() != null) {
                mediaAttachment.setFamilyName(acct.getFamilyName());
            }
            if (acct.getIdToken() != null) {
                // The Google ID token is stored as the access token that loginWithGoogle sends.
                mediaAttachment.setAccessToken(acct.getIdToken());
            }
            if (acct.getPhotoUrl() != null) {
                mediaAttachment.setPhotoUri(acct.getPhotoUrl());
            }
            // photoUrl was read from the same account above, so this matches the check just before
            // it.
            if (photoUrl != null) {
                mediaAttachment.setPhotoUrl(acct.getPhotoUrl().toString());
            }
            JSONObject googleObj = buildGoogleAccountJson(acct);
            mediaAttachment.setProfile(googleObj);
            mediaAttachment.setSocialLogin(true);
            // The user must be stored before loginWithGoogle, which reads it back from
            // AppController.
            AppController.getInstance().setGoogleUser(mediaAttachment);
            loginWithGoogle();
        } else {
            // On failure nothing is shown to the user; the medium goes to CleverTap and Firebase,
            // and Firebase also gets the error_code string.
            Map<String, Object> eventMap = new HashMap<String, Object>();
            eventMap.put("medium", "google");
            Bundle bundle = new Bundle();
            bundle.putString("error_code", getString(R.string.not_able_login_toast));
            bundle.putString("medium", "google");
            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_social_registration_fail), eventMap);
            firebaseAnalytics.logEvent(getString(R.string.analytics_social_registration_fail), bundle);
        }
    }

    public void dismissProgressDialog() {
        try {
            // The check makes this a no-op when no dialog was created or it is already hidden.
            if ((progressDialog != null) && (progressDialog.isShowing())) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the CallbackManager and registers one callback on the LoginManager singleton; a
     * success fetches the profile through the Graph API before logging in to the server.
     */
    public void startFacebookLogin() {
        try {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(
                    callbackManager,
                    new FacebookCallback<LoginResult>() {
                        public void onSuccess(LoginResult loginResult) {
                            // The token is kept on a new ServerResponse because the Graph callback
                            // below completes later and fills the rest.
                            final String fb_access_token = loginResult.getAccessToken().getToken();
                            final ServerResponse ser = new ServerResponse();
                            ser.setAccessToken(fb_access_token);
                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        public void onCompleted(JSONObject object, GraphResponse response) {
                                            try {
                                                // Clearing the Google user mirrors the Facebook-user
                                                // clearing in the Google flow.
                                                AppController.getInstance().setGoogleUser(null);
                                                if (object.has("id")) {
                                                    ser.setId(object.getString("id"));
                                                }
                                                ser.setSocialLogin(true);
                                                if (object.has("email")) {
                                                    ser.setEmail(object.getString("email"));
                                                }
                                                if (object.has("name")) {
                                                    ser.setName(object.getString("name"));
                                                }
                                                ser.setProfile(object);
                                                AppController.getInstance().setFacebookUser(ser);
                                                // loginWithFacebook builds its request from the
                                                // stored user before the logout below, so logging
                                                // out of the Facebook SDK does not remove the token
                                                // already placed in the request.
                                                loginWithFacebook();
                                                LoginManager.getInstance().logOut();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                // Logging out on both success and failure leaves the
                                                // Facebook SDK with no session before the next
                                                // attempt.
                                                LoginManager.getInstance().logOut();
                                            }
                                        }

                                    }
                            );
                            Bundle parameters = new Bundle();
                            // Limits the Graph response to id, name and email; email can still be
                            // absent, which is why each key is checked with has.
                            parameters.putString("fields", "id,name,email");
                            request.setParameters(parameters);
                            // Runs asynchronously, so onCompleted and the server login happen
                            // after onSuccess has returned.
                            request.executeAsync();
                        }

                        @Override
                        public void onCancel() {
                            Map<String, Object> eventMap = new HashMap<String, Object>();
                            eventMap.put("medium", "fb");
                            eventMap.put("error_code", "cancelled by user");
                            Bundle bundle = new Bundle();
                            bundle.putString("error_code", "cancelled by user");
                            bundle.putString("medium", "fb");
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            // On a Facebook error the SDK session is closed and a server error
                            // toast is shown near the top of the screen.
                            LoginManager.getInstance().logOut();
                            Toast toast = Toast.makeText(CompleteProfileActivity.this, getString(R.string.server_error), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 680);
                            toast.show();
                            Map<String, Object> eventMap = new HashMap<String, Object>();
                            eventMap.put("medium", "fb");
                            eventMap.put("error_code", exception.getMessage());
                            Bundle bundle = new Bundle();
                            bundle.putString("error_code", exception.getMessage());
                            bundle.putString("medium", "fb");

                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initGoogleSignIn() {
        // requestIdToken with the web client id makes getIdToken return the token later sent as
        // access_token, and requestEmail makes getEmail available.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build();
        googleApiClient = new GoogleApiClient.Builder(this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
        // connect is asynchronous; onConnected runs once it finishes.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    protected void onDestroy() {
        // Disconnects before super.onDestroy; the null check covers every medium except google,
        // where no client was built.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Signs out as soon as the client connects, so the chooser does not reuse a previously
        // selected account.
        if ((googleApiClient != null) && (googleApiClient.isConnected())) {
            Auth.GoogleSignInApi.signOut(googleApiClient);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the Google sign-in request; every other code goes to the Facebook
        // CallbackManager, which handles the Facebook login result.
        if (requestCode == 1) {
            handleGoogleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

}
