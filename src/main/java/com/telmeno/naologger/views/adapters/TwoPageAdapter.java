package com.telmeno.naologger.views.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The first page is fixed. A second page exists only once setListFragment is given a non-null
 * fragment.
 */
public class TwoPageAdapter extends FragmentPagerAdapter {
    private Fragment primaryFragment;
    private Fragment secondaryFragment = null;

    public TwoPageAdapter(FragmentManager manager, Fragment fragment) {
        super(manager);
        this.primaryFragment = fragment;
    }

    // Page count: the secondary page only exists once it is set
    @Override
    public int getCount() {
        return this.secondaryFragment != null ? 2 : 1;
    }

    // Fragment shown at the given position
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return this.primaryFragment;
        }
        // Any position other than 0 gets the secondary fragment, or null when none is set.
        Fragment fragment = this.secondaryFragment;
        return fragment != null ? fragment : null;
    }

    public void setListFragment(Fragment fragment) {
        this.secondaryFragment = fragment;
        notifyDataSetChanged();
    }
}
