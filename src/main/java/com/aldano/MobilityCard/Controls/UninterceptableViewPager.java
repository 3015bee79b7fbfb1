/*
 * A ViewPager that, whenever it is asked to intercept a touch, tells its nearest ScrollView
 * ancestor not to intercept. Without this, the enclosing ScrollView could take over drags meant
 * for paging.
 */
package com.aldano.MobilityCard.Controls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class UninterceptableViewPager extends ViewPager {
    private ScrollView _scrollView;

    /**
     * A found ancestor is cached; if none exists, the field stays null and the parent chain is
     * walked again on every call.
     */
    private ScrollView getScrollView() {
        if (_scrollView == null) {
            _scrollView = findScrollParent(this);
        }

        return (_scrollView);
    }

    private ScrollView findScrollParent(View v) {
        if (v == null) {
            return (null);
        } else if (v instanceof ScrollView) {
            return((ScrollView) v);
        } else {
            // The window root's parent is no View: the walk ends there
            return(findScrollParent(v.getParent() instanceof View ? (View) v.getParent() : null));
        }
    }

    public UninterceptableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        ScrollView control = getScrollView();
        if (control != null) {
            // The framework clears this flag when a new gesture starts, so it is set again on
            // every intercept call rather than once.
            control.requestDisallowInterceptTouchEvent(true);
        }

        return(super.onInterceptTouchEvent(event));
    }
}
