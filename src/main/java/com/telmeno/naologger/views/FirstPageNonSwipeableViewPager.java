/*
 * Pager that ignores swipes while the first page is shown. On page 0 both handlers return false
 * before calling super, so the pager neither intercepts nor consumes touches there; other pages
 * behave as a normal pager.
 */
package com.telmeno.naologger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class FirstPageNonSwipeableViewPager extends ViewPager {

    public FirstPageNonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isFirstPage() {
        return getCurrentItem() == 0;
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        return (!isFirstPage()) && (super.onInterceptTouchEvent(event));
    }

    public boolean onTouchEvent(MotionEvent event) {
        return (!isFirstPage()) && (super.onTouchEvent(event));
    }
}
