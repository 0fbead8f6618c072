/*
 * Hosts a two-page screen for choosing a departure route and a return route, each page a fragment
 * in a pager whose swiping is switched off. Pages change through the tabs or through a broadcast,
 * and each page selection runs showTab, which sets the heading, flags the shared selected route as
 * return or not, refreshes that page's fragment and re-marks the sort menu. The options menu sorts
 * the visible page's routes by pickup time, drop time or price, and the chosen criterion is kept
 * equal between the two pages.
 */
package com.obretor.commuter.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;
import com.obretor.commuter.widget.CustomViewPager;

import app.social.login.BaseActivity;
import app.booking.TripPagerAdapter;
import app.util.AppUtils;
import app.booking2.RoundTripRouteFragment;
import app.booking2.RoundTripFragment;

import java.util.List;
import java.util.Vector;

public class SelectTwoWayRouteActivity extends BaseActivity {

    /**
     * Departure fragment at index 0 and return fragment at index 1; the adapter is built from this
     * list, so this order is also the tab order.
     */
    Vector<Fragment> fragments;
    TripPagerAdapter pagerAdapter;
    CustomViewPager pager;
    /**
     * Saved in onPrepareOptionsMenu; updateSortTitles writes the item titles through it, so it
     * must be set before that method runs.
     */
    Menu menu;
    // Sort criteria: 1 = pickup time, 2 = drop time, 3 = lowest price
    int departSortCriteria = 1;
    /**
     * Mirrors departSortCriteria: updateSortTitles copies the value of the page in view into the
     * other page's field.
     */
    int returnSortCriteria = 1;

    private void initFragments() {
        fragments = new Vector<Fragment>();
        fragments.add(Fragment.instantiate(this, RoundTripRouteFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, RoundTripFragment.class.getName()));
    }

    /**
     * Flags the selected route as departure or return, then asks the matching fragment to bring
     * the route at routeIndex and stop at stopIndex into view. Fragments are taken by position
     * from the fragment manager, 0 for departure and 1 for return; a failed cast or a missing
     * entry throws, and the exception is only printed.
     */
    public void loadRoutes(int routeIndex, int stopIndex, boolean isReturnView){
        try {
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            if (!isReturnView) {
                AppController.getInstance().getSelectedRoute().setReturnTrip(false);
                RoundTripRouteFragment depRouteFragment = (RoundTripRouteFragment) fragmentList.get(0);
                depRouteFragment.scrollToCenter(routeIndex, stopIndex);
            } else {
                AppController.getInstance().getSelectedRoute().setReturnTrip(true);
                RoundTripFragment retRouteFragment = (RoundTripFragment) fragmentList.get(1);
                retRouteFragment.scrollToItem(routeIndex, stopIndex);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Only an existing order that is cancelled blocks a change; no order, or an order that is not
     * cancelled, allows it.
     */
    boolean isRouteChangeAllowed(){
        if (AppController.orderInfo == null)
            return true;
        if (!AppController.orderInfo.getCancelled())
            return true;
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_two_way_route_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        super.setupToolbar(toolbar, "");
        toolbar.setNavigationIcon(R.drawable.arrow_green);

        initFragments();
        // The receiver is registered here and unregistered in onDestroy, so the two calls must
        // stay paired.
        IntentFilter intentFilter = new IntentFilter("com.obretor.commuter.RETURN");
        AppUtils.registerNotExported(this, routeSelectionReceiver, intentFilter);
        ((TextView)findViewById(R.id.title)).setText(getResources().getString(R.string.select_departure_text));
        pagerAdapter = new TripPagerAdapter(getSupportFragmentManager(), fragments, this);
        pager = findViewById(R.id.container);
        // With swiping off, pages change only through setCurrentItem, including the calls the tab
        // layout makes when a tab is tapped.
        pager.setPagingEnabled(false);
        // Returning true consumes the touch, which happens here while route changes are allowed;
        // when they are blocked the touch goes on to the pager.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return isRouteChangeAllowed();
            }
        });
        pager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
        // The tab layout's first child is the strip holding one view per tab; a listener returning
        // true swallows the tap, so while a route change is not allowed the tabs ignore taps.
        LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
        for(int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return !isRouteChangeAllowed();
                }
            });
        }
        try {
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Every page change from a tab or from the receiver arrives here, so showTab
                    // is the single place where a page is refreshed.
                    showTab(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.route_sort_criteria, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; a receiver left registered would keep a reference
        // to this destroyed activity.
        unregisterReceiver(routeSelectionReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each sort item sets the criterion of the page in view (1 pickup, 2 drop, 3 price),
        // refreshes the titles, then sorts with a third argument of 1 on the departure page and 2
        // on the return page. For example, lowest price on the return page sets returnSortCriteria
        // to 3 and calls sortRoutes(3, this, 2).
        if (id == R.id.pickup_time) {
            if (pager.getCurrentItem() == 0){
                departSortCriteria = 1;
                updateSortTitles();
                new AppUtils().sortRoutes(1, this, 1);
            } else {
                returnSortCriteria = 1;
                updateSortTitles();
                new AppUtils().sortRoutes(1, this, 2);
            }
            return true;
        } else if (id == R.id.drop_time){
            if (pager.getCurrentItem() == 0){
                departSortCriteria = 2;
                updateSortTitles();
                new AppUtils().sortRoutes(2, this, 1);
            } else {
                returnSortCriteria = 2;
                updateSortTitles();
                new AppUtils().sortRoutes(2, this, 2);
            }
            return true;
        } else if (id == R.id.lowest_price){
            if (pager.getCurrentItem() == 0){
                departSortCriteria = 3;
                updateSortTitles();
                new AppUtils().sortRoutes(3, this, 1);
            } else {
                returnSortCriteria = 3;
                updateSortTitles();
                new AppUtils().sortRoutes(3, this, 2);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the menu so later page changes can re-mark the selected sort item without waiting
        // for the menu to be rebuilt.
        this.menu = menu;
        updateSortTitles();
        return super.onPrepareOptionsMenu(menu);
    }

    public final BroadcastReceiver routeSelectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.d("#Alex TwoWay", "onReceive: " + intent);
                // The return flag is tested first, so an intent carrying both flags goes to the
                // return page. Calling setCurrentItem for the page already shown reports no page
                // selection, so showTab is called directly in that case to refresh it.
                if (intent.getBooleanExtra("isReturnRouteSelection", false)){
                    if (pager.getCurrentItem() == 1)
                        showTab(1);
                    else
                        pager.setCurrentItem(1, true);
                } else if (intent.getBooleanExtra("isDepartRouteSelection", false)){
                    if (pager.getCurrentItem() == 0)
                        showTab(0);
                    else
                        pager.setCurrentItem(0, true);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    };

    /**
     * Index 0 treats the route as a departure and refreshes the departure fragment; any other
     * index treats it as a return and refreshes the return fragment. Fragments are found by
     * position as in loadRoutes, and failures are printed and ignored.
     */
    void showTab(int index) {
        setTitle(index);
        try {
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            if (index == 0) {
                updateSortTitles();
                AppController
                        .getInstance()
                        .getSelectedRoute()
                        .setReturnTrip(false);
                RoundTripRouteFragment depRouteFragment = (RoundTripRouteFragment) fragmentList.get(0);
                depRouteFragment.refreshRoutes();
                depRouteFragment.updateReturnTitle();
            } else {
                updateSortTitles();
                AppController
                        .getInstance()
                        .getSelectedRoute()
                        .setReturnTrip(true);
                RoundTripFragment retRouteFragment = (RoundTripFragment) fragmentList.get(1);
                retRouteFragment.refreshRoutes();
                retRouteFragment.updateHeader();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The current criterion's item gets its selected title and the other two their plain titles; a
     * value other than 1, 2 or 3 is shown as pickup time, the same as 1. Afterwards the other
     * page's criterion is set to the same value, so leaving the departure page with criterion 3
     * also leaves the return page on 3.
     */
    void updateSortTitles() {
        if (pager.getCurrentItem() == 0){
            if (departSortCriteria == 1){
                menu.findItem(R.id.pickup_time).setTitle(R.string.pickup_time_sort_selected);
                menu.findItem(R.id.drop_time).setTitle(R.string.drop_time_sort);
                menu.findItem(R.id.lowest_price).setTitle(R.string.lowest_price_sort);
            } else if (departSortCriteria == 2){
                menu.findItem(R.id.pickup_time).setTitle(R.string.pickup_time_sort);
                menu.findItem(R.id.drop_time).setTitle(R.string.drop_time_sort_selected);
                menu.findItem(R.id.lowest_price).setTitle(R.string.lowest_price_sort);
            } else if (departSortCriteria == 3){
                menu.findItem(R.id.pickup_time).setTitle(R.string.pickup_time_sort);
                menu.findItem(R.id.drop_time).setTitle(R.string.drop_time_sort);
                menu.findItem(R.id.lowest_price).setTitle(R.string.lowest_price_sort_selected);
            } else {
                menu.findItem(R.id.pickup_time).setTitle(R.string.pickup_time_sort_selected);
                menu.findItem(R.id.drop_time).setTitle(R.string.drop_time_sort);
                menu.findItem(R.id.lowest_price).setTitle(R.string.lowest_price_sort);
            }
            returnSortCriteria = departSortCriteria;
        } else {
            if (returnSortCriteria == 1){
                menu.findItem(R.id.pickup_time).setTitle(R.string.pickup_time_sort_selected);
                menu.findItem(R.id.drop_time).setTitle(R.string.drop_time_sort);
                menu.findItem(R.id.lowest_price).setTitle(R.string.lowest_price_sort);
            } else if (returnSortCriteria == 2){
                menu.findItem(R.id.pickup_time).setTitle(R.string.pickup_time_sort);
                menu.findItem(R.id.drop_time).setTitle(R.string.drop_time_sort_selected);
                menu.findItem(R.id.lowest_price).setTitle(R.string.lowest_price_sort);
            } else if (returnSortCriteria == 3){
                menu.findItem(R.id.pickup_time).setTitle(R.string.pickup_time_sort);
                menu.findItem(R.id.drop_time).setTitle(R.string.drop_time_sort);
                menu.findItem(R.id.lowest_price).setTitle(R.string.lowest_price_sort_selected);
            } else {
                menu.findItem(R.id.pickup_time).setTitle(R.string.pickup_time_sort_selected);
                menu.findItem(R.id.drop_time).setTitle(R.string.drop_time_sort);
                menu.findItem(R.id.lowest_price).setTitle(R.string.lowest_price_sort);
            }
            departSortCriteria = returnSortCriteria;
        }
    }

    @Override
    public void setTitle(int tabIndex) {
        TextView title = findViewById(R.id.title);
        if (tabIndex == 0)
            title.setText(getResources().getString(R.string.select_departure_text));
        else
            title.setText(getResources().getString(R.string.select_return_text));
    }
}
