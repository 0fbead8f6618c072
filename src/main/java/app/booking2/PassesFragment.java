/*
 * Shows a paged list of upcoming passes to a signed-in user, or a sign-up and login prompt to a
 * guest. onViewCreated records the screen in analytics and picks the list or the guest section
 * from the guest preference. It then requests page 1 through PassSyncer with the "UPCOMING" order
 * type, and a non-empty answer installs the adapter on the main thread. Scrolling to the end while
 * hasMore is true shows a load-more button, whose answers are appended to the same list and
 * advance nextPage. onResume dismisses MainActivity's progress dialog, which the buttons show, and
 * clears the fare and total amount held by AppController.
 */
package app.booking2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.RegisterActivity;
import com.obretor.commuter.models.GetMyPasses;
import com.obretor.commuter.webservices.AppController;

import java.util.ArrayList;
import java.util.Objects;

import app.booking.PassAdapter;
import app.booking3.PassSyncer;
import app.booking3.PassesCallback;
import app.support.ActivityHelper;
import app.threading.MainThread;
import app.util.AnalyticsTracker;

/**
 * The host is cast to MainActivity in onResume and in both button handlers.
 */
public class PassesFragment extends Fragment {

    RecyclerView passesList;
    TextView emptyView;
    /**
     * The list object given to the adapter on the first load. Load-more appends to it inside the
     * callback, and only the notify and scroll are posted to the main thread.
     */
    ArrayList<GetMyPasses> passes;
    final int pageType = 1;
    boolean hasMore = false;
    /**
     * Page to ask for on the next load-more tap. A load-more answer is accepted only while this
     * still equals the page that tap requested.
     */
    int nextPage = 1;
    PassAdapter adapter;
    TextView loadMoreOrView;
    TextView signUpButton;
    TextView loginButton;
    LinearLayout guestImageSection;
    LinearLayout guestBottomSection;
    TextView noteText;
    private FirebaseAnalytics analytics;

    public PassesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.setup(getContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_passes_list, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            if ((((MainActivity) getActivity()).progressDialog != null) && (((MainActivity) getActivity()).progressDialog.isShowing()))
                ((MainActivity) getActivity()).progressDialog.dismiss();
            // Resets the shared fare and total to 0 each time this screen resumes; values of 0 or
            // below are left as they are.
            if (AppController.getInstance().getFare() > 0)
                AppController.getInstance().setFare(0.0);
            if (AppController.getInstance().getTotalAmount() > 0)
                AppController.getInstance().setTotalAmount(0.0);
        }catch (Exception e){
            e.printStackTrace();
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            passesList = view.findViewById(R.id.listView);
            analytics = FirebaseAnalytics.getInstance(getActivity());
            emptyView = view.findViewById(R.id.no_content_id);
            // Logs this screen under the upcoming-pass name; the null override lets analytics use
            // the activity's class as the screen class.
            analytics.setCurrentScreen( getActivity(), getResources().getString(R.string.upcoming_pass_screen) , null /* class override */);
            
            signUpButton = view.findViewById(R.id.signup);
            loginButton = view.findViewById(R.id.login);
            noteText = view.findViewById(R.id.showNoteText);
            loadMoreOrView = view.findViewById(R.id.loadMoreOr);
            guestImageSection = view.findViewById(R.id.without_login_image_section);
            guestBottomSection = view.findViewById(R.id.without_login_bottom_section);
            try {
                // A guest sees no list: the list is hidden, the guest sections are shown, and
                // loadMoreOrView becomes a plain "or" label with no background.
                boolean isGuestLogin = getActivity().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE).getBoolean("isGuestLogin", false);
                if (isGuestLogin) {
                    passesList.setVisibility(View.GONE);
                    guestImageSection.setVisibility(View.VISIBLE);
                    guestBottomSection.setVisibility(View.VISIBLE);
                    loadMoreOrView.setText(R.string.or_text);
                    loadMoreOrView.setBackground(null);
                    loadMoreOrView.setTextColor(getResources().getColor(R.color.color_323232));
                } else {
                    passesList.setVisibility(View.VISIBLE);
                    guestImageSection.setVisibility(View.GONE);
                    guestBottomSection.setVisibility(View.GONE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager layoutManager = ((LinearLayoutManager) Objects.requireNonNull(recyclerView.getLayoutManager()));
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    int totalItemCount = layoutManager.getItemCount();
                    int visibleItemCount = layoutManager.getChildCount();

                    // True when the last item is on screen, more pages exist and the scroll is
                    // downward. For example, first visible 4, 6 visible and 10 in total gives 10
                    // >= 10. The bottom section then holds only the load-more button.
                    if ((visibleItemCount + firstVisibleItemPosition >= totalItemCount) && (visibleItemCount >= 0) && hasMore && (dy > 0)) {

                        guestBottomSection.setVisibility(View.VISIBLE);
                        signUpButton.setVisibility(View.INVISIBLE);
                        loginButton.setVisibility(View.INVISIBLE);
                        noteText.setVisibility(View.GONE);
                        loadMoreOrView.setVisibility(View.VISIBLE);
                        loadMoreOrView.setText(R.string.load_more);
                    } else {
                        loadMoreOrView.setVisibility(View.GONE);
                    }
                    // With no rows laid out, the button stays hidden even if hasMore is true.
                    if (visibleItemCount == 0)
                        loadMoreOrView.setVisibility(View.GONE);
                }
            };

            passesList.addOnScrollListener(scrollListener);

            signUpButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Logs with 1 as the first argument, the same value the login button here
                    // passes, and false for sign-up.
                    new AnalyticsTracker(getActivity()).logGoToSignupOrLogin(1, false);
                    ((MainActivity) requireActivity()).progressDialog.show();
                    Intent intent = new Intent(getActivity(), RegisterActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("comingFromWhichScreen", "MyPassesFragment");
                    intent.putExtra("isSignUpCall", true);
                    startActivity(intent);
                }
            });

            loginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new AnalyticsTracker(getActivity()).logGoToSignupOrLogin(1, true);
                    ((MainActivity) getActivity()).progressDialog.show();
                    Intent intent = new Intent(getActivity(), RegisterActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("comingFromWhichScreen", "MyPassesFragment");
                    try {
                        SharedPreferences preferences = getActivity().getSharedPreferences("ObreTorCommuterPreferences", getActivity().getApplicationContext().MODE_PRIVATE);
                        boolean isGuest = preferences.getBoolean("isGuestLogin", false);
                        int guestMedium = preferences.getInt("guestMedium", 0);
                        String guestEmail = preferences.getString("guestEmail", null);

                        // Guest details go out only when the flag is true, the medium is above 0
                        // and an email is stored. If reading the preferences throws, the intent
                        // starts without them.
                        if (isGuest && guestMedium > 0 && guestEmail != null) {
                            intent.putExtra("forking", guestMedium);
                            intent.putExtra("gstEmail", guestEmail);
                        }
                    } catch (Exception exc) {
                        // Do Nothing
                    }
                    startActivity(intent);
                }
            });

            loadMoreOrView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Captured at tap time so the answer can be checked against nextPage when it
                    // arrives. Two taps before any answer both request the same page. If the
                    // syncer reports page 2 for the first answer, nextPage moves from 2 to 3, and
                    // the second answer, still tagged 2, is dropped.
                    final int requestedPage = nextPage;
                    new PassSyncer(getActivity(), new PassesCallback() {
                        @Override
                        public void onPassesLoaded(final ArrayList<GetMyPasses> loaded, boolean hasMore, int nextPage) {
                            // An empty page changes nothing: hasMore and nextPage keep their
                            // values and no views are touched. A page that was already appended
                            // (nextPage moved past it) is ignored as well.
                            if (loaded.size() > 0 && requestedPage == PassesFragment.this.nextPage) {
                                passes.addAll(loaded);
                                PassesFragment.this.hasMore = hasMore;
                                // Advances from the page the syncer reports rather than from
                                // requestedPage.
                                PassesFragment.this.nextPage = nextPage + 1;

                                MainThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                        // Scrolls to the first new row. With 8 rows before and 4
                                        // appended, the count is 12 and the target is 12 - 4 = 8.
                                        passesList.smoothScrollToPosition(adapter.getItemCount() - loaded.size());
                                    }
                                });
                            }
                        }
                    }).requestOrder("UPCOMING", requestedPage);
                }
            });

            // Initial load of page 1 of the upcoming passes, run each time the view is created.
            new PassSyncer(getActivity(), new PassesCallback() {

                @Override
                public void onPassesLoaded(ArrayList<GetMyPasses> passes, boolean hasMore, int nextPage) {
                    if (passes.size() > 0) {

                        // The parameter shadows the field, so the field is assigned through the
                        // outer instance.
                        PassesFragment.this.passes = passes;
                        PassesFragment.this.hasMore = hasMore;
                        adapter = new PassAdapter(passes, getActivity());

                        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                        // Pre-increments the reported page, so page 1 leaves nextPage at 2, in
                        // line with nextPage + 1 in the load-more path.
                        PassesFragment.this.nextPage = ++nextPage;

                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                passesList.setLayoutManager(layoutManager);
                                passesList.setAdapter(adapter);
                                emptyView.setVisibility(View.GONE);
                            }
                        });
                    } else {

                        // An empty first page hides the list and shows the empty view; adapter,
                        // passes and hasMore keep their starting values.
                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                passesList.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }

            }).requestOrder("UPCOMING", 1);
        }catch (Exception e){
            // A failure anywhere above is only printed, leaving later views and listeners unset.
            e.printStackTrace();
        }
    }
}
