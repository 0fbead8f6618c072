/*
 * Shows a paged list of coupons, or a sign-up and log-in prompt when the stored guest-login flag
 * is set. When the view is created it reads that flag, attaches a scroll listener and click
 * handlers, then asks a CouponListLoader for page 1. The callback for that request stores the
 * list, builds the adapter, and posts the RecyclerView setup or the empty-state text through
 * MainThread. Later pages come from taps on the "load more" text, whose callback appends to the
 * same coupons list. The loaders and the scroll listener share hasMoreCoupons and nextPage.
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

public class CouponsListFragment extends Fragment {

    RecyclerView recyclerView;
    TextView noContentText;
    /**
     * Null until the first non-empty page arrives; after that it is the list handed to
     * CouponAdapter, and later pages are appended to it.
     */
    ArrayList<ContentItem> coupons;

    TextView showNoteText;
    CouponAdapter couponsAdapter;
    TextView loadMoreText;

    final int pageSize = 6;
    /**
     * Set from each accepted page's hasMore flag; the scroll listener offers "load more" only
     * while it is true.
     */
    boolean hasMoreCoupons = false;
    /**
     * Page number the next "load more" tap requests; it becomes page + 1 after each accepted page,
     * so page 1 arriving sets it to 2.
     */
    int nextPage = 1;
    private FirebaseAnalytics analytics;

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_coupons_list, null);
        try
        {
            // If this throws, analytics stays null, and that null is what gets passed to
            // CouponAdapter later.
            analytics = FirebaseAnalytics.getInstance(getActivity());
        }
        catch (Exception e){}

        return view;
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

    /**
     * Dismisses the host activity's progress dialog, which the sign-up and log-in handlers show
     * just before starting RegisterActivity. If the host is not a MainActivity, the cast throws
     * and the catch only prints it.
     */
    @Override
    public void onResume() {
        try
        {
            if(((MainActivity)getActivity()).progressDialog!=null)
            {
                if(((MainActivity)getActivity()).progressDialog.isShowing())
                {
                    ((MainActivity)getActivity()).progressDialog.dismiss();
                }
            }
        }
        catch (Exception e)
        {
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
    public void onViewCreated(View rootView, Bundle savedInstanceState) {

        super.onViewCreated(rootView, savedInstanceState);

        try
        {
            recyclerView = (RecyclerView) rootView.findViewById(R.id.listView);
            noContentText = (TextView) rootView.findViewById(R.id.no_content_id);
            TextView signupButton = (TextView) rootView.findViewById(R.id.signup);
            TextView loginButton = (TextView) rootView.findViewById(R.id.login);
            LinearLayout withoutLoginImageSection = (LinearLayout) rootView.findViewById(R.id.without_login_image_section);
            LinearLayout withoutLoginBottomSection = (LinearLayout) rootView.findViewById(R.id.without_login_bottom_section);
            showNoteText = (TextView) rootView.findViewById(R.id.showNoteText);
            loadMoreText = (TextView) rootView.findViewById(R.id.loadMoreOr);

            try {

                // A missing isGuestLogin key reads as false, so the coupon list is shown unless a
                // guest login was stored.
                SharedPreferences preference = getActivity().getSharedPreferences("ObreTorCommuterPreferences", Context.MODE_PRIVATE);
                boolean isLogin = preference.getBoolean("isGuestLogin", false);
                if (isLogin == false) {
                    recyclerView.setVisibility(View.VISIBLE);
                    withoutLoginImageSection.setVisibility(View.GONE);
                    withoutLoginBottomSection.setVisibility(View.GONE);

                } else {
                    // For a guest, the list is hidden and loadMoreText is reused as a plain "or"
                    // separator between the prompt buttons, with no background.
                    recyclerView.setVisibility(View.GONE);
                    withoutLoginImageSection.setVisibility(View.VISIBLE);
                    withoutLoginBottomSection.setVisibility(View.VISIBLE);
                    loadMoreText.setText(R.string.or_text);
                    loadMoreText.setBackground(null);
                    loadMoreText.setTextColor(getResources().getColor(R.color.color_323232));
                }
            } catch (Exception e) {
                e.printStackTrace();

            }


            RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                    super.onScrolled(rv, dx, dy);

                    LinearLayoutManager layoutManager = (LinearLayoutManager)rv.getLayoutManager();

                    // requireNonNull throws if no layout manager has been set yet. lastVisibleItem
                    // actually holds the number of attached child views, not a position.
                    int firstVisibleItem =Objects.requireNonNull(layoutManager).findFirstVisibleItemPosition();
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItem= layoutManager.getChildCount();


                    // The bottom counts as reached when the first visible position plus the
                    // visible count covers the total; for example 4 + 3 >= 7.
                    if ((firstVisibleItem + lastVisibleItem >= totalItemCount)&& (lastVisibleItem >= 0)) {
                        // The "load more" prompt appears only while scrolling downward (dy > 0)
                        // and only while the server reported more pages. The sign-up and log-in
                        // buttons are made INVISIBLE rather than GONE, so the bottom section keeps
                        // its layout.
                        if( hasMoreCoupons && dy>0)
                        {
                            withoutLoginBottomSection.setVisibility(View.VISIBLE);
                            signupButton.setVisibility(View.INVISIBLE);
                            loginButton.setVisibility(View.INVISIBLE);
                            showNoteText.setVisibility(View.GONE);
                            loadMoreText.setVisibility(View.VISIBLE);
                            loadMoreText.setText(R.string.load_more);


                        }
                        else {
                            loadMoreText.setVisibility(View.GONE);

                        }

                    }
                    else {
                        loadMoreText.setVisibility(View.GONE);
                    }
                    // With no attached children, for instance an empty adapter, the prompt is
                    // always hidden.
                    if(lastVisibleItem == 0)
                    {
                        loadMoreText.setVisibility(View.GONE);
                    }
                }
            };

            recyclerView.addOnScrollListener(scrollListener);



            // Logs the tap, shows the progress dialog that onResume later dismisses, and opens
            // RegisterActivity in sign-up mode, tagged with this screen as its origin.
            signupButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {

                    AnalyticsTracker analyticsTracker = new AnalyticsTracker(getActivity());
                    analyticsTracker.logGoToSignupOrLogin(2, false);

                    ((MainActivity) getActivity()).progressDialog.show();
                    Intent registerViaIntent = new Intent(getActivity(),
                            RegisterActivity.class);
                    registerViaIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    registerViaIntent.putExtra("comingFromWhichScreen", "CouponFragment");
                    registerViaIntent.putExtra("isSignUpCall", true);
                    startActivity(registerViaIntent);

                }
            });
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AnalyticsTracker analyticsTracker = new AnalyticsTracker(getActivity());
                    analyticsTracker.logGoToSignupOrLogin(2, true);

                    ((MainActivity) getActivity()).progressDialog.show();
                    Intent registerViaIntent = new Intent(getActivity(),
                            RegisterActivity.class);
                    registerViaIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    registerViaIntent.putExtra("comingFromWhichScreen", "CouponFragment");


                    try {

                        SharedPreferences preferences = getActivity().getSharedPreferences("ObreTorCommuterPreferences", getActivity().getApplicationContext().MODE_PRIVATE);
                        boolean isGuestLogin = preferences.getBoolean("isGuestLogin", false);
                        int guestLoginMedium = preferences.getInt("guestMedium", 0);
                        String emailGuest = preferences.getString("guestEmail", null);

                        // The stored guest login medium and email are forwarded only when the
                        // guest flag is set, the medium is positive and an email exists. Any
                        // failure reading preferences is ignored, and the plain intent is started
                        // anyway.
                        if (isGuestLogin == true && guestLoginMedium > 0 && emailGuest != null) {
                            registerViaIntent.putExtra("forking", guestLoginMedium);
                            registerViaIntent.putExtra("gstEmail", emailGuest);
                        }
                    } catch (Exception e) {

                    }
                    startActivity(registerViaIntent);

                }
            });
            loadMoreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // Each tap builds a new loader and requests whatever nextPage holds at that
                    // moment.
                    CouponListLoader couponListLoader = new CouponListLoader(getActivity(), new TripListListener() {
                        @Override
                        public void onTripsLoaded(final ArrayList<ContentItem> trips, boolean hasMore, int page) {

                            // An empty page is ignored, so hasMoreCoupons and nextPage keep their
                            // old values.
                            if (trips.size()>0) {

                                MainThread.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Drops a reply for a page that was already accepted. For
                                        // example, if two taps both request page 2, the first
                                        // reply moves nextPage to 3, and the second reply (page 2
                                        // < 3) returns without appending duplicates.
                                        if (page < nextPage) {
                                            return;
                                        }
                                        coupons.addAll(trips);
                                        hasMoreCoupons =hasMore;
                                        nextPage = page + 1;
                                        couponsAdapter.notifyDataSetChanged();
                                        // Scrolls to the first newly added item: with 6 existing
                                        // and 6 new items the count is 12, so the target is
                                        // position 12 - 6 = 6.
                                        recyclerView.smoothScrollToPosition(couponsAdapter.getItemCount() -trips.size());

                                    }
                                });

                            }
                        }
                    });
                    couponListLoader.fetchCoupons(false,nextPage);
                }
            });
            // Loads the first page. A non-empty result replaces the coupons list, sets the paging
            // state and creates the adapter; the view changes are posted through MainThread.
            CouponListLoader couponListLoader = new CouponListLoader(getActivity(), new TripListListener() {
                @Override
                public void onTripsLoaded(ArrayList<ContentItem> coupons, boolean hasMore, int page) {


                    if(coupons.size() > 0 )
                    {
                        CouponsListFragment.this.coupons = coupons;
                        hasMoreCoupons = hasMore;

                        couponsAdapter = new CouponAdapter(coupons, getActivity(), analytics);
                        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                        nextPage = page+1;

                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                // The layout manager is attached only here, so the scroll
                                // listener's layout manager is null until the first non-empty page
                                // has arrived.
                                recyclerView.setLayoutManager(layoutManager);
                                recyclerView.setAdapter(couponsAdapter);
                                noContentText.setVisibility(View.GONE);

                            }
                        });
                    }
                    else {
                        // With no coupons, the list is hidden and the no-content text is shown
                        // instead.
                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.setVisibility(View.GONE);
                                noContentText.setVisibility(View.VISIBLE);

                            }
                        });
                    }

                }
            });
            couponListLoader.fetchCoupons(false, 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
