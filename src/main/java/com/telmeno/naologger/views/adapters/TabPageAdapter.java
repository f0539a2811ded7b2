package com.telmeno.naologger.views.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.n;
import androidx.fragment.app.s;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages appear in the order addTab was called.
 */
public class TabPageAdapter extends s {
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    public TabPageAdapter(n manager) {
        super(manager);
    }

    // Page count
    @Override
    public int c() {
        return this.fragments.size();
    }

    // Fragment shown at the given position
    @Override
    public Fragment q(int i) {
        return this.fragments.get(i);
    }

    // Title of the page at the given position
    @Override
    public CharSequence e(int i) {
        return this.titles.get(i);
    }

    /**
     * Appending to both lists keeps each title at the same index as its fragment.
     */
    public void addTab(Fragment fragment, String str) {
        this.fragments.add(fragment);
        this.titles.add(str);
    }
}
