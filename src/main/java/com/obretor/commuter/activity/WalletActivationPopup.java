/*
 * Popup dialog that activates a wallet with a one-time code. onCreate sizes the window and then
 * runs initViews, readIntentExtras and setupListeners in that order, because the later two use
 * views found by the first. Tapping activate sends the trimmed code, plus the email from the
 * commuters content provider, to WalletActivator; tapping resend asks WalletOtpRequester for a new
 * code. showActivationResult and showCodeResent are the public methods that update the popup
 * afterwards. The first switches between an inline error, a success panel and a failure panel; the
 * second restarts a 21-second worker-thread countdown that re-enables resend at zero.
 */
package com.obretor.commuter.activity;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.obretor.commuter.R;

import app.util.AnalyticsTracker;
import app.util.AppUtils;

import app.data.CommuterContract;

import app.booking3.WalletOtpRequester;
import app.booking3.WalletActivator;

import org.json.JSONObject;

public class WalletActivationPopup extends AppCompatActivity {

    private TextView activationHeader;
    private TextView walletCodeInput;
    private TextView timerText;
    private TextView resendCode;
    private TextView walletCodeError;
    private TextView activateButton;
    private TextView activationStatus;
    private TextView activationStatusText;
    private ImageView crossIcon;
    private ImageView walletCodeRemove;
    private ImageView activationStatusIcon;
    private ImageView walletSentImage;
    private RelativeLayout beforeActivationLayout;
    private RelativeLayout afterActivationLayout;
    private LinearLayout activationEditLayout;
    RelativeLayout timerLayout;
    ProgressBar timerProgress;
    /**
     * Seconds left in the resend countdown. It is written by the worker thread in startCountdown,
     * read by the runnables that thread posts, and reset to 21 by showCodeResent.
     */
    int timerSeconds = 21;
    /**
     * Stays 0 unless readIntentExtras recognises screen_name, and is passed to every
     * AnalyticsTracker call from this popup.
     */
    int screenSource;
    /**
     * Created with the activity on the main thread, so the runnables that the countdown thread
     * posts here update views on the UI thread.
     */
    Handler handler = new Handler();

    void initViews()
    {
        try
        {
            timerLayout = findViewById(R.id.timer_layout);
            beforeActivationLayout = findViewById(R.id.before_activation_layout);
            afterActivationLayout = findViewById(R.id.after_activation_layout);
            activationEditLayout = findViewById(R.id.activation_edit_layout);
            timerProgress = findViewById(R.id.timer_progress);
            activationHeader = findViewById(R.id.wallet_activation_header);
            timerText = findViewById(R.id.timer_text);
            crossIcon = findViewById(R.id.cross_icon);
            walletCodeInput = findViewById(R.id.wallet_code);
            activateButton = findViewById(R.id.activate_btn);
            resendCode = findViewById(R.id.resend_code);
            walletCodeError = findViewById(R.id.wallet_code_error);
            activationStatus = findViewById(R.id.wallet_activation_status);
            activationStatusText = findViewById(R.id.activation_status_text);
            walletCodeRemove = findViewById(R.id.wallet_code_remove);
            activationStatusIcon = findViewById(R.id.activation_status_icon);
            walletSentImage = findViewById(R.id.wallet_sent_image);

            // Starting state: the code-entry panel is visible, while the result panel, timer,
            // error text and clear icon are all hidden.
            beforeActivationLayout.setVisibility(View.VISIBLE);
            afterActivationLayout.setVisibility(View.GONE);
            timerLayout.setVisibility(View.GONE);
            walletCodeError.setVisibility(View.GONE);
            walletCodeRemove.setVisibility(View.GONE);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void setupListeners()
    {
        try
        {
            crossIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            // The clear icon undoes the locked state left by showActivationResult. It re-enables
            // and empties the input, drops the error highlight, and hides itself and the error
            // text.
            walletCodeRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    walletCodeInput.setEnabled(true);
                    walletCodeInput.setClickable(true);
                    walletCodeInput.setText("");
                    activationEditLayout.setActivated(false);
                    walletCodeError.setVisibility(View.GONE);
                    walletCodeRemove.setVisibility(View.GONE);
                }
            });

            resendCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AnalyticsTracker(WalletActivationPopup.this).logResendActivationCode(screenSource);
                    // Resend stays disabled until a countdown reaches zero, which is the only
                    // place in this class that makes it clickable again.
                    resendCode.setClickable(false);
                    resendCode.setEnabled(false);
                    new WalletOtpRequester(WalletActivationPopup.this,null).requestOtp(null);
                }
            });

            activateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try
                    {
                        new AppUtils().hideKeyboard(WalletActivationPopup.this);
                        // The code is trimmed, so input made only of spaces counts as empty and
                        // shows the enter-OTP error instead of sending a request.
                        String enteredCode = walletCodeInput.getText().toString().trim();

                        if(!enteredCode.equalsIgnoreCase(""))
                        {
                            new AnalyticsTracker(WalletActivationPopup.this).logActivateWallet(enteredCode, screenSource);
                            walletCodeError.setVisibility(View.GONE);
                            walletCodeRemove.setVisibility(View.GONE);
                            activationEditLayout.setActivated(false);
                            JSONObject activateWalletJson = new JSONObject();
                            activateWalletJson.put("otp", enteredCode);
                            // The email is taken from the first row of the commuters provider;
                            // with no row it is sent as an empty string. If there is no email
                            // column, getColumnIndexOrThrow throws, the catch below logs it, and
                            // no activation request is made.
                            Cursor userAccountData = getContentResolver().query(CommuterContract.COMMUTERS_URI, null, null, null, null);
                            String emailId = null;
                            if (userAccountData != null && userAccountData.moveToFirst()) {
                                emailId = userAccountData.getString(userAccountData.getColumnIndexOrThrow("email"));
                            }
                            if (userAccountData != null) {
                                userAccountData.close();
                            }
                            activateWalletJson.put("email", (emailId != null) ? emailId : "");
                            new WalletActivator(WalletActivationPopup.this,null).activate(activateWalletJson);
                        }else
                        {
                            walletCodeError.setVisibility(View.VISIBLE);
                            walletCodeError.setText(getResources().getString(R.string.string_please_enter_otp));
                            activationEditLayout.setActivated(true);
                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

        }catch (Exception e)
        {

        }
    }

    void readIntentExtras()
    {
        try
        {
            Bundle extras = getIntent().getExtras();

            if(extras!=null)
            {
                if(extras.containsKey("userEmail"))
                {
                    String email = extras.getString("userEmail",null);
                    if(email!=null)
                    {
                        // The header resource is a format pattern with the email substituted in,
                        // and the result is parsed as HTML. The one-argument fromHtml is
                        // deprecated from API 24, so newer devices pass FROM_HTML_MODE_LEGACY and
                        // older ones use the old form.
                        String header = String.format(getString(R.string.activate_wallet_dialog_header),email);
                        Spanned styledText;
                        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                            styledText = Html.fromHtml(header,  Html.FROM_HTML_MODE_LEGACY);
                        }else{
                            styledText = Html.fromHtml(header);
                        }
                        activationHeader.setText(styledText);
                    }
                }
                // Any screen_name other than the two checked below leaves screenSource at 0.
                if(extras.containsKey("screen_name"))
                {
                    String screenName = extras.getString("screen_name",null);

                    // 1 = opened from payment summary, 2 = opened from wallet payment summary
                    if(screenName.equalsIgnoreCase("PaymentSummaryActivity"))
                    {
                        screenSource = 1;
                    }else if(screenName.equalsIgnoreCase("WalletPaymentSummary"))
                    {
                        screenSource = 2;
                    }
                }
            }

        }catch (Exception e)
        {

        }
    }

    /**
     * Handles three outcomes. A non-null statusMessage is shown inline under the input, with the
     * clear icon visible so the user can retype. When statusMessage is null, the result panel
     * replaces the entry panel with either a success icon and text, or a failure icon and text
     * plus the reason if one is given.
     */
    public void showActivationResult(double balance, final String statusMessage, final boolean isSuccess, String reason)
    {
        // The input is locked in every case. It is unlocked again only by the clear icon or by the
        // failure branch of the delayed runnable below.
        walletCodeInput.setEnabled(false);
        walletCodeInput.setClickable(false);
        if(statusMessage!=null)
        {
            activationEditLayout.setActivated(true);
            walletCodeError.setVisibility(View.VISIBLE);
            walletCodeError.setText(statusMessage);
            walletCodeRemove.setVisibility(View.VISIBLE);
        }else
        {
            activationEditLayout.setActivated(false);
            afterActivationLayout.setVisibility(View.VISIBLE);
            beforeActivationLayout.setVisibility(View.GONE);
            walletCodeRemove.setVisibility(View.GONE);
            if(isSuccess)
            {
                activationStatusIcon.setImageResource(R.drawable.completed_trip_creatiev);
                activationStatus.setText(getResources().getString(R.string.wallet_activated_success_text));
                activationStatusText.setVisibility(View.VISIBLE);
                activationStatusText.setText(getResources().getString(R.string.wallet_success_text));
            }else
            {
                if(reason!=null)
                {
                    activationStatusText.setVisibility(View.VISIBLE);
                    activationStatusText.setText(reason);
                }else
                {
                    activationStatusText.setVisibility(View.GONE);
                }
                activationStatusIcon.setImageResource(R.drawable.ic_cancellation_error);
                activationStatus.setText(getResources().getString(R.string.wallet_activated_fail_text));
            }
        }

        // After a short delay, close on success or return to the code entry on failure
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This Handler binds to the looper of the thread calling showActivationResult, so
                // the method must be called from a looper thread such as the UI thread. After 3000
                // ms, an inline error leaves everything as is, success finishes the popup, and
                // failure brings back the entry panel with the input re-enabled.
                if(statusMessage!=null)
                {
                }else
                {
                    if(isSuccess)
                    {
                        finish();
                    }else
                    {
                        afterActivationLayout.setVisibility(View.GONE);
                        beforeActivationLayout.setVisibility(View.VISIBLE);
                        walletCodeInput.setEnabled(true);
                        walletCodeInput.setClickable(true);
                    }
                }
            }
        }, 3000);
    }

    // Counts timerSeconds down once per second on a worker thread and updates the UI via handler
    void startCountdown()
    {
        try
        {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The count is decremented before the sleep. Starting from 21, the first post
                    // shows 20 after about one second and the last shows 0 after about 21 seconds.
                    // Each posted runnable reads timerSeconds when it runs, not when it was
                    // queued.
                    while (timerSeconds>0)
                    {
                        timerSeconds--;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Every tick re-applies the running-timer state: sent image hidden, resend
                        // text grey, timer shown. The tick that sees 0 then hides the timer and
                        // makes resend green and clickable again.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                walletSentImage.setVisibility(View.GONE);
                                resendCode.setText(getResources().getString(R.string.resend_code_text));
                                resendCode.setTextColor(ContextCompat.getColor(WalletActivationPopup.this, R.color.color_cacaca));
                                timerLayout.setVisibility(View.VISIBLE);
                                timerText.setVisibility(View.VISIBLE);
                                timerProgress.setProgress(timerSeconds);
                                timerText.setVisibility(View.VISIBLE);
                                timerText.setText(String.valueOf(timerSeconds));
                                if(timerSeconds == 0)
                                {
                                    timerLayout.setVisibility(View.GONE);
                                    resendCode.setClickable(true);
                                    resendCode.setEnabled(true);
                                    timerText.setVisibility(View.GONE);
                                    resendCode.setTextColor(getResources().getColor(R.color.color_4caf50));
                                }
                            }
                        });
                    }
                }
            });

            // Each call starts a new thread, which ends once timerSeconds reaches 0.
            thread.start();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the sent image and the code-resent text, then after 3000 ms resets timerSeconds to 21
     * and starts the countdown. As in showActivationResult, the delayed Handler binds to the
     * calling thread's looper.
     */
    public void showCodeResent()
    {
        try
        {
            walletSentImage.setVisibility(View.VISIBLE);
            resendCode.setText(getResources().getString(R.string.code_resent_text));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    timerSeconds = 21;
                    startCountdown();
                }
            }, 3000);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try
        {
            super.onCreate(savedInstanceState);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Popup takes 90% of the screen width
            int width = (int) (dm.widthPixels * 0.9);
            setContentView(R.layout.activity_wallet_activation_popup);
            // Width is 90% of the screen, for example 972 pixels on a 1080-pixel-wide display, and
            // the height wraps the content.
            getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Touches outside the popup do not dismiss it. Within this class, finish() is called
            // only by the cross icon and after a successful activation.
            setFinishOnTouchOutside(false);
            initViews();
            readIntentExtras();
            setupListeners();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
