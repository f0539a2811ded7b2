/*
 * Backs a tabbed pager with fragments and titles added in order by addTab. Page i shows the i-th
 * fragment under the i-th title.
 */
package com.telmeno.naologger.views.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPageAdapter extends FragmentPagerAdapter {
    /**
     * The fragment and title lists run in parallel. addTab is the only method that adds to them
     * and it adds to both, so they stay the same length.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    public TabPageAdapter(FragmentManager manager) {
        super(manager);
    }

    // Page count
    @Override
    public int getCount() {
        return this.fragments.size();
    }

    // Fragment shown at the given position
    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    // Title of the page at the given position
    @Override
    public CharSequence getPageTitle(int position) {
        return this.titles.get(position);
    }

    public void addTab(Fragment fragment, String title) {
        this.fragments.add(fragment);
        this.titles.add(title);
    }
}
