/*
 * Backs a ViewPager with a fixed list of fragments: the page count is the list size, and position
 * i yields the fragment at index i.
 */
package com.dortalor.lh.guide.welcome.pages;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class PageFragmentAdapter extends FragmentPagerAdapter {

  private List<Fragment> pages;

  public PageFragmentAdapter(FragmentManager fm, List<Fragment> pages) {
    super(fm);
    this.pages = pages;
  }

  @Override public Fragment getItem(int position) {
    return pages.get(position);
  }

  @Override public int getCount() {
    return pages.size();
  }
}
