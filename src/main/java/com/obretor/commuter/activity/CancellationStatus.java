/*
 * Shows the outcome of a ticket cancellation, picking a success or a failure screen from the
 * extras of the launching intent. onCreate binds every view, reads the flags and payloads from the
 * extras, and then fills one branch. The success branch shows the refund amount and how it was
 * paid. The failure branch shows either a refund-error message built from the trip data or a
 * server error message. Every button sends the user back to MainActivity with a different boolean
 * extra telling it which screen to show. Any exception during setup shows a toast and falls back
 * to MainActivity in the same way.
 */
package com.obretor.commuter.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.models.TripSchedule;
import com.obretor.commuter.webservices.AppController;

import app.social.login.BaseActivity;

import app.util.AnalyticsTracker;
import app.util.AppUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CancellationStatus extends BaseActivity {

    TextView statusMessage, cabText, helpText, amountText, amountLabel, statusTitle;
    ImageView statusImage;
    LinearLayout removeLayout;
    /**
     * Parsed from the "responseData" extra only on failure when no refund-error trip data was
     * taken. It stays null otherwise, including when parsing fails.
     */
    JSONObject responseJson = null;
    /**
     * Set only on failure with isRefundError and a "cdData" extra. In the success branch it is
     * therefore still null.
     */
    TripSchedule ticketData = null;
    /**
     * Boxed flags filled from extras with a false default; read only inside the extras-present
     * branch.
     */
    Boolean isCancelled, isRefundError;
    Button bookAgainButton, walletButton, errorButton;
    private FirebaseAnalytics analytics;
    private boolean isCabCancelled = false;
    private String cabRefundAmount = "";
    private String transportProvider = "";
    private boolean isPartner = false;

    /**
     * Called from the book-again click listener; delegates to the private logger below.
     */
    static void trackBookAgain(CancellationStatus activity) {
        activity.logCancellationSuccess();
    }

    /**
     * Sends one event name both to Firebase Analytics, as a Bundle, and to the cleverTap client on
     * AppController, as a Map, each tagged with the same screen_name. Exceptions are swallowed so
     * an analytics failure never blocks the navigation that follows.
     */
    private void logCancellationSuccess() {
        try {
            Map<String, Object> eventParams = new HashMap<>();
            Bundle bundle = new Bundle();
            eventParams.put("screen_name", "Cancellation Success");
            bundle.putString("screen_name", "Cancellation Success");
            analytics.logEvent(getString(R.string.analytics_book_again_transaction_success), bundle);
            AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_book_again_transaction_success), eventParams);
        } catch (Exception e) {
            // Ignore analytics failures
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // NEW_TASK with CLEAR_TASK replaces the whole task with a fresh MainActivity, so the
            // cancellation flow cannot be returned to; super then finishes this screen.
            Intent i = new Intent(CancellationStatus.this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("isPassGeneratedCall", true);
            startActivity(i);
        } catch (Exception e) {
            // Ignore back navigation failures
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.cancellation_status);

            bookAgainButton = (Button) findViewById(R.id.goto_book);
            walletButton = (Button) findViewById(R.id.goto_wallet);
            analytics = FirebaseAnalytics.getInstance(this);
            analytics.setCurrentScreen(this, "Cancellation Status Screen", null);

            statusTitle = (TextView) findViewById(R.id.transactionState);
            statusMessage = (TextView) findViewById(R.id.transactionStateString);
            helpText = (TextView) findViewById(R.id.cancellation_error_help);
            statusImage = (ImageView) findViewById(R.id.trans_status_pic);
            removeLayout = (LinearLayout) findViewById(R.id.remove_layout);
            amountText = (TextView) findViewById(R.id.amount);
            amountLabel = (TextView) findViewById(R.id.amount_text);
            cabText = (TextView) findViewById(R.id.cab_text);
            errorButton = (Button) findViewById(R.id.error_btn);

            Intent intent = getIntent();

            Bundle extras = intent.getExtras();
            if (extras != null) {
                try {
                    // Missing keys default to false, so an intent with no flags takes the failure
                    // branch.
                    isCancelled = extras.getBoolean("is_cancelled", false);
                    isCabCancelled = extras.getBoolean("cabCancelled", false);
                    isRefundError = extras.getBoolean("isRefundError", false);

                    String transPortProviderTmp = extras.getString("transPortProvider", "");
                    transportProvider = transPortProviderTmp;
                    isPartner = extras.getBoolean("isPartner", false);

                    // Only the failure path needs a payload: trip data for a refund error,
                    // otherwise the server response JSON. The containsKey guards keep a missing
                    // extra from being read.
                    if (!isCancelled) {
                        if (isRefundError && extras.containsKey("cdData")) {
                            ticketData = (TripSchedule) extras.getSerializable("cdData");
                        } else if (extras.containsKey("responseData")) {
                            responseJson = new JSONObject(extras.getString("responseData"));
                        }
                    }

                    if (extras.containsKey("cabRefundAmount")) {
                        cabRefundAmount = extras.getString("cabRefundAmount");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (isCancelled) {
                    cabText.setVisibility(isCabCancelled ? View.VISIBLE : View.GONE);
                    // The text is set even while the view is hidden. With no cabRefundAmount extra
                    // the amount part is empty.
                    cabText.setText("Your Door<To>Door has also been canceled.\n $" + cabRefundAmount + " has been transferred to your wallet.");

                    // Status 1 marks success and 2, below, marks failure. Here ticketData is
                    // always null, so the second argument is false.
                    new AnalyticsTracker(this).logCancellationStatus(1, ticketData != null && ticketData.isActive());

                    statusImage.setImageResource(R.drawable.ic_cancellation_successful);
                    statusTitle.setText(R.string.cancel_ticket);

                    // A missing refundAmount shows as 0.00 in the amount text.
                    double refundAmount = extras.getDouble("refundAmount", 0);

                    if (extras.containsKey("passReference")) {
                        // API 24 and later take the flag-based fromHtml; older versions use the
                        // single-argument form. The pass reference is inserted into the HTML
                        // string resource before parsing.
                        Spanned text = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(String.format(getString(R.string.ticket_cancellation_success_msg), extras.getString("passReference")), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(String.format(getString(R.string.ticket_cancellation_success_msg), extras.getString("passReference")));
                        statusMessage.setText(text);
                    } else {
                        statusMessage.setText("");
                    }

                    if (extras.containsKey("currency")) {
                        // Only the exact currency "C$" gets that prefix. Any other value, or no
                        // currency extra, is shown with "$". Locale.ENGLISH keeps the dot
                        // separator, so 12.5 becomes "C$12.50".
                        if (extras.getString("currency").equals("C$")) {
                            String amount = "C$" + String.format(Locale.ENGLISH, "%.2f", refundAmount);
                            amountText.setText(amount);
                        } else {
                            String amount = "$" + String.format(Locale.ENGLISH, "%.2f", refundAmount);
                            amountText.setText(amount);
                        }
                    } else {
                        String amount = "$" + String.format(Locale.ENGLISH, "%.2f", refundAmount);
                        amountText.setText(amount);
                    }
                    if (extras.containsKey("refundMedium")) {
                        // A value outside 0 to 2, including the -1 default, matches no case and
                        // leaves the label, amount and wallet button as the layout set them.
                        int refundMedium = extras.getInt("refundMedium", -1);
                        // 0-free, 1-wallet, 2-bank
                        if (refundMedium == 0) {
                            // A free cancellation shows only the label, filled with "$0.00", and
                            // hides the amount and the wallet shortcut.
                            amountLabel.setText(String.format(getResources().getString(R.string.ticket_cancellation_free_amount_text), "$0.00"));
                            walletButton.setVisibility(View.GONE);
                            amountText.setVisibility(View.GONE);
                            amountLabel.setVisibility(View.VISIBLE);
                        } else if (refundMedium == 1) {
                            amountLabel.setText(getResources().getString(R.string.ticket_cancellation_wallet_amount_text));
                            walletButton.setVisibility(View.VISIBLE);
                            amountText.setVisibility(View.VISIBLE);
                            amountLabel.setVisibility(View.VISIBLE);
                        } else if (refundMedium == 2) {
                            amountLabel.setText(getResources().getString(R.string.ticket_cancellation_bank_amount_text));
                            walletButton.setVisibility(View.GONE);
                            amountText.setVisibility(View.VISIBLE);
                            amountLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // With no refundMedium extra the wallet button is offered but both amount
                        // views are hidden.
                        amountLabel.setText(getResources().getString(R.string.ticket_cancellation_wallet_amount_text));
                        walletButton.setVisibility(View.VISIBLE);
                        amountText.setVisibility(View.GONE);
                        amountLabel.setVisibility(View.GONE);
                    }

                    // Success hides the error help and error button and offers booking again.
                    helpText.setVisibility(View.GONE);
                    errorButton.setVisibility(View.GONE);
                    bookAgainButton.setVisibility(View.VISIBLE);
                } else {
                    new AnalyticsTracker(this).logCancellationStatus(2, ticketData != null && ticketData.isActive());

                    amountText.setVisibility(View.GONE);
                    amountLabel.setVisibility(View.GONE);

                    errorButton.setVisibility(View.VISIBLE);

                    statusImage.setImageResource(R.drawable.ic_cancellation_error);
                    // The refund-error message needs the trip's start date and route id, so it
                    // runs only when cdData was deserialized.
                    if (isRefundError && ticketData != null) {
                        statusTitle.setText(getResources().getString(R.string.cancel_ticket_fail));
                        Calendar rdate = ticketData.getStartDate();
                        int day = rdate.get(Calendar.DAY_OF_MONTH);
                        String dayString = day + new AppUtils().ordinalSuffix(day);
                        // Builds the date as the short month name, the day followed by
                        // AppUtils.ordinalSuffix(day), a comma and the year. The reason text below
                        // gets "One Way", the route id and this date.
                        String formattedDate = rdate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + dayString + ", " + rdate.get(Calendar.YEAR);


                        // transportProvider is "" when its extra is absent, which selects the
                        // standard reason text. "DC Trail" and "DC Trails" both select the
                        // alternate reason text.
                        Spanned text = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? (!transportProvider.equals("") && (transportProvider.equals("DC Trail") || transportProvider.equals("DC Trails"))) ? Html.fromHtml(String.format(getString(R.string.ticket_cancellation_reason_text_dc_trails), "One Way", ticketData.getRouteId(), formattedDate), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(String.format(getString(R.string.ticket_cancellation_reason_text), "One Way", ticketData.getRouteId(), formattedDate), Html.FROM_HTML_MODE_LEGACY) : (!transportProvider.equals("") && (transportProvider.equals("DC Trail") || transportProvider.equals("DC Trails"))) ? Html.fromHtml(String.format(getString(R.string.ticket_cancellation_reason_text_dc_trails), "One Way", ticketData.getRouteId(), formattedDate)) : Html.fromHtml(String.format(getString(R.string.ticket_cancellation_reason_text), "One Way", ticketData.getRouteId(), formattedDate));
                        statusMessage.setText(text);
                        helpText.setVisibility(View.VISIBLE);
                        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/proxima/proxima-nova-bold.ttf");
                        errorButton.setTypeface(custom_font);
                        // The tag is what the errorButton listener switches on: "contact" opens
                        // Contact Us.
                        errorButton.setTag("contact");
                        errorButton.setText("Contact Us");
                    } else if (responseJson != null) {
                        statusImage.setImageResource(R.drawable.ic_cancellation_error);
                        statusTitle.setText(getResources().getString(R.string.cancel_ticket_error_msg));
                        if (responseJson.has("errorMsg")) {
                            String errorMessage = responseJson.getString("errorMsg");
                            statusMessage.setText(errorMessage);
                        } else {
                            statusMessage.setText(getString(R.string.ticket_cancellation_error_text));
                        }
                        helpText.setVisibility(View.GONE);
                        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/proxima/proxima-nova-bold.ttf");
                        errorButton.setTypeface(custom_font);
                        // "gotit" makes the error button clear the task and return to
                        // MainActivity.
                        errorButton.setTag("gotit");
                        errorButton.setText("Got It");
                    }
                    // Both failure cases hide the booking and wallet shortcuts.
                    bookAgainButton.setVisibility(View.GONE);
                    walletButton.setVisibility(View.GONE);
                }

            }

            bookAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackBookAgain(CancellationStatus.this);
                    Intent intent = new Intent(CancellationStatus.this, MainActivity.class);
                    // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is
                    // brought forward and receives the extra through onNewIntent instead of being
                    // recreated.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("isShowBookPassCall", true);
                    startActivity(intent);
                }
            });

            walletButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AnalyticsTracker(CancellationStatus.this).logAppWalletClick(2);
                    Intent intent = new Intent(CancellationStatus.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("isShowWallet", true);
                    startActivity(intent);
                }
            });

            // Works like back navigation but keeps the existing MainActivity instance instead of
            // clearing the task.
            removeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(CancellationStatus.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("isPassGeneratedCall", true);
                    startActivity(intent);
                }
            });

            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The tag was set by the failure branch. Any other tag value does nothing.
                        String tag = view.getTag().toString();
                        if (tag != null) {
                            if (tag.equalsIgnoreCase("contact")) {
                                new AnalyticsTracker(CancellationStatus.this).logContactUsClick(2);
                                Intent intent = new Intent(CancellationStatus.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("isShowContactUs", true);
                                startActivity(intent);
                            } else if (tag.equalsIgnoreCase("gotit")) {
                                Intent intent = new Intent(CancellationStatus.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("isFromPassCancellation", true);
                                startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        // Ignore navigation failures
                    }
                }
            });
        } catch (Exception e) {
            // Any setup failure, such as a missing view or bad extra, is reported with a toast and
            // the user is sent to MainActivity as the back path does.
            e.printStackTrace();
            Toast.makeText(this, "something went wrong", Toast.LENGTH_SHORT).show();
            try {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("isPassGeneratedCall", true);
                startActivity(intent);
            } catch (Exception e1) {
                // Ignore navigation failures
            }
        }
    }
}
