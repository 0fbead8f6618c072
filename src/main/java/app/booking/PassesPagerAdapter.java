package app.booking;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obretor.commuter.R;

import java.util.Vector;

/**
 * Pager over the My Passes tabs: the same fixed fragment list as TripPagerAdapter, with position 0
 * titled upcoming, 1 completed and 2 cancelled passes.
 */
public class PassesPagerAdapter extends TripPagerAdapter {

	public PassesPagerAdapter(FragmentManager fragmentManager, Vector<Fragment> fragments, Context context) {
		super(fragmentManager, fragments, context);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
			case 0:
				return context.getString(R.string.upcoming_tab);
			case 1:
				return context.getString(R.string.completed_tab);
			case 2:
				return context.getString(R.string.cancelled_tab);
		}
		return null;
	}
}
