/*
 * Serves a fixed list of fragments to a ViewPager with saved page state, titling the first two
 * pages departure and return. getItem returns the stored fragment at that index, so the vector's
 * order sets the page order.
 */
package app.booking;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.obretor.commuter.R;

import java.util.Vector;

public class TripPagerAdapter extends FragmentStatePagerAdapter {

	Vector<Fragment> fragments;
	Context context;

	public TripPagerAdapter(FragmentManager fragmentManager, Vector<Fragment> fragments, Context context) {
		super(fragmentManager);
		this.fragments = fragments;
		this.context = context;
	}

	@Override
	public Fragment getItem(int position) {
		return this.fragments.get(position);
	}

	@Override
	public int getCount() {
		return this.fragments.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE, so pages are recreated on data changes
		return -2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
			case 0:
				return context.getString(R.string.departure_text);
			case 1:
				return context.getString(R.string.return_text);
		}
		// Any page past the second has no title.
		return null;
	}
}
