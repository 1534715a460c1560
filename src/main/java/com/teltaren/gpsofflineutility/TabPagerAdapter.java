/*
 * Supplies the three tab fragments to a pager, creating each one on first request and returning
 * that same instance afterwards.
 */
package com.teltaren.gpsofflineutility;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
	
	int tabCount;
	TabFragmentMain tabMain = null;
	LocationListFragment locationsTab = null;
	MapTabFragment mapTab = null;
	
	public TabPagerAdapter(FragmentManager fm, int count) {
		super(fm);
		tabCount=count;

	}
	
	@Override
    public Fragment getItem(int i) {
        switch (i) {
        case 0: 
        	// Each fragment is cached in a field, so repeated requests for a position get the same
        	// object.
        	if (tabMain == null)
        	tabMain = new TabFragmentMain();
            return tabMain;
        case 1:
        	if (locationsTab == null)
        	locationsTab = new LocationListFragment();
            return locationsTab;
        case 2:
        	if (mapTab == null)
        	mapTab = new MapTabFragment();
            return mapTab;
        // Only positions 0 to 2 have fragments; any other position returns null.
        default:
            return null;
        }
    }
	
	@Override
    public int getCount() {
        // Comes from the constructor and is not checked against the three cases in getItem.
        return tabCount;
    }

}
