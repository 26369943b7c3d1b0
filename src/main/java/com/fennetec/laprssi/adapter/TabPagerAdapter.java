package com.fennetec.laprssi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.fennetec.laprssi.MainActivity;
import com.fennetec.laprssi.fragment.DeviceFragment;
import com.fennetec.laprssi.fragment.LapFragment;
import com.fennetec.laprssi.fragment.RaceFragment;
import com.fennetec.laprssi.fragment.RssiFragment;

/**
 * Adapter to feed the main screen's pages, in the order of MainActivity's TAB_* positions
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {
	private int tabCount;

	/**
	 * @param fragmentManager the activity's support fragment manager
	 * @param tabCount        the number of tabs
	 */
	public TabPagerAdapter(FragmentManager fragmentManager, int tabCount) {
		super(fragmentManager);
		this.tabCount = tabCount;
	}

	/**
	 * A new page for the tab position
	 *
	 * @param position the tab position
	 * @return the page fragment
	 */
	@Override
	public Fragment getItem(int position) {
		switch (position) {
			case MainActivity.TAB_LAP:
				return new LapFragment();
			case MainActivity.TAB_RACE:
				return new RaceFragment();
			case MainActivity.TAB_RSSI:
				return new RssiFragment();
			default:
				return new DeviceFragment();
		}
	}

	@Override
	public int getCount() {
		return tabCount;
	}
}
