/*
 * Supplies five intro pages to a ViewPager, each one an IntroFragment built by LaunchActivity.
 */
package com.welnovel.canua.adapter;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welnovel.canua.activity.LaunchActivity;

/**
 * Launching ViewPager-Adapter
 */

public class LaunchPagerAdapter extends FragmentPagerAdapter {


    public LaunchPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Return the item (fragment) for the requested position.
     * See LaunchActivity.IntroFragment
     */
    @Override
    public Fragment getItem(int position) {

        // Page numbers start at 1, so position 0 gives newInstance(1) and the last position, 4,
        // gives newInstance(5).
        return LaunchActivity.IntroFragment.newInstance(position + 1);
    }

    @Override
    public int getCount() {
        // The pager shows exactly this many pages, and getItem is called only for positions 0 to
        // 4.
        return 5;
    }

}
