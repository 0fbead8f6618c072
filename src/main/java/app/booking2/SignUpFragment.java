/*
 * Runs the sign-up screen inside RegisterActivity. It binds the layout, then reads the launching
 * intent's extras to choose which sections show: guest checkout, guest forking, normal email
 * sign-up or social buttons. Email sign-up goes through submitSignUp, then validateCredentials,
 * then SHA-256 hashing, then AuthFlow.register. The guest path posts the email and a derived name
 * through GuestLoginRequest, and the social buttons hand off to the hosting activity. The shared
 * fields sourceScreen, isRoundTrip and voucherAction are set in onCreateView and read by every
 * submission and by buildRedirectPath. A Handler reveals the resend-verification link 60 seconds
 * after a delayed verification message, and onStop cancels it.
 */
package app.booking2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.activity.WebViewActivity;
import com.obretor.commuter.models.MediaAttachment;
import com.obretor.commuter.models.ServerResponse;
import com.obretor.commuter.webservices.AppController;

import app.social.login.SocialLoginActivity;

import app.util.AnalyticsTracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.booking3.AuthFlow;
import app.booking3.LoginRequestHandler;
import app.booking3.GuestLoginRequest;

import app.util.AppUtils;
import network.NetworkChecker;
import app.core.AppContextHolder;
import com.facebook.login.LoginManager;

import org.json.JSONObject;

public class SignUpFragment extends Fragment {

    //View lookups
    TextInputEditText userNameInput;
    TextInputEditText passwordInput;
    TextInputEditText guestEmailInput;
    ImageView openEyeIcon;
    ImageView closeEyeIcon;
    ImageView facebookButton;
    ImageView googleButton;
    LinearLayout guestLoginLayout;
    LinearLayout guestFormLayout;
    LinearLayout countryCodeLayout;
    LinearLayout forkingLayout;
    LinearLayout socialSignupLayout;
    LinearLayout passwordLayout;
    /**
     * Set to true by isEmailValid on a match and never set back to false in this class.
     */
    boolean emailValid;
    /**
     * Read from the extras only when the comingFromWhichScreen key is present; otherwise it stays
     * null when passed to register and postLogin.
     */
    String voucherAction;
    CardView normalSignupCard;
    boolean isRoundTrip;
    TextView guestForkingText;
    TextView signupWithAnotherEmailText;
    private FirebaseAnalytics analytics;
    TextView verificationText, resendVerificationText;
    /**
     * Empty until onCreateView reads the launching screen's name. submitSignUp sends an empty
     * value as MyProfileFragment, and buildRedirectPath gives it the default link.
     */
    String sourceScreen = "";
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * the runnable below runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Posted by showVerificationDelayed and removed in onStop. The isAdded check covers a run that
     * happens after the fragment has left its activity.
     */
    private Runnable delayedShowRunnable = new Runnable() {
        @Override
        public void run() {
            // Check if fragment is still attached before updating UI
            if (isAdded()) {
                resendVerificationText.setVisibility(View.VISIBLE);
            }
        }
    };

    //Sign up
    TextView signupSubmitButton;
    TextView ctnGuestSubmitButton;
    TextView guestSubmitButton;
    TextView tncText;
    TextView guestPasswordCreateText;

    /**
     * The host must be a RegisterActivity, otherwise the cast below throws. The fragment registers
     * itself there as the second listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set our listeners
        ((RegisterActivity) getActivity()).setListeners(null, this);
    }

    // Toggles focusability to reset the password field's focus state
    private void refreshPasswordFocus() {
        // Turning focusability off makes the field drop any focus it holds, and turning it back on
        // lets validateCredentials request focus on whichever field failed.
        passwordInput.setFocusableInTouchMode(false);
        passwordInput.setFocusable(false);
        passwordInput.setFocusableInTouchMode(true);
        passwordInput.setFocusable(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.signup_fragment, container, false);
        // Must run before the extras are read, because it assigns every view field that the
        // branches below touch.
        this.bindViews(rootView);
        final Bundle bundle = getActivity().getIntent().getExtras();
        // Without this key the extras are ignored here, and sourceScreen, voucherAction and
        // isRoundTrip keep their defaults.
        if (bundle != null && bundle.containsKey("comingFromWhichScreen")) {
            sourceScreen = bundle.getString("comingFromWhichScreen", null);
            voucherAction = bundle.getString("voucherAction", "");
            isRoundTrip = bundle.getBoolean("isRoundTrip", false);
            if (sourceScreen != null) {
                // Ticket and passenger-list flows offer guest checkout. If a guest email was
                // passed in, the continue-as-guest step is skipped and the form opens already
                // filled.
                if (sourceScreen.equalsIgnoreCase("ticketFlow") || sourceScreen.equalsIgnoreCase("psngrListFlow")) {
                    guestLoginLayout.setVisibility(View.VISIBLE);
                    String gstUserEmail = bundle.getString("gstEmail", null);
                    if (gstUserEmail != null) {
                        ctnGuestSubmitButton.setVisibility(View.GONE);
                        guestFormLayout.setVisibility(View.VISIBLE);
                        guestEmailInput.setText(gstUserEmail);
                    }
                } else if (sourceScreen.equalsIgnoreCase("MyPassesFragment") || sourceScreen.equalsIgnoreCase("CouponFragment") || sourceScreen.equalsIgnoreCase("RequstARouteFragment") || sourceScreen.equalsIgnoreCase("MyRequestFragment")
                        || sourceScreen.equalsIgnoreCase("ReferFriendFragment") || sourceScreen.equalsIgnoreCase("NotificationFragment") || sourceScreen.equalsIgnoreCase("Wallet") || sourceScreen.equalsIgnoreCase("SettingFragment")) {
                    // Only a forking value of 2 with a guest email triggers the guest-password
                    // prompt. A missing value gives 0, and 0 or 1 leave the form untouched.
                    int isForkiingYesOrNo = bundle.getInt("forking", 0);
                    String gstUserEmail = bundle.getString("gstEmail", null);
                    // A true isSignUpCall just switches to tab 1 and skips all prefilling.
                    if (bundle.containsKey("isSignUpCall") && bundle.getBoolean("isSignUpCall")) {
                        ((RegisterActivity) getActivity()).selectTab(1, false);
                    } else {
                        if (gstUserEmail != null) {
                            if (isForkiingYesOrNo > 0) {
                                if (isForkiingYesOrNo == 2) {
                                    // Same locked-username prompt as showGuestPasswordPrompt: the
                                    // email is shown greyed out and cannot be edited, so only a
                                    // password is needed.
                                    userNameInput.setText(gstUserEmail);
                                    userNameInput.setClickable(false);
                                    userNameInput.setEnabled(false);
                                    userNameInput.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_48515151));
                                    String text = String.format(getString(R.string.signup_as_guest_password_text), gstUserEmail);
                                    Spanned spanned;
                                    // The two-argument Html.fromHtml exists from API 24 (N); older
                                    // devices use the deprecated one-argument form.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                                    } else
                                        spanned = Html.fromHtml(text);
                                    guestPasswordCreateText.setText(spanned);
                                    guestPasswordCreateText.setVisibility(View.VISIBLE);
                                    ((RegisterActivity) getActivity()).selectTab(1, false);
                                }
                            }
                        }
                    }
                } else
                    guestLoginLayout.setVisibility(View.GONE);
            }
        }
        //Continue as guest button
        ctnGuestSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the continue-as-guest button for the guest email form.
                ctnGuestSubmitButton.setVisibility(View.GONE);
                guestFormLayout.setVisibility(View.VISIBLE);
            }
        });

        signupSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // getCurrentFocus can return null, so getWindowToken would throw. The empty catch
                // lets the submit go ahead even when the keyboard cannot be hidden.
                try {
                    InputMethodManager inputManager = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager
                            .hideSoftInputFromWindow(getActivity().getCurrentFocus()
                                    .getWindowToken(), 0);
                } catch (Exception e) {
                }
                // Connectivity is checked before any validation or analytics in submitSignUp run.
                if (NetworkChecker.isConnected(AppContextHolder.getContext())) {
                    submitSignUp();
                } else
                    Toast.makeText(AppContextHolder.getContext(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            }
        });

        //Facebook sign up button
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startFacebookSignUp();
            }
        });

        //Google Sign Up button
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Google button runs continueAsGuest, which starts the hosting activity's
                // signIn.
                continueAsGuest();
            }
        });

        guestSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitGuestEmail();
            }
        });

        openEyeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to masked input. Changing the input type can move the cursor and change
                // the font, so the cursor is put back at the end and the username field's typeface
                // is copied.
                closeEyeIcon.setVisibility(View.VISIBLE);
                openEyeIcon.setVisibility(View.GONE);
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordInput.setSelection((passwordInput.getText().length()));
                passwordInput.setTypeface(userNameInput.getTypeface());
            }
        });

        closeEyeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the password in plain text, with the same cursor and typeface handling as
                // the masked case.
                closeEyeIcon.setVisibility(View.GONE);
                openEyeIcon.setVisibility(View.VISIBLE);
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                passwordInput.setSelection((passwordInput.getText().length()));
                passwordInput.setTypeface(userNameInput.getTypeface());
            }
        });

        tncText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same source value goes to Firebase as a Bundle and to CleverTap as a Map.
                Map<String, Object> param = new HashMap<>();
                Bundle bundle = new Bundle();
                param.put("source", getString(R.string.analytics_tnc_signup));
                bundle.putString("source", getString(R.string.analytics_tnc_signup));
                analytics.logEvent(getString(R.string.analytics_terms_conditions), bundle);
                AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_terms_conditions), param);
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // WebViewActivity receives a page key rather than a full address.
                intent.putExtra("url", "termsandconditions");
                intent.putExtra("title", "Terms and conditions");
                startActivity(intent);
            }
        });
        resendVerificationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the resend link while the request is made and shows the verification
                // message again.
                verificationText.setVisibility(View.VISIBLE);
                resendVerificationText.setVisibility(View.GONE);
                Editable text = userNameInput.getText();
                // A null Editable throws here, so the resend request is never sent.
                Objects.requireNonNull(text);
                String email = text.toString().trim();
                // The resend goes to the trimmed text of the username field at click time, which
                // may differ from the address first registered.
                AuthFlow authFlow = new AuthFlow(getActivity(), SignUpFragment.this);
                authFlow.resendVerification(email);
            }
        });

        // Attached after the views are bound; any edit to the password or focus on it hides the
        // password-rules layout.
        attachPasswordWatchers();
        return rootView;
    }

    @Override
    public void onStop() {
        // removeCallbacks drops every pending copy of the runnable. It is not posted again on
        // restart, so the resend link stays hidden until showVerificationDelayed runs again.
        super.onStop();
        // Cancel the pending resend prompt
        handler.removeCallbacks(delayedShowRunnable);
    }

    /**
     * The host must be a SocialLoginActivity; setLoginFlow(false) marks this as a sign-up rather
     * than a login. Buttons are disabled before the Facebook LoginManager starts, which asks for
     * the public_profile and email permissions.
     */
    private void startFacebookSignUp() {
        try {
            ((SocialLoginActivity) getActivity()).setLoginFlow(false);
            if (NetworkChecker.isConnected(AppContextHolder.getContext())) {
                disableSocialButtons();
                AnalyticsTracker analyticsTracker = new AnalyticsTracker(getActivity());
                analyticsTracker.logSocialButtonClick(2, false);
                Adjust.trackEvent(new AdjustEvent("ADJUST_SOCIAL_SIGNUP_EVENT_TOKEN"));
                LoginManager.getInstance().logIn(getActivity(), Arrays.asList("public_profile", "email"));
            } else
                showNoInternetToast();
        } catch (Exception e) {
            // Any exception here, including a failed cast, re-enables the buttons so the screen
            // can still be used.
            this.enableSocialButtons();
            e.printStackTrace();
        }
    }

    /**
     * Picks a deep link by sourceScreen, ignoring case; for example "wallet" matches the Wallet
     * branch. Any screen not listed, including an empty one, keeps the default booking link.
     */
    private String buildRedirectPath() {
        String redirectPath = "https://links.transitco.example/?link=https://dev.transitco.example?deeplink%3Dtransitco://bookticketemail";

        if (sourceScreen.equalsIgnoreCase("MyPassesFragment")) {
            redirectPath = "https://links.transitco.example/?link=https://dev.transitco.example?deeplink%3Dtransitco://mypasses";
        } else if (sourceScreen.equalsIgnoreCase("psngrListFlow") || sourceScreen.equalsIgnoreCase("ticketFlow")) {
            redirectPath = "https://links.transitco.example/?link=https://dev.transitco.example?deeplink%3Dtransitco://checkout";
        } else if (sourceScreen.equalsIgnoreCase("Wallet")) {
            redirectPath = "https://links.transitco.example/?link=https://dev.transitco.example?deeplink%3Dtransitco://Wallet";
        } else if (sourceScreen.equalsIgnoreCase("CouponFragment")) {
            redirectPath = "https://links.transitco.example/?link=https://dev.transitco.example?deeplink%3Dtransitco://mycoupons";
        } else if (sourceScreen.equalsIgnoreCase("SSPass")) {
            redirectPath = "https://links.transitco.example/?link=https://dev.transitco.example?deeplink%3Dtransitco://sspass";
        }
        return redirectPath;

    }

    /**
     * Follows the same steps as startFacebookSignUp, but logs the click with true as the second
     * argument and starts the host activity's signIn instead of the Facebook login.
     */
    private void continueAsGuest() {
        try {
            ((SocialLoginActivity) getActivity()).setLoginFlow(false);
            if (NetworkChecker.isConnected(AppContextHolder.getContext())) {
                disableSocialButtons();
                AnalyticsTracker analyticsTracker = new AnalyticsTracker(getActivity());
                analyticsTracker.logSocialButtonClick(2, true);
                Adjust.trackEvent(new AdjustEvent("ADJUST_SOCIAL_SIGNUP_EVENT_TOKEN"));
                ((SocialLoginActivity) getActivity()).signIn();
            } else
                showNoInternetToast();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the old error, then checks the email. The guest request is sent only when the email
     * passes isEmailValid and the device is connected.
     */
    private void submitGuestEmail() {
        try {
            String email = guestEmailInput.getText().toString().trim();
            guestEmailInput.setError(null);
            // The empty check comes first so that it gets its own message; a non-empty but
            // malformed address gets the "valid email" message instead.
            if (!email.equalsIgnoreCase("") && isEmailValid(email)) {
                if (NetworkChecker.isConnected(AppContextHolder.getContext())) {
                    AnalyticsTracker analyticsTracker = new AnalyticsTracker(getActivity());
                    analyticsTracker.logGuestEmailSubmit(email);
                    JSONObject jsonPayload = new JSONObject();
                    String name = email.split("@")[0];
                    jsonPayload.put("email", email);
                    jsonPayload.put("name", name);
                    GuestLoginRequest guestLoginRequest = new GuestLoginRequest(getActivity());
                    // sourceScreen tells the guest request which screen the user came from.
                    guestLoginRequest.guestLogin(jsonPayload, sourceScreen);
                } else
                    showNoInternetToast();
            } else {
                if (email.equalsIgnoreCase("")) {
                    guestEmailInput.setError(getString(R.string.enter_email_id_text));
                } else {
                    guestEmailInput.setError(getString(R.string.enter_valid_email_ID));
                }
                guestEmailInput.requestFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides finding views, it logs the screen to Firebase, styles the resend text and applies
     * guest-forking mode. Any exception is printed and the rest of the setup is skipped, which
     * leaves later fields null.
     */
    private void bindViews(View rootView) {
        try {
            analytics = FirebaseAnalytics.getInstance(getActivity());
            analytics.setCurrentScreen(getActivity(), getResources().getString(R.string.sign_up_screen), null);
            countryCodeLayout = rootView.findViewById(R.id.country_code_layout);
            //Username and Password
            userNameInput = (TextInputEditText) rootView.findViewById(R.id.userName);
            passwordInput = (TextInputEditText) rootView.findViewById(R.id.password);
            openEyeIcon = rootView.findViewById(R.id.open_eye);
            closeEyeIcon = rootView.findViewById(R.id.close_eye);
            signupSubmitButton = (TextView) rootView.findViewById(R.id.signup_submit);

            //Social buttons
            facebookButton = (ImageView) rootView.findViewById(R.id.fb_button);
            googleButton = (ImageView) rootView.findViewById(R.id.google_button);
            guestLoginLayout = rootView.findViewById(R.id.guest_login_layout);
            ctnGuestSubmitButton = rootView.findViewById(R.id.ctn_guest_submit);
            guestFormLayout = rootView.findViewById(R.id.guest_form);
            passwordLayout = rootView.findViewById(R.id.passwordLinearLayout);
            guestEmailInput = rootView.findViewById(R.id.guest_email);
            guestSubmitButton = rootView.findViewById(R.id.guest_submit);
            tncText = rootView.findViewById(R.id.tnc_text);
            forkingLayout = rootView.findViewById(R.id.forking_layout);
            normalSignupCard = rootView.findViewById(R.id.normal_signup_flow);
            socialSignupLayout = rootView.findViewById(R.id.social_signup_layout);
            guestPasswordCreateText = (TextView) rootView.findViewById(R.id.guest_password_create);
            guestForkingText = rootView.findViewById(R.id.guest_forking_text);
            signupWithAnotherEmailText = rootView.findViewById(R.id.signupWithAnotherEmail);
            verificationText = rootView.findViewById(R.id.verification_tv);
            resendVerificationText = rootView.findViewById(R.id.resend_verification_tv);

            // These views start hidden; guest forking and the resend timer reveal them.
            signupWithAnotherEmailText.setVisibility(View.GONE);
            guestForkingText.setVisibility(View.GONE);
            resendVerificationText.setVisibility(View.GONE);
            String resendRawText = getString(R.string.email_re_verification); // full text
            String highlightPart = "Resend now"; // text to bold and darken

            SpannableString spannable = new SpannableString(resendRawText);

            // The phrase must occur in the string resource. If it starts at index 10, both spans
            // cover 10 to 20, since "Resend now" is 10 characters long. If it is absent, indexOf
            // gives -1 and setSpan rejects it; the outer catch absorbs this and skips the
            // remaining setup.
            int start = resendRawText.indexOf(highlightPart);
            int end = start + highlightPart.length();

            // Make only "Resend now" bold
            spannable.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            // Give only "Resend now" a dark text color
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#242424")),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            resendVerificationText.setText(spannable);

            // Missing extras fall back to an empty Bundle, so the reads below return their
            // defaults: an empty email and no forking.
            Bundle bundle = getActivity().getIntent().getExtras() != null ? getActivity().getIntent().getExtras() : new Bundle();
            String email = bundle.getString("email","");
            Boolean isGuestForking = bundle.getBoolean("guestForking",false);
            // Guest-forking mode hides the normal and social sign-up sections and shows text built
            // from the passed email. The "another email" link switches back to the normal layout.
            if(isGuestForking) {
                forkingLayout.setVisibility(View.VISIBLE);
                normalSignupCard.setVisibility(View.GONE);
                socialSignupLayout.setVisibility(View.GONE);
                guestForkingText.setVisibility(View.VISIBLE);
                signupWithAnotherEmailText.setVisibility(View.VISIBLE);
                String text = String.format(getString(R.string.guest_forking_text), email);
                guestForkingText.setText(text);
                signupWithAnotherEmailText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    // Reverses the forking layout: the sign-up card and social section come back,
                    // and the forking text and link go away.
                    AnalyticsTracker analyticsTracker = new AnalyticsTracker(getActivity());
                    analyticsTracker.logAnotherEmailClick(false);
                    forkingLayout.setVisibility(View.GONE);
                    normalSignupCard.setVisibility(View.VISIBLE);
                    socialSignupLayout.setVisibility(View.VISIBLE);
                    signupWithAnotherEmailText.setVisibility(View.GONE);
                    guestForkingText.setVisibility(View.GONE);
                }
                });
            } else {
                // The default layout shows the email card and the social buttons.
                forkingLayout.setVisibility(View.GONE);
                normalSignupCard.setVisibility(View.VISIBLE);
                socialSignupLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNoInternetToast() {
        Toast toast = Toast.makeText(AppContextHolder.getContext(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG);
        // Shown centred horizontally near the top, with a 680-pixel offset downward.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 680);
        toast.show();
    }

    /**
     * Empty or null input returns false before any regex is built. Otherwise AppUtils builds the
     * pattern from four enabled flags and the bounds 8 and 100, and the whole password is matched
     * against it.
     */
    private boolean isPasswordValid(final String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }

        String passwordRegex = AppUtils.buildPasswordRegex(true, true, true, true, 8, 100);

        return AppUtils.matchesPattern(passwordRegex, password);
    }

    /**
     * Disables the email submit button as well as both social buttons, so no second request starts
     * while one is in progress. Only enableSocialButtons turns them back on.
     */
    private void disableSocialButtons() {
        this.signupSubmitButton.setEnabled(false);
        this.signupSubmitButton.setClickable(false);
        this.facebookButton.setEnabled(false);
        this.facebookButton.setClickable(false);
        this.googleButton.setEnabled(false);
        this.googleButton.setClickable(false);
    }

    private void attachPasswordWatchers() {

        // Any change to the text hides the password-rules layout. Only a failed validation or
        // prefillCredentials shows it again.
        passwordInput.addTextChangedListener(new TextWatcher() {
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

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus leaves the layout as it is; only gaining focus hides it.
                if (hasFocus) {
                    setPasswordLayoutVisible(false);
                }
            }
        });
    }

    private void setPasswordLayoutVisible(boolean b) {
        if (b) {
            passwordLayout.setVisibility(View.VISIBLE);
        } else {
            passwordLayout.setVisibility(View.GONE);
        }
    }

    private boolean validateCredentials(String password, String username) {
        refreshPasswordFocus();

        // Clear previous errors
        userNameInput.setError(null);
        passwordInput.setError(null);

        View firstInvalidView = null;

        // Same pattern as in isEmailValid, compiled again on each call.
        Pattern pattern = Pattern.compile(
                "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$",
                Pattern.CASE_INSENSITIVE
        );
        Matcher matcher = pattern.matcher(username);

        boolean isValid = false;

        // The password is only checked once the email is valid
        if (TextUtils.isEmpty(username)) {
            userNameInput.setError(getResources().getString(R.string.signup_email_empty_error));
            firstInvalidView = userNameInput;

        } else if (!matcher.matches()) {
            userNameInput.setError(getResources().getString(R.string.enter_valid_email_ID));
            firstInvalidView = userNameInput;

        } else if (isPasswordValid(password) == false) {
            setPasswordLayoutVisible(true);

        } else {
            firstInvalidView = passwordInput;
            setPasswordLayoutVisible(false);
            isValid = true;
        }

        if (!isValid) {
            firstInvalidView.requestFocus();
        }

        return isValid;
    }

    /**
     * Validates the credentials and submits the details to the server
     */
    private void submitSignUp() {
        // Analytics and the Adjust event are sent before validation, so every tap is recorded,
        // valid or not.
        try {
            String password = passwordInput.getText().toString().trim();
            String username = userNameInput.getText().toString().trim();

            AnalyticsTracker analyticsTracker = new AnalyticsTracker(getActivity());
            analyticsTracker.logSignupClick(1, username, "transitco", "");

            // The callback parameters carry the username, a fixed client id of "2" and the value
            // from getSessionToken.
            String appVersion = AppController.getInstance().getSessionToken();
            AdjustEvent adjustEvent = new AdjustEvent("ADJUST_SIGNUP_EVENT_TOKEN");
            adjustEvent.addCallbackParameter("username", username);
            adjustEvent.addCallbackParameter("clientid", "2");
            adjustEvent.addCallbackParameter("appVersion", appVersion);

            Adjust.trackEvent(adjustEvent);
            if (validateCredentials(password, username)) {

                try {
                    // The trimmed password is replaced by its SHA-256 digest before it goes into
                    // the payload.
                    password = AppUtils.sha256(password);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The buttons are disabled only after validation passes, so a failed check leaves
                // them usable.
                disableSocialButtons();
                JSONObject obj = new JSONObject();
                obj.put("username", username);
                obj.put("pass", password);
                // getPackageInfo can throw when the package is not found; the outer catch then
                // prints the error and nothing is sent.
                obj.put("app_version", getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
                obj.put("client_id", getResources().getString(R.string.client_id));
                obj.put("redirectPath", buildRedirectPath());
                AuthFlow auth = new AuthFlow(getActivity(), this);
                // An empty sourceScreen is sent as MyProfileFragment. Matching ignores case, so
                // the check holds for "" only.
                auth.register(obj, sourceScreen.equalsIgnoreCase("") ? "MyProfileFragment" : sourceScreen, isRoundTrip, voucherAction);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the username and password fields
     */
    public void clearFields() {
        // Unlike clearErrors, these calls assume the views are already bound.
        userNameInput.setText("");
        passwordInput.setText("");
        clearErrors();
    }

    /**
     * Clears any errors shown in the fields
     */
    public void clearErrors() {
        // The null check lets this run before onCreateView without effect.
        if (userNameInput != null && passwordInput != null) {
            userNameInput.setError(null);
            passwordInput.setError(null);
        }
    }

    /**
     * Builds the Facebook login payload from the settings ServerResponse held by AppController.
     * getToken becomes the email, and is left out when null; getMessage becomes the access token
     * and getCode the id. The payload is posted to the Facebook login endpoint with provider
     * "facebook".
     */
    public void submitFacebookToken() {
        try {
            JSONObject jsonPayload = new JSONObject();
            ServerResponse settings = AppController.getInstance().getSettings();
            if (settings.getToken() != null)
                jsonPayload.put("email", settings.getToken());
            jsonPayload.put("app_version", AppController.getInstance().getSessionToken());
            jsonPayload.put("client_id", getResources().getString(R.string.client_id));
            jsonPayload.put("access_token", settings.getMessage());
            jsonPayload.put("id", settings.getCode());
            jsonPayload.put("redirectPath", buildRedirectPath());
            LoginRequestHandler handler = new LoginRequestHandler(getActivity(), null, this, settings.getToken(), false, null);
            handler.postLogin("https://api.transitco.example/transitco/wsapi/auth/v2/login/fb", jsonPayload, sourceScreen, isRoundTrip, voucherAction, "facebook");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the Google login payload from the MediaAttachment returned by getAccount. getMimeType
     * becomes the email, and is left out when null; getFileName becomes the access token and
     * getSourceId the id. Here client_id is the literal 2 rather than the string resource.
     */
    public void submitGoogleToken() {
        try {
            JSONObject jsonPayload = new JSONObject();
            MediaAttachment settings = AppController.getInstance().getAccount();
            if (settings.getMimeType() != null)
                jsonPayload.put("email", settings.getMimeType());
            jsonPayload.put("access_token", settings.getFileName());
            jsonPayload.put("id", settings.getSourceId());
            jsonPayload.put("app_version", AppController.getInstance().getSessionToken());
            jsonPayload.put("client_id", 2);
            jsonPayload.put("redirectPath", buildRedirectPath());
            LoginRequestHandler handler = new LoginRequestHandler(getActivity(), null, this, settings.getMimeType(), false, null);
            handler.postLogin("https://api.transitco.example/transitco/wsapi/auth/v2/login/google", jsonPayload, sourceScreen, isRoundTrip, voucherAction, "google");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables the submit and social login buttons
     */
    public void enableSocialButtons() {
        this.signupSubmitButton.setEnabled(true);
        this.signupSubmitButton.setClickable(true);
        this.facebookButton.setEnabled(true);
        this.facebookButton.setClickable(true);
        this.googleButton.setEnabled(true);
        this.googleButton.setClickable(true);
    }

    /**
     * Prefills the login credentials and shows the password hint based on password validation
     */
    public void prefillCredentials(String email, String password) {
        // Does nothing when the views are not bound yet. Otherwise the rules layout is shown
        // exactly when the prefilled password fails isPasswordValid.
        if (userNameInput != null && passwordInput != null) {
            userNameInput.setText(email);
            passwordInput.setText(password);
            if (!isPasswordValid(password)) {
                setPasswordLayoutVisible(true);
            } else {
                setPasswordLayoutVisible(false);
            }
        }
    }

    /**
     * Locks the username to the given guest email, shows the create-password text with that email
     * and switches to tab 1. Ticket and passenger-list flows keep guest checkout visible.
     */
    public void showGuestPasswordPrompt(JSONObject jsonObject, String userName) {
        userNameInput.setText(userName);
        userNameInput.setClickable(false);
        userNameInput.setEnabled(false);
        userNameInput.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_48515151));
        String text = String.format(getString(R.string.signup_as_guest_password_text), userName);
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else
            spanned = Html.fromHtml(text);
        guestPasswordCreateText.setText(spanned);
        guestPasswordCreateText.setVisibility(View.VISIBLE);
        ((RegisterActivity) getActivity()).selectTab(1, false);
        if (sourceScreen.equalsIgnoreCase("ticketFlow") || sourceScreen.equalsIgnoreCase("psngrListFlow"))
            guestLoginLayout.setVisibility(View.VISIBLE);
    }

    public void showVerificationMessage() {
        // Guards against a callback that arrives after the fragment has left its activity.
        if(isAdded()) {
            verificationText.setVisibility(View.VISIBLE);
        }
    }

    public void showVerificationDelayed() {
        // Shows the message at once and reveals the resend link after 60000 ms, which is 60
        // seconds. Each call posts another copy.
        verificationText.setVisibility(View.VISIBLE);
        handler.postDelayed(delayedShowRunnable, 60000);
    }

    /**
     * Same pattern as validateCredentials. A match also sets emailValid; a failed match leaves
     * that field unchanged.
     */
    public boolean isEmailValid(String email) {
        boolean result = false;
        Pattern pattern = Pattern.compile(
                "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$",
                Pattern.CASE_INSENSITIVE
        );
        Matcher matcher = pattern.matcher(email);

        if (matcher.matches()) {
            result = true;
            emailValid = true;
        }
        return result;
    }

}
