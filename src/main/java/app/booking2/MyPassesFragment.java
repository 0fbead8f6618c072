/*
 * Hosts three pass lists (PassesFragment, CompletedPassesFragment, CancelledPassesFragment) as
 * tabs of a ViewPager. onCreate shows the activity toolbar, hides the keyboard and logs a page
 * view. onViewCreated records the screen, builds the pages and adapter, links the TabLayout, and
 * sends an analytics event to Firebase and CleverTap whenever another tab is selected. The order
 * of the pages in createPages fixes the tab indexes that the switch in onPageSelected maps to
 * events.
 */
package app.booking2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import app.booking.PassesPagerAdapter;
import app.util.AnalyticsHelper;
import app.util.AppUtils;
import app.util.EventTracker;

import java.util.Vector;

public class MyPassesFragment extends Fragment
{
    public ViewPager viewPager;
    Vector<Fragment> pages;
    PassesPagerAdapter pagerAdapter;
    FirebaseAnalytics analytics;

    /**
     * The order of insertion sets the tab positions 0, 1 and 2 that onPageSelected relies on.
     */
    private void createPages() {
        pages = new Vector<Fragment>();
        pages.add(Fragment.instantiate(getActivity(), PassesFragment.class.getName()));
        pages.add(Fragment.instantiate(getActivity(), CompletedPassesFragment.class.getName()));
        pages.add(Fragment.instantiate(getActivity(), CancelledPassesFragment.class.getName()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try {

            // Looks up the toolbar in the host activity's layout; the null check covers an
            // activity without one.
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            if (toolbar != null)
                toolbar.setVisibility(View.VISIBLE);

            new AppUtils().hideKeyboard(getActivity());
            logScreenView();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout must contain the container and tabs views that onViewCreated looks up; false
        // leaves attaching the view to the fragment framework.
        View root = inflater.inflate(R.layout.about, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Must be assigned before the page listener is attached, because onPageSelected uses
        // analytics.
        analytics = FirebaseAnalytics.getInstance(getActivity());
        EventTracker.track(requireActivity().getApplicationContext(), "My Passes");
        analytics.setCurrentScreen(getActivity(),getResources().getString(R.string.my_passes_screen), null);

        //Create Pages
        createPages();

        //Create adapter
        pagerAdapter = new PassesPagerAdapter(getChildFragmentManager(), pages, getActivity());

        viewPager = (ViewPager) view.findViewById(com.obretor.commuter.R.id.container);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // Creates one tab per adapter page and keeps the selected tab and the current page in
        // step.
        tabLayout.setupWithViewPager(viewPager);

        // The listener is attached after setAdapter, so the page shown first logs nothing until
        // the user returns to it from another tab.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i1) {}

            @Override
            public void onPageScrollStateChanged(int i) {}

            @Override
            public void onPageSelected(int i)
            {
                // Any index outside 0 to 2 logs nothing.
                switch(i)
                {
                    case 0:
                        analytics.logEvent(getString(R.string.analytics_upcoming_pass_detail), null);

                        AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_upcoming_pass_detail));
                        break;

                    case 1:
                        analytics.logEvent(getString(R.string.analytics_completed_pass_detail), null);

                        AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_completed_pass_detail));
                        break;

                    case 2:
                        analytics.logEvent(getString(R.string.analytics_cancelled_pass_detail), null);

                        AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_cancelled_pass_detail));
                        break;
                }
            }
        });
    }

    /**
     * Called from onCreate, where the fragment is already attached, so requireContext does not
     * throw there.
     */
    private void logScreenView()
    {
        Bundle screenViewBundle = new Bundle();
        screenViewBundle.putString("page_name",
                "My Passes");
        AnalyticsHelper.Companion.getInstance(requireContext())
                .logPageView(requireContext(), screenViewBundle);
    }
}
