package app.booking;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.obretor.commuter.R;

import java.util.Vector;

/**
 * Pager over the My Passes tabs: position 0 upcoming, 1 completed and 2 cancelled passes.
 */
public class PassesPagerAdapter extends FragmentStatePagerAdapter {

	Vector<Fragment> fragments;
	Context context;

	public PassesPagerAdapter(FragmentManager fragmentManager, Vector<Fragment> fragments, Context context) {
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
				return context.getString(R.string.upcoming_tab);
			case 1:
				return context.getString(R.string.completed_tab);
			case 2:
				return context.getString(R.string.cancelled_tab);
		}
		return null;
	}
}
