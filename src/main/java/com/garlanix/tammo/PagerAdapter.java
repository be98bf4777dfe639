/*
 * Feeds a ViewPager from a caller-supplied fragment list and a parallel title array, both kept as
 * given. The page count comes from the list alone, so three fragments with two titles would throw
 * ArrayIndexOutOfBoundsException when getPageTitle asks for position 2.
 */
package com.garlanix.tammo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The main screen's tabs: one fragment a page, titled from tabTitles.
 */
public class PagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    private String[] tabTitles;

    public PagerAdapter(FragmentManager fm, List<Fragment> fragments, String[] tabTitles) {
        super(fm);
        this.fragments = fragments;
        this.tabTitles = tabTitles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }
}
