package com.telmeno.naologger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * While page 0 is shown, touch events never reach super, so swiping is off on that page only.
 * Later pages swipe as usual.
 */
public class FirstPageNonSwipeableViewPager extends ViewPager {

    public FirstPageNonSwipeableViewPager(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    private boolean isFirstPage() {
        return getCurrentItem() == 0;
    }

    public boolean onInterceptTouchEvent(MotionEvent paramMotionEvent) {
        return (!isFirstPage()) && (super.onInterceptTouchEvent(paramMotionEvent));
    }

    public boolean onTouchEvent(MotionEvent paramMotionEvent) {
        return (!isFirstPage()) && (super.onTouchEvent(paramMotionEvent));
    }
}
