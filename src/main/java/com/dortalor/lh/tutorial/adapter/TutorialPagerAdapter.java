/*
 * Feeds a caller-supplied list of fragments to a view pager: the page at each position is the list
 * entry at that index, and the page count is the list size, so the list decides both the order and
 * the number of pages.
 */
package com.dortalor.lh.tutorial.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class TutorialPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;

    public TutorialPagerAdapter(FragmentManager fm, List<Fragment> fragments)
    {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position)
    {
        return fragments.get(position);
    }

    @Override
    public int getCount()
    {
        return fragments.size();
    }
}
