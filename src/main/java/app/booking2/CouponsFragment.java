/*
 * Shows a paged list of coupons to a signed-in user, or a sign-up and login prompt to a guest.
 * Once the view exists, onViewCreated reads the guest flag from shared preferences to decide which
 * section shows, then asks CouponListLoader for page 1. The first non-empty answer installs the
 * adapter and layout manager on the main thread. Scrolling to the end while hasMore is true
 * reveals a load-more button, whose answers are appended to the same list, with nextPage tracking
 * the page to ask for next. The sign-up and login buttons show MainActivity's progress dialog
 * before starting RegisterActivity, and onResume dismisses it when the user comes back.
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
import com.obretor.commuter.models.ContentItem;

import app.booking.CouponAdapter;
import app.booking3.CouponListLoader;
import app.booking3.TripListListener;
import app.threading.MainThread;
import app.util.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The host is cast to MainActivity in onResume and in both button handlers, so it must be that
 * activity for those paths to work.
 */
public class CouponsFragment extends Fragment {

    RecyclerView couponsList;
    TextView emptyView;
    /**
     * The same list object that the first load hands to the adapter; load-more answers are
     * appended to it and the adapter is then notified.
     */
    ArrayList<ContentItem> coupons;
    final int pageType = 5;
    /**
     * Taken from the loader's latest non-empty answer; the scroll listener shows load-more only
     * while it is true.
     */
    boolean hasMore = false;
    /**
     * Page to request on the next load-more tap; after an answer that reports page n it becomes n
     * + 1, so loading page 1 leaves it at 2.
     */
    int nextPage = 1;
    CouponAdapter adapter;
    TextView loadMoreOrView, noteText;
    /**
     * Stays null if getInstance throws in onCreateView, and is passed to the adapter as it stands.
     */
    private FirebaseAnalytics analytics;

    public CouponsFragment() {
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
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.fragment_coupons_list, null);
        try {
            analytics = FirebaseAnalytics.getInstance(getActivity());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return rootView;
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
            // Dismisses the dialog that the sign-up and login buttons show before leaving for
            // RegisterActivity, so it is gone on return; any failure, such as another host type,
            // is only printed.
            if ((((MainActivity) getActivity()).progressDialog != null) && (((MainActivity) getActivity()).progressDialog.isShowing()))
                ((MainActivity) getActivity()).progressDialog.dismiss();
        } catch (Exception exc) {
            exc.printStackTrace();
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
            couponsList = view.findViewById(R.id.listView);
            emptyView = view.findViewById(R.id.no_content_id);
            TextView signUpButton = view.findViewById(R.id.signup);
            TextView loginButton = view.findViewById(R.id.login);
            View guestImageSection = view.findViewById(R.id.without_login_image_section);
            LinearLayout guestBottomSection = view.findViewById(R.id.without_login_bottom_section);
            noteText = view.findViewById(R.id.showNoteText);
            loadMoreOrView = view.findViewById(R.id.loadMoreOr);
            try {
                // A guest sees no list: the list is hidden, the guest image and bottom sections
                // are shown, and loadMoreOrView is restyled as a plain "or" label with no
                // background.
                boolean isGuestLogin = getActivity().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE).getBoolean("isGuestLogin", false);
                if (isGuestLogin) {
                    couponsList.setVisibility(View.GONE);
                    guestImageSection.setVisibility(View.VISIBLE);
                    guestBottomSection.setVisibility(View.VISIBLE);
                    loadMoreOrView.setText(R.string.or_text);
                    loadMoreOrView.setBackground(null);
                    loadMoreOrView.setTextColor(getResources().getColor(R.color.color_323232));
                } else {
                    couponsList.setVisibility(View.VISIBLE);
                    guestImageSection.setVisibility(View.GONE);
                    guestBottomSection.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Relies on the LinearLayoutManager that the first load installs; the cast fails for
            // any other manager type.
            RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager layoutManager = ((LinearLayoutManager) Objects.requireNonNull(recyclerView.getLayoutManager()));
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    int totalItemCount = layoutManager.getItemCount();
                    int visibleItemCount = layoutManager.getChildCount();

                    // True when the last item is on screen, more pages exist and the user is
                    // scrolling down. For example, first visible 7, 3 visible and 10 in total
                    // gives 10 >= 10. The guest bottom section is then reused to hold only the
                    // load-more button, with the sign-up, login and note views hidden.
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
                    // With no rows laid out there is nothing to load more from, so the button is
                    // hidden whatever hasMore says.
                    if (visibleItemCount == 0)
                        loadMoreOrView.setVisibility(View.GONE);
                }
            };

            couponsList.addOnScrollListener(scrollListener);

            signUpButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Logs the jump with the same first argument, 2, that the login button uses,
                    // and false where login passes true.
                    new AnalyticsTracker(getActivity()).logGoToSignupOrLogin(2, false);
                    ((MainActivity) getActivity()).progressDialog.show();
                    Intent intent = new Intent(getActivity(), RegisterActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    // The extras tell RegisterActivity which screen started it and, for this
                    // button only, that a sign-up is wanted.
                    intent.putExtra("comingFromWhichScreen", "CouponFragment");
                    intent.putExtra("isSignUpCall", true);
                    startActivity(intent);
                }
            });

            loginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new AnalyticsTracker(getActivity()).logGoToSignupOrLogin(2, true);
                    ((MainActivity) getActivity()).progressDialog.show();
                    Intent intent = new Intent(getActivity(), RegisterActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    intent.putExtra("comingFromWhichScreen", "CouponFragment");
                    try {
                        SharedPreferences preferences = getActivity().getSharedPreferences("ObreTorCommuterPreferences", getActivity().getApplicationContext().MODE_PRIVATE);
                        boolean isGuest = preferences.getBoolean("isGuestLogin", false);
                        int guestMedium = preferences.getInt("guestMedium", 0);
                        String guestEmail = preferences.getString("guestEmail", null);

                        // Guest details are forwarded only when all three hold: the guest flag is
                        // true, the medium is above 0 and an email is stored. If reading them
                        // throws, the intent starts without these extras.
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
                    // Requests the page held in nextPage at tap time; the answer comes back
                    // through the listener.
                    new CouponListLoader(getActivity(), new TripListListener() {
                        @Override
                        public void onTripsLoaded(final ArrayList<ContentItem> loaded, boolean hasMore, int nextPage) {
                            if (loaded.size() > 0) {
                                // hasMore is taken from any non-empty answer, before the duplicate
                                // check in the posted block runs.
                                CouponsFragment.this.hasMore = hasMore;

                                MainThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A second tap before the answer asks for the same page
                                        // again; once that page is appended, its repeat is dropped.
                                        if (CouponsFragment.this.nextPage == nextPage + 1) {
                                            return;
                                        }
                                        CouponsFragment.this.nextPage = nextPage + 1;
                                        // The list the adapter shows grows on the main thread only.
                                        coupons.addAll(loaded);
                                        adapter.notifyDataSetChanged();
                                        // Scrolls to the first appended row. With 10 rows shown
                                        // and 5 loaded, the count becomes 15 and the target is 15
                                        // - 5 = 10.
                                        couponsList.smoothScrollToPosition(adapter.getItemCount() - loaded.size());
                                    }
                                });
                            }
                        }
                    }).fetchCoupons(true, nextPage);
                }
            });

            // Initial load of page 1, run each time the view is created.
            new CouponListLoader(getActivity(), new TripListListener() {

                @Override
                public void onTripsLoaded(ArrayList<ContentItem> itemsLoaded, boolean hasMore, int nextPage) {
                    if (itemsLoaded.size() > 0) {

                        // Kept in the field so that load-more appends to the same object the
                        // adapter is built with.
                        coupons = itemsLoaded;
                        CouponsFragment.this.hasMore = hasMore;
                        adapter = new CouponAdapter(itemsLoaded, getActivity(), analytics);

                        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                        // Pre-increments the parameter, so a reported page 1 sets nextPage to 2,
                        // matching the nextPage + 1 used in the load-more path.
                        CouponsFragment.this.nextPage = ++nextPage;

                        // View changes are posted to the main thread, while the fields above are
                        // set directly in the callback.
                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                couponsList.setLayoutManager(layoutManager);
                                couponsList.setAdapter(adapter);
                                emptyView.setVisibility(View.GONE);
                            }
                        });
                    } else {

                        // An empty first page hides the list and shows the empty view; adapter,
                        // coupons and hasMore keep their starting values.
                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                couponsList.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }

            }).fetchCoupons(true, 1);
        } catch (Exception exc) {
            // Any failure while wiring the views is only printed, which leaves the screen partly
            // set up.
            exc.printStackTrace();
        }
    }
}
