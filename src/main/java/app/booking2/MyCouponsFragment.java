/*
 * Hosts two coupon tabs in a ViewPager with a TabLayout. setupPages creates the two child
 * fragments, and onViewCreated hands them to CouponsPagerAdapter and links the tabs to the pager.
 * setupPages must run before the adapter is built, because the adapter keeps the same Vector. Each
 * view creation also sends three analytics events and rebuilds the page fragments.
 */
package app.booking2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;

import java.util.Vector;

import app.util.AnalyticsHelper;
import app.util.AppUtils;
import app.util.EventTracker;

public class MyCouponsFragment extends Fragment {

    public ViewPager viewPager;
    /**
     * Holds the page fragments in tab order, CouponsFragment first, then CouponsListFragment. The
     * pager adapter reads from this same Vector.
     */
    Vector<Fragment> pages;
    CouponsPagerAdapter pagerAdapter;
    FirebaseAnalytics analytics;

    private void setupPages() {
        this.pages = new Vector<>();

        Fragment page = Fragment.instantiate(getActivity(), CouponsFragment.class.getName());
        pages.add(page);

        page = Fragment.instantiate(getActivity(), CouponsListFragment.class.getName());
        pages.add(page);
    }

    private void trackScreen() {
        Bundle bundle = new Bundle();
        bundle.putString("page_name", "My Coupons");
        // Logs a page view whose page_name is "My Coupons" through AnalyticsHelper.
        AnalyticsHelper.Companion.getInstance(requireContext()).logPageView(requireContext(), bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Looks up the toolbar in the host activity, not in this fragment's view, and makes it
            // visible if present. It also hides the keyboard; failures are only printed.
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setVisibility(View.VISIBLE);
            }

            new AppUtils().hideKeyboard(getActivity());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_coupons, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            analytics = FirebaseAnalytics.getInstance(getActivity());
            analytics.setCurrentScreen(getActivity(), getResources().getString(R.string.my_coupons_screen), null);

            EventTracker.track(requireActivity().getApplicationContext(), "My Coupons");

            // New fragment instances are created on every view creation, so earlier page fragments
            // are not reused.
            setupPages();
            trackScreen();

            // Uses the child fragment manager so the pages belong to this fragment rather than to
            // the activity.
            pagerAdapter = new CouponsPagerAdapter(getChildFragmentManager(), pages);
            viewPager = (ViewPager) view.findViewById(com.obretor.commuter.R.id.container);
            viewPager.setAdapter(pagerAdapter);

            TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
            // Tab labels come from the adapter's getPageTitle.
            tabLayout.setupWithViewPager(viewPager);

            // All three callbacks are empty, so page changes trigger nothing here.
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    /**
     * Serves the fragments from the shared Vector by index. Its count is the Vector's size, two
     * after setupPages.
     */
    public class CouponsPagerAdapter extends FragmentStatePagerAdapter {

        Vector<Fragment> fragments;

        public CouponsPagerAdapter(FragmentManager fm, Vector<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells ViewPager that every page has changed, so a data-set change
            // rebuilds all pages.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 is titled with the available-coupons string and 1 with the
            // expired-coupons string. Any other position gets null.
            switch (position) {
                case 0:
                    return getActivity().getString(R.string.coupon_available);
                case 1:
                    return getActivity().getString(R.string.coupon_expired);
            }
            return null;
        }
    }
}
