/*
 * Runs the wallet screen inside MainActivity and picks which section to show: a guest sign-in
 * section, an activation flow, or a paged statement. The choice comes from shared preferences and
 * the first commuter row in the local content provider. refreshWalletState sets the starting
 * section, and it runs again after login returns. The send, resend and submit buttons hand this
 * fragment to helper request classes. The public methods showActivationPending,
 * showActivationResult and showTransactions then change the screen. Statement rows build up in
 * transactions, and totalCount, statementOffset and isLoadingMore control the scroll-triggered
 * loading of ten-row pages.
 */
package app.booking2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.models.MapLocation;
import com.obretor.commuter.webservices.AppController;

import app.booking.WalletStatementAdapter;
import app.booking3.WalletActivator;
import app.booking3.WalletBalanceRequest;
import app.booking3.WalletOtpRequester;
import app.booking3.WalletStatementLoader;
import app.data.CommuterContract;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.EventTracker;
import app.util.AnalyticsHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Wallet fragment screen - contains different sections depending
 * on login status
 */
public class WalletFragment extends Fragment {

    /**
     * Rows given to WalletStatementAdapter. The adapter is built on this same list object, so rows
     * appended here appear once notifyDataSetChanged runs.
     */
    List<MapLocation> transactions = new ArrayList<>();
    /**
     * Created again in showTransactions each time isFirstLoad is true. Before the first statement
     * load it stays null.
     */
    WalletStatementAdapter transactionAdapter;
    /**
     * Created along with the fragment, so it is bound to the Looper of the thread that built it.
     * The countdown thread posts every view change through it, because views may only be changed
     * on their own thread.
     */
    Handler handler = new Handler();
    /**
     * Total number of statement rows reported by the latest showTransactions call. Scroll paging
     * stops asking for pages once the loaded rows reach this number.
     */
    int totalCount;

    /**
     * True while the statement list is visible. showTransactions sets it, and a header tap on an
     * open list clears it.
     */
    boolean isListExpanded;
    /**
     * Balance read from the walletBalance preference, defaulting to 0. updateCardLayout uses it to
     * choose the header and the card top margin.
     */
    float cachedBalance;
    /**
     * Set when a scroll-triggered page request starts and cleared at the end of showTransactions.
     * Until then, further scrolling sends no more requests.
     */
    boolean isLoadingMore = false;
    int pendingIndex = -1;
    LinearLayoutManager layoutManager;
    int retryCount = 0;
    int scrollOffset = 0;

    /**
     * When true, the next showTransactions call builds a new adapter and layout manager instead of
     * only refreshing the existing one.
     */
    boolean isFirstLoad = true;
    int lastPage = 0;
    /**
     * Start offset passed to WalletStatementLoader. It is 0 for the first page, and later pages
     * start after the rows already loaded.
     */
    int statementOffset;

    ProgressBar progressBar;
    /**
     * Seconds left before the code can be resent. startCountdown counts it down to 0, and the
     * resend button sets it back to 21 first.
     */
    int countdownSeconds = 21;
    TextView timerText;

    ImageView menuIcon, menuStatementIcon, statementHeaderIcon, editWalletIcon, faqImage1,
            faqImage2, faqImage3, faqImage4, faqImage5, faqImage6, faqImage7, faqImage8, faqImage9, faqImage10, faqImage11,
            walletSentImage, successWalletImage, errorInfoImage;
    TextView faqAnswer1, faqAnswer2, faqAnswer3, faqAnswer4, faqAnswer5, faqAnswer6, faqAnswer7, faqAnswer8, faqAnswer9, faqAnswer10,
            faqAnswer11, loginButton, signupButton, walletBalanceText, statementBalance, activationCodeTitle, walletStatusTitle, walletError, sendCodeButton,
            activationSubmit, afterOtpTitle, resendCode, walletStatusSubtitle;
    LinearLayout beforeActivationLayout, afterActivationLayout, afterLoginLayout, withoutBalanceHeader, guestWalletSection, headerLayout, contactUsLayout, walletTipLayout,
            walletCodeArea;
    View rootView;
    RecyclerView recyclerView;
    View statementLayout;
    EditText walletCodeInput;

    RelativeLayout faqSection1, faqSection2, faqSection3, faqSection4, faqSection5, faqSection6, faqSection7, faqSection8, faqSection9, faqSection10,
            faqSection11, walletActivationLayout, withBalanceHeader, upperSection, timerLayout, walletTitleLayout, normalLayout,
            statementHeaderLayout, parentLayout;
    NestedScrollView scrollView;
    /**
     * Last balance given to showTransactions. The header tap passes it back in when it reopens
     * rows that are already loaded.
     */
    double balanceValue;
    CardView sendCodeCard, activationProcessCard, benefitsCard;

    /**
     * Set at the start of bindViews. onCreateView calls setCurrentScreen on it, so bindViews must
     * run before that call.
     */
    private FirebaseAnalytics analytics;
    /**
     * Taken from MainActivity in onCreate. It stays null if that step throws, so the menu icon
     * handlers check it before opening the drawer.
     */
    DrawerLayout drawerLayout;

    /**
     * Runs before the view exists, so it only uses the host activity. It stores the drawer,
     * fetches the balance for signed-in users, hides the activity toolbar, logs the page view and
     * hides the keyboard. super.onCreate sits outside the try block, so it runs even if one of
     * those steps throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The cast assumes the host is MainActivity. Any other host throws ClassCastException
            // here, which is caught below and leaves every later step in the block undone.
            drawerLayout = ((MainActivity) getActivity()).drawerLayout;
            String comingFromWhichScreen = "Wallet";
            Context context = getActivity();
            Context context1 = getActivity().getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences("ObreTorCommuterPreferences", context1.MODE_PRIVATE);
            // The flag defaults to false, so a missing key counts as a signed-in user and the
            // balance is fetched.
            boolean isGuestLogin = prefs.getBoolean("isGuestLogin", false);
            if (!isGuestLogin) {
                new WalletBalanceRequest(getActivity(), comingFromWhichScreen, null, true).fetchBalance();
            }

            // The toolbar belongs to the activity, not to this layout, and it stays hidden after
            // this screen is shown.
            Toolbar toolbar1 = (Toolbar) (getActivity().findViewById(R.id.toolbar));
            if (toolbar1 != null) {
                toolbar1.setVisibility(View.GONE);
            }
            logWalletScreen();
            AppUtils appUtils = new AppUtils();
            appUtils.hideKeyboard(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates wallet_layout, binds every view, sets the starting section and attaches all click
     * and scroll listeners. If any step throws, the rest are skipped. rootView is still returned,
     * so the screen may show with only some listeners attached.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.wallet_layout, container, false);
            bindViews(rootView);

            // Needs analytics from bindViews. If bindViews failed before setting it, this throws
            // and every listener below is skipped.
            analytics.setCurrentScreen(requireActivity(), "ObreTor Wallet", null);

            EventTracker.track(requireActivity().getApplicationContext(), "Wallet");

            menuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (drawerLayout != null) {
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                }
            });
            menuStatementIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (drawerLayout != null) {
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                }
            });

            // The tip opened here is closed by a tap on parentLayout, whose listener is attached
            // below.
            errorInfoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    walletTipLayout.setVisibility(View.VISIBLE);

                }
            });


            // Decides from preferences and the commuter row which section is visible.
            // onActivityResult calls it again after the register screen returns.
            refreshWalletState();


            // Tapping the statement header opens or closes the statement list.
            statementHeaderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!isListExpanded) {
                        trackStatementView();
                        // Rows are already loaded. Passing an empty list appends nothing, keeps
                        // the stored balance and total, and only opens the list again without a
                        // network request.
                        if (transactions != null && transactions.size() >= 1) {
                            List<MapLocation> key = new ArrayList<>();
                            showTransactions(key, balanceValue, totalCount);
                        } else {
                            // Nothing is loaded yet, so the first page of 10 rows is requested
                            // from offset 0.
                            statementOffset = 0;
                            new WalletStatementLoader(getActivity(), WalletFragment.this).loadStatement(statementOffset, 10);

                        }


                    } else {
                        // Closing only hides the list. The loaded rows stay in transactions, so
                        // the next open shows them again without reloading.
                        isListExpanded = false;
                        statementHeaderIcon.setImageResource(R.drawable.ic_expand_downward_arrow);
                        recyclerView.setVisibility(View.GONE);

                    }
                }
            });


            // Shows the activity's progress dialog, which onResume later dismisses. It then opens
            // RegisterActivity in login mode with request code 1, so onActivityResult gets the
            // result.
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) getActivity()).progressDialog.show();
                    Intent regIntent = new Intent(getActivity(), RegisterActivity.class);
                    regIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    regIntent.putExtra("comingFromWhichScreen", "Wallet");
                    regIntent.putExtra("isSignUpCall", false);

                    try {
                        Context context = getActivity();
                        Context context1 = getActivity().getApplicationContext();
                        SharedPreferences prefs = context.getSharedPreferences("ObreTorCommuterPreferences", context1.MODE_PRIVATE);
                        boolean isGuestLogin = prefs.getBoolean("isGuestLogin", false);
                        int guestMedium = prefs.getInt("guestMedium", 0);
                        String guestEmail = prefs.getString("guestEmail", null);

                        // The stored guest medium and email are passed only for a guest when both
                        // are set (medium above 0 and email not null). If reading them throws, the
                        // error is ignored and the activity still opens.
                        if (isGuestLogin) {
                            if (guestMedium > 0 && guestEmail != null) {
                                regIntent.putExtra("forking", guestMedium);
                                regIntent.putExtra("gstEmail", guestEmail);
                            }

                        }

                    } catch (Exception e) {

                    }
                    // onActivityResult checks only resultCode 1. The request code 1 given here is
                    // not checked there.
                    startActivityForResult(regIntent, 1);
                    // The second argument is true for the login path and false for the signup path
                    // below.
                    new AnalyticsTracker(getActivity()).logGoToSignupOrLogin(9, true);
                }
            });

            // A tap anywhere on the parent layout closes the tip opened from errorInfoImage.
            parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (walletTipLayout.getVisibility() == View.VISIBLE) {
                        walletTipLayout.setVisibility(View.GONE);
                    }
                }
            });

            // Same launch as the login button, except that isSignUpCall is true and no guest
            // details are passed.
            signupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) getActivity()).progressDialog.show();
                    Intent regIntent = new Intent(getActivity(), RegisterActivity.class);
                    regIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    regIntent.putExtra("comingFromWhichScreen", "Wallet");
                    regIntent.putExtra("isSignUpCall", true);
                    startActivityForResult(regIntent, 1);
                    new AnalyticsTracker(getActivity()).logGoToSignupOrLogin(9, false);
                }
            });


            // Undoes the lock that showActivationResult put on the code field. It clears the input
            // and the error state so a new code can be typed. The icon stays hidden until the next
            // error shows it again.
            editWalletIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    walletCodeInput.setText("");
                    walletCodeInput.setEnabled(true);
                    walletCodeInput.setClickable(true);
                    editWalletIcon.setVisibility(View.GONE);
                    walletError.setVisibility(View.GONE);
                    walletCodeArea.setActivated(false);

                }
            });


            // Saves an activation deadline first and then asks for a one-time code. The deadline
            // decides whether refreshWalletState later shows the pending screen.
            sendCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        long walletCodeTime;
                        // The deadline is now plus 30 minutes. For example, a tap at time T ms
                        // saves T + 1,800,000, and until then refreshWalletState shows the pending
                        // screen.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date(System.currentTimeMillis()));
                        cal.add(Calendar.MINUTE, Integer.parseInt("30"));
                        walletCodeTime = cal.getTimeInMillis();
                        // Saved in the AppController preferences, the same store
                        // refreshWalletState reads WalletActivationTime from.
                        SharedPreferences.Editor editor = AppController.getInstance().prefs.edit();
                        editor.putLong("WalletActivationTime", walletCodeTime);
                        editor.apply();
                        editor.commit();

                        WalletOtpRequester otpRequester = new WalletOtpRequester(getActivity(), WalletFragment.this);
                        otpRequester.requestOtp(null);
                        // The same event name is sent to Firebase Analytics and to the second
                        // analytics client held by AppController.
                        analytics.logEvent(getActivity().getString(R.string.analytics_send_activation_code), null);
                        AppController.getInstance().cleverTap.pushEvent(getActivity().getString(R.string.analytics_send_activation_code));
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }


            });


            // Loads the next statement page when the outer scroll view is scrolled down to its
            // end.
            scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                    // Checks that the scroll view has a child before the cast and the measurements
                    // below.
                    if (nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1) != null) {

                        ViewGroup child = (ViewGroup) nestedScrollView.getChildAt(0); // the child of scroll view. e.g a linear layout

                        // The end is reached when scrollY is at least the first inner child's
                        // height minus the viewport height, and only while scrolling down. For
                        // example, with 3000 px of content and a 1200 px viewport, loading starts
                        // at scrollY 1800.
                        if (!isLoadingMore && (scrollY >= (child.getChildAt(0).getMeasuredHeight() - nestedScrollView.getMeasuredHeight()))
                                && scrollY > oldScrollY) {

                            // layoutManager is null until showTransactions has run once, so no
                            // paging happens before the first page arrives.
                            if (layoutManager != null) {
                                // Pages load only while the statement list is open. A closed list
                                // never loads more rows.
                                if (recyclerView.getVisibility() == View.VISIBLE) {

                                    // Item 0 is the header row, so size - 1 statement rows are
                                    // loaded. With 10 rows (11 items) and totalCount 25, 10 < 25.
                                    if (transactions != null && ((transactions.size() - 1) < totalCount)) {
                                        // This also requires the last adapter item to be on
                                        // screen. For example, a first visible position of 5 plus
                                        // 6 attached children reaches an item count of 11.
                                        int nextElementIndex = layoutManager.findFirstVisibleItemPosition();
                                        int totalItemCount = layoutManager.getItemCount();
                                        if (nextElementIndex + layoutManager.getChildCount() >= totalItemCount) {

                                            if (transactions.size() > 0) {
                                                // The next request starts after the last loaded
                                                // statement row, so after 11 items the offset is 10.
                                                // An empty list starts from 0.
                                                statementOffset = transactions.size() - 1;
                                            } else {
                                                statementOffset = 0;
                                            }
                                            // Asks for the next 10 rows. isLoadingMore is then
                                            // set, so later scroll events do nothing until
                                            // showTransactions clears it.
                                            new WalletStatementLoader(getActivity(), WalletFragment.this).loadStatement(statementOffset, 10);
                                            isLoadingMore = true;
                                        }
                                    }

                                }
                            }

                        }
                    }
                }
            });

            // Opens MainActivity again with isShowContactUs. SINGLE_TOP together with CLEAR_TOP
            // hands the intent to an existing instance instead of stacking a new one.
            contactUsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AnalyticsTracker(getActivity()).logContactUsClick(1);
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("isShowContactUs", true);
                    startActivity(intent);
                }
            });


            // Sends the code again, locks the resend control and shows the sent image and text.
            // After 3 seconds it starts a new 21-second countdown, which unlocks the control when
            // it ends.
            resendCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        new AnalyticsTracker(getActivity()).logResendActivationCode(0);
                        WalletOtpRequester otpRequester = new WalletOtpRequester(getActivity(), WalletFragment.this);
                        otpRequester.requestOtp(null);
                        resendCode.setClickable(false);
                        resendCode.setEnabled(false);
                        walletSentImage.setVisibility(View.VISIBLE);
                        resendCode.setText(getResources().getString(R.string.code_resent_text));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The countdown reads resources and changes views, and a detached
                                // fragment has no resources. So the restart is skipped if the
                                // fragment was removed during the 3-second delay.
                                if (isAdded()) {
                                    countdownSeconds = 21;
                                    startCountdown();
                                }

                            }
                        }, 3000);
                    } catch (Exception e) {

                    }


                }
            });


            // Sends the typed code to WalletActivator, or shows an error on the field if nothing
            // was typed.
            activationSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String input = walletCodeInput.getText().toString().trim();
                        // The input is trimmed first, so a code made only of spaces counts as
                        // empty and takes the error branch.
                        if (input.length() != 0) {
                            new AnalyticsTracker(getActivity()).logActivateWallet(input, 0);
                            JSONObject inputObj = new JSONObject();
                            inputObj.put("otp", input);
                            String emailString;

                            // userEmail is set only by refreshWalletState from the first commuter
                            // row. Without it the request sends an empty email.
                            if (userEmail != null) {
                                emailString = userEmail;
                            } else {
                                emailString = "";
                            }

                            // The request body has the form {"otp": code, "email": email or ""}.
                            inputObj.put("email", emailString);


                            WalletActivator activator = new WalletActivator(getActivity(), WalletFragment.this);
                            activator.activate(inputObj);
                        } else {
                            // The activated state marks the code area as being in error. The edit
                            // icon and a successful activation clear it again.
                            walletCodeArea.setActivated(true);
                            walletError.setVisibility(View.VISIBLE);
                            walletError.setText(getActivity().getResources().getString(R.string.string_please_enter_otp));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });


            // Each of the eleven FAQ rows uses this toggle. A hidden answer is shown, with an
            // analytics event naming its question, and a shown answer is hidden. A view in any
            // other visibility state does not change.
            faqSection1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (faqAnswer1.getVisibility() == View.GONE) {
                        new AnalyticsTracker(getActivity()).logWalletFaq(getActivity().getResources().getString(R.string.wallet_faq1_qn));
                        faqAnswer1.setVisibility(View.VISIBLE);
                        faqImage1.setImageResource(R.drawable.ic_collapse_upward_arrow);
                    } else if (faqAnswer1.getVisibility() == View.VISIBLE) {
                        faqAnswer1.setVisibility(View.GONE);
                        faqImage1.setImageResource(R.drawable.ic_expand_downward_arrow);
                    }
                }
            });

            // Same toggle as the first row. It logs only when the answer opens, never when it
            // closes.
            faqSection2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (faqAnswer2.getVisibility() == View.GONE) {
                        new AnalyticsTracker(getActivity()).logWalletFaq(getActivity().getResources().getString(R.string.wallet_faq2_qn));
                        faqAnswer2.setVisibility(View.VISIBLE);
                        faqImage2.setImageResource(R.drawable.ic_collapse_upward_arrow);
                    } else if (faqAnswer2.getVisibility() == View.VISIBLE) {
                        faqImage2.setImageResource(R.drawable.ic_expand_downward_arrow);
                        faqAnswer2.setVisibility(View.GONE);
                    }
                }
            });

            faqSection3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (faqAnswer3.getVisibility() == View.GONE) {
                        new AnalyticsTracker(getActivity()).logWalletFaq(getActivity().getResources().getString(R.string.wallet_faq3_qn));
                        faqAnswer3.setVisibility(View.VISIBLE);
                        faqImage3.setImageResource(R.drawable.ic_collapse_upward_arrow);
                    } else if (faqAnswer3.getVisibility() == View.VISIBLE) {
                        faqImage3.setImageResource(R.drawable.ic_expand_downward_arrow);
                        faqAnswer3.setVisibility(View.GONE);
                    }
                }
            });

            faqSection4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (faqAnswer4.getVisibility() == View.GONE) {
                        new AnalyticsTracker(getActivity()).logWalletFaq(getActivity().getResources().getString(R.string.wallet_faq4_qn));
                        faqImage4.setImageResource(R.drawable.ic_collapse_upward_arrow);
                        faqAnswer4.setVisibility(View.VISIBLE);
                    } else if (faqAnswer4.getVisibility() == View.VISIBLE) {
                        faqAnswer4.setVisibility(View.GONE);
                        faqImage4.setImageResource(R.drawable.ic_expand_downward_arrow);

                    }
                }
            });

            faqSection5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (faqAnswer5.getVisibility() == View.GONE) {
                        new AnalyticsTracker(getActivity()).logWalletFaq(getActivity().getResources().getString(R.string.wallet_faq5_qn));
                        faqImage5.setImageResource(R.drawable.ic_collapse_upward_arrow);
                        faqAnswer5.setVisibility(View.VISIBLE);
                    } else if (faqAnswer5.getVisibility() == View.VISIBLE) {
                        faqImage5.setImageResource(R.drawable.ic_expand_downward_arrow);
                        faqAnswer5.setVisibility(View.GONE);

                    }
                }
            });

            faqSection6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (faqAnswer6.getVisibility() == View.GONE) {
                        new AnalyticsTracker(getActivity()).logWalletFaq(getActivity().getResources().getString(R.string.wallet_faq6_qn));
                        faqImage6.setImageResource(R.drawable.ic_collapse_upward_arrow);
                        faqAnswer6.setVisibility(View.VISIBLE);
                    } else if (faqAnswer6.getVisibility() == View.VISIBLE) {
                        faqAnswer6.setVisibility(View.GONE);
                        faqImage6.setImageResource(R.drawable.ic_expand_downward_arrow);

                    }
                }
            });

            faqSection7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (faqAnswer7.getVisibility() == View.GONE) {
                        new AnalyticsTracker(getActivity()).logWalletFaq(getActivity().getResources().getString(R.string.wallet_faq7_qn));
                        faqImage7.setImageResource(R.drawable.ic_collapse_upward_arrow);
                        faqAnswer7.setVisibility(View.VISIBLE);
                    } else if (faqAnswer7.getVisibility() == View.VISIBLE) {
                        faqImage7.setImageResource(R.drawable.ic_expand_downward_arrow);
                        faqAnswer7.setVisibility(View.GONE);

                    }
                }
            });

            faqSection8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (faqAnswer8.getVisibility() == View.GONE) {
                        new AnalyticsTracker(getActivity()).logWalletFaq(getActivity().getResources().getString(R.string.wallet_faq8_qn));
                        faqAnswer8.setVisibility(View.VISIBLE);
                        faqImage8.setImageResource(R.drawable.ic_collapse_upward_arrow);
                    } else if (faqAnswer8.getVisibility() == View.VISIBLE) {
                        faqAnswer8.setVisibility(View.GONE);
                        faqImage8.setImageResource(R.drawable.ic_expand_downward_arrow);
                    }
                }
            });

            faqSection9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (faqAnswer9.getVisibility() == View.GONE) {
                        new AnalyticsTracker(getActivity()).logWalletFaq(getActivity().getResources().getString(R.string.wallet_faq9_qn));
                        faqImage9.setImageResource(R.drawable.ic_collapse_upward_arrow);
                        faqAnswer9.setVisibility(View.VISIBLE);
                    } else if (faqAnswer9.getVisibility() == View.VISIBLE) {
                        faqAnswer9.setVisibility(View.GONE);
                        faqImage9.setImageResource(R.drawable.ic_expand_downward_arrow);

                    }
                }
            });

            faqSection10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (faqAnswer10.getVisibility() == View.GONE) {
                        new AnalyticsTracker(getActivity()).logWalletFaq(getActivity().getResources().getString(R.string.wallet_faq10_qn));
                        faqImage10.setImageResource(R.drawable.ic_collapse_upward_arrow);
                        faqAnswer10.setVisibility(View.VISIBLE);
                    } else if (faqAnswer10.getVisibility() == View.VISIBLE) {
                        faqImage10.setImageResource(R.drawable.ic_expand_downward_arrow);
                        faqAnswer10.setVisibility(View.GONE);

                    }
                }
            });

            // The last of the eleven FAQ toggles. It follows the same open-and-log, close-silently
            // rule.
            faqSection11.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (faqAnswer11.getVisibility() == View.GONE) {
                        new AnalyticsTracker(getActivity()).logWalletFaq(getActivity().getResources().getString(R.string.wallet_faq11_qn));
                        faqImage11.setImageResource(R.drawable.ic_collapse_upward_arrow);
                        faqAnswer11.setVisibility(View.VISIBLE);
                    } else if (faqAnswer11.getVisibility() == View.VISIBLE) {
                        faqAnswer11.setVisibility(View.GONE);
                        faqImage11.setImageResource(R.drawable.ic_expand_downward_arrow);

                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * Dismisses the progress dialog that the login and signup buttons show, so it is closed when
     * this screen comes back from RegisterActivity.
     */
    @Override
    public void onResume() {
        try {
            if (((MainActivity) getActivity()).progressDialog != null) {
                if (((MainActivity) getActivity()).progressDialog.isShowing()) {
                    ((MainActivity) getActivity()).progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }


    /**
     * Method to finish showing wallet after submitting activation code
     */
    public void showActivationResult(double walletBalance, String errorMessage, boolean success, String displayUserMessage) {
        // First locks the code field and hides the keyboard. After this, typing again needs the
        // edit icon.
        try {

            walletCodeInput.setEnabled(false);
            walletCodeInput.setClickable(false);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            //Find the currently focused view, so we can grab the correct window token from it.
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A non-null errorMessage keeps the entry screen and shows the error under the field.
            // Otherwise the result layout replaces the entry layout and shows either success or
            // failure.
            if (errorMessage != null) {
                walletCodeArea.setActivated(true);
                walletError.setVisibility(View.VISIBLE);
                walletError.setText(errorMessage);
                editWalletIcon.setVisibility(View.VISIBLE);
            } else {

                walletCodeArea.setActivated(false);
                afterActivationLayout.setVisibility(View.VISIBLE);
                beforeActivationLayout.setVisibility(View.GONE);
                editWalletIcon.setVisibility(View.GONE);
                if (success) {
                    // The balance is shown with two decimals, for example 12.5 becomes "$12.50".
                    // Both the header and the statement balance show it.
                    walletBalanceText.setText("$" + String.format("%.2f", walletBalance));
                    statementBalance.setText("$" + String.format("%.2f", walletBalance));
                    errorInfoImage.setVisibility(View.GONE);
                    walletStatusSubtitle.setVisibility(View.VISIBLE);
                    walletStatusSubtitle.setText(getResources().getString(R.string.wallet_success_text));
                    successWalletImage.setImageResource(R.drawable.completed_trip_creatiev);
                    walletStatusTitle.setText(getResources().getString(R.string.wallet_activated_success_text));
                } else {
                    // On failure the subtitle shows displayUserMessage when one is given, and is
                    // hidden otherwise.
                    if (displayUserMessage != null) {
                        walletStatusSubtitle.setVisibility(View.VISIBLE);
                        walletStatusSubtitle.setText(displayUserMessage);
                    } else {
                        walletStatusSubtitle.setVisibility(View.GONE);
                    }

                    successWalletImage.setImageResource(R.drawable.ic_cancellation_error);
                    walletStatusTitle.setText(getResources().getString(R.string.wallet_activated_fail_text));
                }
            }

            // After 3000 ms a success moves to the statement layout, and a failure goes back to
            // the entry layout for another try. The error case changes nothing here. Handler()
            // posts to the Looper of the thread that calls this method.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (errorMessage == null) {
                        if (success) {
                            upperSection.setVisibility(View.GONE);
                            afterActivationLayout.setVisibility(View.GONE);
                            statementLayout.setVisibility(View.VISIBLE);

                        } else {
                            afterActivationLayout.setVisibility(View.GONE);
                            beforeActivationLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }, 3000);

        } catch (Exception e) {

        }

    }

    /**
     * Shows the activation-in-progress card in place of the send-code card and hides the
     * statement. refreshWalletState calls it while the 30-minute deadline has not passed.
     */
    public void showActivationPending() {
        try {
            updateCardLayout(false);
            statementLayout.setVisibility(View.GONE);
            // The title is the string resource followed by the email in bold. If toSpanned returns
            // null, the previous title stays.
            Spanned mailText = toSpanned((getActivity().getResources().getString(R.string.login_wallet_activation_title) + "<b>" + userEmail + "</b>"));
            if (mailText != null) {
                afterOtpTitle.setText(mailText);
            }
        } catch (Exception e) {

        }
    }


    /**
     * Method to begin showing actual transactions
     */
    public void showTransactions(List<MapLocation> newTrans, final double walletBalance, int total) {
        // Called with each loaded page, and with an empty list to reopen rows already held. It
        // opens the list, merges the rows, saves the total and balance and refreshes the adapter.
        try {


            // The first call after the list was closed marks it open. With a non-null page it also
            // forces a new adapter and layout manager.
            if (!isListExpanded) {
                isListExpanded = true;
                recyclerView.setVisibility(View.VISIBLE);
                if (newTrans != null) {
                    isFirstLoad = true;

                }
            }
            // A non-empty list gets the new rows appended, for example 11 items plus a page of 10
            // gives 21. An empty list takes on the newTrans object itself, so later appends grow
            // that list.
            if (!transactions.isEmpty()) {
                transactions.addAll(newTrans);

            } else {
                transactions = newTrans;
            }
            // totalCount limits scroll paging and balanceValue is reused when the list reopens, so
            // both are replaced on every call, including the empty reopen call.
            totalCount = total;
            balanceValue = walletBalance;

            statementBalance.setText("$" + String.format("%.2f", walletBalance));

            statementHeaderIcon.setImageResource(R.drawable.ic_collapse_upward_arrow);
            // The new adapter wraps the current transactions object. The new layout manager is the
            // one the scroll listener reads to find the last visible item.
            if (isFirstLoad) {
                isFirstLoad = false;
                transactionAdapter = new WalletStatementAdapter(transactions, getActivity());
                layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(transactionAdapter);

            }

            transactionAdapter.notifyDataSetChanged();
            // Clears the paging lock so the next scroll to the end can request another page.
            isLoadingMore = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up every view the handlers use and creates the Firebase Analytics instance. A wrong
     * cast or a missing view throws, and that leaves every later field null.
     */
    private void bindViews(View rootView) {
        try {
            analytics = FirebaseAnalytics.getInstance(getActivity());

            withoutBalanceHeader = (LinearLayout) rootView.findViewById(R.id.without_balance_header);
            withBalanceHeader = (RelativeLayout) rootView.findViewById(R.id.with_balance_header);
            headerLayout = (LinearLayout) rootView.findViewById(R.id.header_layout);
            scrollView = (NestedScrollView) rootView.findViewById(R.id.scroll);
            menuIcon = (ImageView) rootView.findViewById(R.id.menu_icon);
            menuStatementIcon = (ImageView) rootView.findViewById(R.id.menu_stmt_icon);
            statementHeaderIcon = (ImageView) rootView.findViewById(R.id.wallet_statement_header_icon);
            upperSection = (RelativeLayout) rootView.findViewById(R.id.upper_section);
            successWalletImage = (ImageView) rootView.findViewById(R.id.success_wallet_image);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            timerText = (TextView) rootView.findViewById(R.id.timer_textview);
            timerLayout = (RelativeLayout) rootView.findViewById(R.id.timer_layout);
            statementLayout = rootView.findViewById(R.id.wlt_statement_layout);
            errorInfoImage = (ImageView) rootView.findViewById(R.id.error_info_image);
            walletTipLayout = (LinearLayout) rootView.findViewById(R.id.wallet_tip);
            walletTitleLayout = (RelativeLayout) rootView.findViewById(R.id.wallet_title_layout);


            sendCodeCard = (CardView) rootView.findViewById(R.id.send_act_code_scn);
            activationProcessCard = (CardView) rootView.findViewById(R.id.wlt_activation_process_section);
            sendCodeButton = (TextView) rootView.findViewById(R.id.send_activation_code);
            normalLayout = (RelativeLayout) rootView.findViewById(R.id.normal_layout);


            walletBalanceText = (TextView) rootView.findViewById(R.id.wallet_balance);
            statementBalance = (TextView) rootView.findViewById(R.id.statement_wallet_balance);
            beforeActivationLayout = (LinearLayout) rootView.findViewById(R.id.before_wallet_activation);
            walletError = (TextView) rootView.findViewById(R.id.wallet_error);
            walletCodeInput = (EditText) rootView.findViewById(R.id.wallet_code);
            resendCode = (TextView) rootView.findViewById(R.id.resend_code);
            walletSentImage = (ImageView) rootView.findViewById(R.id.wallet_sent_image);
            activationSubmit = (TextView) rootView.findViewById(R.id.wallet_activation_submit);
            afterActivationLayout = (LinearLayout) rootView.findViewById(R.id.after_wallet_activation);
            guestWalletSection = (LinearLayout) rootView.findViewById(R.id.guset_wallet_section);
            afterLoginLayout = (LinearLayout) rootView.findViewById(R.id.after_login_wallet_activation_layout);
            loginButton = (TextView) rootView.findViewById(R.id.login);
            signupButton = (TextView) rootView.findViewById(R.id.signup);


            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            // With nested scrolling off, the list scrolls as part of the outer NestedScrollView.
            // This is why paging listens to the scroll view and not to the list.
            recyclerView.setNestedScrollingEnabled(false);
            statementHeaderLayout = (RelativeLayout) rootView.findViewById(R.id.statement_header_layout);
            walletStatusTitle = (TextView) rootView.findViewById(R.id.wallet_status_title);
            editWalletIcon = (ImageView) rootView.findViewById(R.id.edit_wallet_icon);
            walletCodeArea = (LinearLayout) rootView.findViewById(R.id.wallet_code_area);
            contactUsLayout = (LinearLayout) rootView.findViewById(R.id.c_s_layout);


            activationCodeTitle = (TextView) rootView.findViewById(R.id.send_activation_code_title);


            afterOtpTitle = (TextView) rootView.findViewById(R.id.after_otp_wallet_activation_title);
            walletStatusSubtitle = (TextView) rootView.findViewById(R.id.wallet_status_subtitle);


            parentLayout = (RelativeLayout) rootView.findViewById(R.id.parent_layout);

            faqSection1 = (RelativeLayout) rootView.findViewById(R.id.faq_sec1);
            faqSection2 = (RelativeLayout) rootView.findViewById(R.id.faq_sec2);
            faqSection3 = (RelativeLayout) rootView.findViewById(R.id.faq_sec3);
            faqSection4 = (RelativeLayout) rootView.findViewById(R.id.faq_sec4);
            faqSection5 = (RelativeLayout) rootView.findViewById(R.id.faq_sec5);
            faqSection6 = (RelativeLayout) rootView.findViewById(R.id.faq_sec6);
            faqSection7 = (RelativeLayout) rootView.findViewById(R.id.faq_sec7);
            faqSection8 = (RelativeLayout) rootView.findViewById(R.id.faq_sec8);
            faqSection9 = (RelativeLayout) rootView.findViewById(R.id.faq_sec9);
            faqSection10 = (RelativeLayout) rootView.findViewById(R.id.faq_sec10);
            faqSection11 = (RelativeLayout) rootView.findViewById(R.id.faq_sec11);


            faqAnswer1 = (TextView) rootView.findViewById(R.id.faq_ans1);
            faqAnswer2 = (TextView) rootView.findViewById(R.id.faq_ans2);
            faqAnswer3 = (TextView) rootView.findViewById(R.id.faq_ans3);
            faqAnswer4 = (TextView) rootView.findViewById(R.id.faq_ans4);
            faqAnswer5 = (TextView) rootView.findViewById(R.id.faq_ans5);
            faqAnswer6 = (TextView) rootView.findViewById(R.id.faq_ans6);
            faqAnswer7 = (TextView) rootView.findViewById(R.id.faq_ans7);
            faqAnswer8 = (TextView) rootView.findViewById(R.id.faq_ans8);
            faqAnswer9 = (TextView) rootView.findViewById(R.id.faq_ans9);
            faqAnswer10 = (TextView) rootView.findViewById(R.id.faq_ans10);
            faqAnswer11 = (TextView) rootView.findViewById(R.id.faq_ans11);


            faqImage1 = (ImageView) rootView.findViewById(R.id.faq_image1);
            faqImage2 = (ImageView) rootView.findViewById(R.id.faq_image2);
            faqImage3 = (ImageView) rootView.findViewById(R.id.faq_image3);
            faqImage4 = (ImageView) rootView.findViewById(R.id.faq_image4);
            faqImage5 = (ImageView) rootView.findViewById(R.id.faq_image5);
            faqImage6 = (ImageView) rootView.findViewById(R.id.faq_image6);
            faqImage7 = (ImageView) rootView.findViewById(R.id.faq_image7);
            faqImage8 = (ImageView) rootView.findViewById(R.id.faq_image8);
            faqImage9 = (ImageView) rootView.findViewById(R.id.faq_image9);
            faqImage10 = (ImageView) rootView.findViewById(R.id.faq_image10);
            faqImage11 = (ImageView) rootView.findViewById(R.id.faq_image11);
            walletActivationLayout = (RelativeLayout) rootView.findViewById(R.id.layout_with_wallet_activation);

            benefitsCard = (CardView) rootView.findViewById(R.id.wallet_benefits_section);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Counts down once per second until the code can be resent
     */
    void startCountdown() {
        // Each call starts a thread that counts down the shared countdownSeconds field. The resend
        // button sets it to 21 first, so there are 21 ticks of about one second each.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (countdownSeconds > 0) {

                        // Pre-decrement: starting from 21, the first tick shows 20 and the 21st
                        // tick shows 0, which ends the loop.
                        final int remaining = --countdownSeconds;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The bar shows the remaining seconds. Its maximum comes from the
                                // layout.
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setProgress(remaining);
                            }
                        });

                        try {
                            // The sleep spaces the ticks about one second apart. An interruption
                            // only cuts the current tick short and the loop goes on.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The second post runs after the sleep and updates the resend text and the
                        // timer number for this tick.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {


                                    walletSentImage.setVisibility(View.GONE);

                                    timerLayout.setVisibility(View.VISIBLE);
                                    timerText.setVisibility(View.VISIBLE);

                                    resendCode.setText(getResources().getString(R.string.resend_code_text));
                                    resendCode.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_cacaca));
                                    // Uses the value captured when the post was queued.
                                    timerText.setText(String.valueOf(remaining));
                                    // On the last tick the resend control is unlocked, turned
                                    // green, and the timer is hidden.
                                    if (remaining == 0) {
                                        resendCode.setClickable(true);
                                        resendCode.setEnabled(true);
                                        resendCode.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_4caf50));
                                        timerLayout.setVisibility(View.GONE);
                                        timerText.setVisibility(View.GONE);

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                }
            }).start();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * A result code of 1 from RegisterActivity redraws the sections for the user who just signed
     * in. Any other result leaves the screen as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (resultCode == 1) {
            refreshWalletState();

        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Email from the first commuter row, set in refreshWalletState. It stays null until that row
     * is found.
     */
    String userEmail;

    /**
     * Guests get the sign-in section. Active wallets get the statement. Inactive wallets get
     * either the pending card or the send-code card, depending on the saved deadline.
     */
    private void refreshWalletState() {
        try {
            // The guest flag comes from the ObreTorCommuterPreferences file. The other three
            // values come from the AppController preferences.
            boolean isGuestLogin = getActivity().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE).getBoolean("isGuestLogin", false);
            long walletActivationTime = AppController.getInstance().prefs.getLong("WalletActivationTime", 0);
            // Only the value 1 means the wallet is active. The default 0, or any other value,
            // leads to the activation flow.
            int isWalletActive = AppController.getInstance().prefs.getInt("isWalletActive", 0);
            cachedBalance = AppController.getInstance().prefs.getFloat("walletBalance", 0);

            if (isGuestLogin) {
                guestWalletSection.setVisibility(View.VISIBLE);
                afterLoginLayout.setVisibility(View.GONE);

                walletTitleLayout.setVisibility(View.GONE);


            } else {


                // An active wallet hides the activation section and shows the statement with the
                // cached balance, for example 7.0 shows "$7.00".
                if (isWalletActive == 1) {
                    upperSection.setVisibility(View.GONE);
                    statementLayout.setVisibility(View.VISIBLE);
                    statementBalance.setText("$" + String.format("%.2f", cachedBalance));

                } else {


                    // Only the first commuter row is read. A missing email column throws from
                    // getColumnIndexOrThrow, and the catch below skips the rest of the method.
                    Cursor cursor = getActivity().getContentResolver().query(CommuterContract.COMMUTERS_URI, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String emailString = cursor.getString(cursor.getColumnIndexOrThrow("email"));
                        userEmail = emailString;
                    }
                    // The cursor is closed whether or not a row was found.
                    if (cursor != null) {
                        cursor.close();
                    }


                    Spanned mailText = toSpanned((getActivity().getResources().getString(R.string.wallet_activation_title) + "<b>" + userEmail + "</b>"));
                    if (mailText != null) {
                        activationCodeTitle.setText(mailText);
                    }

                    Calendar calendarObj = Calendar.getInstance();
                    Date currentDate = new Date(System.currentTimeMillis());
                    calendarObj.setTime(currentDate);
                    long currentTimeMillis = calendarObj.getTimeInMillis();


                    // While the current time is at or before the saved deadline, the pending card
                    // is shown. With no deadline saved, the default 0 has always passed, so the
                    // send-code card is shown.
                    if (currentTimeMillis <= walletActivationTime) {

                        showActivationPending();
                    } else {
                        guestWalletSection.setVisibility(View.GONE);
                        afterLoginLayout.setVisibility(View.VISIBLE);

                        walletTitleLayout.setVisibility(View.VISIBLE);

                        updateCardLayout(true);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns an HTML string into styled text. API 24 and later use the flags overload with 0, older
     * versions use the one-argument form. It returns null if parsing throws, and callers check for
     * null.
     */
    private Spanned toSpanned(String displayString) {
        Spanned spanned = null;
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                spanned = Html.fromHtml(displayString, 0);
            } else {
                spanned = Html.fromHtml(displayString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return spanned;
    }

    /**
     * true shows the send-code card and false shows the activation-in-progress card. The margins
     * and the balance header are then set the same way for both.
     */
    private void updateCardLayout(boolean shouldShowSendCode) {
        try {
            if (shouldShowSendCode) {

                sendCodeCard.setVisibility(View.VISIBLE);
                activationProcessCard.setVisibility(View.GONE);

            } else {
                sendCodeCard.setVisibility(View.GONE);
                activationProcessCard.setVisibility(View.VISIBLE);
            }


            // One LayoutParams object, full width and wrap-content height, is set on both cards
            // below. Only one card is visible at a time.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            Resources resources = getActivity().getResources();

            int bottomMarginDp = 4;
            int sideMarginDp = 16;

            int topMarginDefaultDp = 230;
            int topMarginWithBalanceDp = 174;
            int headerHeightDp = 200;

            // Converts dp to pixels using the screen density. For example, at density 2.0, 16 dp
            // becomes 32 px.
            int sideMargins = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    sideMarginDp,
                    resources.getDisplayMetrics()
            );

            int topMargin;

            // With a positive balance the header is fixed at 200 dp and the cards start 174 dp
            // from the top. Otherwise they start 230 dp from the top and the header keeps its
            // layout params. At density 2.0 that is a 400 px header with 348 px, or 460 px without
            // it.
            if (cachedBalance > 0) {

                int headerHeightPx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        headerHeightDp,
                        resources.getDisplayMetrics()
                );

                topMargin = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        topMarginWithBalanceDp,
                        resources.getDisplayMetrics()
                );

                RelativeLayout.LayoutParams headerParams =
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                headerHeightPx
                        );

                headerLayout.setLayoutParams(headerParams);

            } else {

                topMargin = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        topMarginDefaultDp,
                        resources.getDisplayMetrics()
                );
            }


            int bottomMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    bottomMarginDp,
                    resources.getDisplayMetrics()
            );


            layoutParams.setMargins(
                    sideMargins,
                    (int) topMargin,
                    sideMargins,
                    bottomMargin
            );


            // Both cards get the same margins, so switching between them does not move the layout.
            activationProcessCard.setLayoutParams(layoutParams);
            sendCodeCard.setLayoutParams(layoutParams);


            // Exactly zero shows the header without a balance. Any other value reads the balance
            // from preferences again and shows it with two decimals. A negative value uses the 230
            // dp margin but still gets this header.
            if (cachedBalance == 0) {

                withoutBalanceHeader.setVisibility(View.VISIBLE);
                withBalanceHeader.setVisibility(View.GONE);
            } else {
                cachedBalance = AppController.getInstance().prefs.getFloat("walletBalance", 0);
                walletBalanceText.setText("$" + String.format("%.2f", cachedBalance));
                statementBalance.setText("$" + String.format("%.2f", cachedBalance));
                withoutBalanceHeader.setVisibility(View.GONE);
                withBalanceHeader.setVisibility(View.VISIBLE);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Logs a page view named Wallet. requireContext throws if the fragment is not attached, and
     * onCreate calls this while it is attached.
     */
    private void logWalletScreen() {
        Bundle param = new Bundle();
        param.putString("page_name", "Wallet");
        AnalyticsHelper.Companion.getInstance(requireContext()).logPageView(requireContext(), param);
    }

    /**
     * Logs the statement view to both analytics clients when the list is opened. Errors are
     * ignored, so the header tap still opens or closes the list.
     */
    private void trackStatementView() {
        try {

            analytics.logEvent(getActivity().getResources().
                    getString(R.string.analytics_view_statement), null);
            AppController.getInstance().cleverTap.pushEvent(getActivity().getResources().
                    getString(R.string.analytics_view_statement), null);
        } catch (Exception e) {
        }
    }


}
