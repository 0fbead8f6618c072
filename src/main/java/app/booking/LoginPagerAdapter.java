package app.booking;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.obretor.commuter.R;

import java.util.Vector;

/**
 * Pager adapter for the login and sign-up tabs.
 */

public class LoginPagerAdapter extends FragmentStatePagerAdapter {

    Vector<Fragment> fragments;
    Context context;

    /**
     * The vector's order is the tab order. getPageTitle assumes index 0 is login and index 1 is
     * sign-up.
     */
    public LoginPagerAdapter(FragmentManager fm, Vector<Fragment> fragments, Context context) {
        super(fm);
        this.fragments = fragments;
        this.context = context;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    @Override
    public Fragment getItem(int position) {
        // Any position at or past the vector's size throws.
        return fragments.get(position);
    }

    /**
     * Return the number of views available.
     */
    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE: pages are always recreated
        return -2;

    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position){
            case 0:
                return context.getString(R.string.login_text);
            case 1:
                return context.getString(R.string.action_sign_up);

            // Positions past 1 have no title.
            default:
                return null;
        }
    }
}
