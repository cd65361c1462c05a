/*
 * Makes a ViewPager act as the bottom view of a QMUI continuous nested-scroll layout. Each scroll
 * call is forwarded to the current page's view, which comes from the adapter and must be a
 * CustomFragmentPagerAdapter. When there is no adapter or current page, queries fall back to 0, or
 * to the pager's own height for the offset range, and commands do nothing. The scroll notifier is
 * also handed to the adapter itself. Saved scroll state carries the page position, and it is
 * restored only onto that same page.
 */
package com.garvefen.healthdoctor.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.qmuiteam.qmui.nestedScroll.IQMUIContinuousNestedBottomView;
import com.qmuiteam.qmui.nestedScroll.IQMUIContinuousNestedScrollCommon;
import com.qmuiteam.qmui.widget.QMUIViewPager;

public class NestedViewPager extends QMUIViewPager implements IQMUIContinuousNestedBottomView {

    /**
     * Bundle key for the page position, stored next to the page view's own scroll info.
     */
    final static String KEY_CURRENT_POSITION = "demo_bottom_current_position";

    public NestedViewPager(Context context) {
        super(context);
    }

    public NestedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void consumeScroll(int offset) {

        // Every method casts the adapter to CustomFragmentPagerAdapter, so any other adapter type
        // throws ClassCastException.
        if (getAdapter() != null && ((CustomFragmentPagerAdapter) getAdapter()).getMCurrentItemView() != null) {
            ((CustomFragmentPagerAdapter) getAdapter()).getMCurrentItemView().consumeScroll(offset);
        }

    }

    @Override
    public void smoothScrollYBy(int dy, int duration) {
        if (getAdapter() != null && ((CustomFragmentPagerAdapter) getAdapter()).getMCurrentItemView() != null) {
            ((CustomFragmentPagerAdapter) getAdapter()).getMCurrentItemView().smoothScrollYBy(dy, duration);
        }
    }

    @Override
    public void stopScroll() {
        if (getAdapter() != null && ((CustomFragmentPagerAdapter) getAdapter()).getMCurrentItemView() != null) {
            ((CustomFragmentPagerAdapter) getAdapter()).getMCurrentItemView().stopScroll();
        }
    }

    @Override
    public int getContentHeight() {
        if (getAdapter() != null && ((CustomFragmentPagerAdapter) getAdapter()).getMCurrentItemView() != null) {
            return ((CustomFragmentPagerAdapter) getAdapter()).getMCurrentItemView().getContentHeight();
        }
        // Reports no content when there is no current page view.
        return 0;
    }

    @Override
    public int getCurrentScroll() {
        if (getAdapter() != null && ((CustomFragmentPagerAdapter) getAdapter()).getMCurrentItemView() != null) {
            return ((CustomFragmentPagerAdapter) getAdapter()).getMCurrentItemView().getCurrentScroll();
        }
        return 0;
    }

    @Override
    public int getScrollOffsetRange() {
        if (getAdapter() != null && ((CustomFragmentPagerAdapter) getAdapter()).getMCurrentItemView() != null) {
            Integer range = ((CustomFragmentPagerAdapter) getAdapter()).getMCurrentItemView().getScrollOffsetRange();
            // The page view's range is a boxed Integer and may be null; the pager then uses its
            // own height.
            if (range != null) {
                return range;
            }
        }
        return getHeight();
    }

    @Override
    public void injectScrollNotifier(IQMUIContinuousNestedScrollCommon.OnScrollNotifier notifier) {

        // The notifier goes to the adapter even when no page view exists yet, not only to the
        // current page view.
        if (getAdapter() != null){
            ((CustomFragmentPagerAdapter) getAdapter()).setmOnScrollNotifier(notifier);
        }
        if (getAdapter() != null && ((CustomFragmentPagerAdapter) getAdapter()).getMCurrentItemView() != null) {
            ((CustomFragmentPagerAdapter) getAdapter()).getMCurrentItemView().injectScrollNotifier(notifier);
        }

    }

    @Override
    public void saveScrollInfo(Bundle bundle) {

        if (getAdapter() != null) {
            // The position is written whenever an adapter is present, even if no page view saves
            // anything.
            bundle.putInt(KEY_CURRENT_POSITION, ((CustomFragmentPagerAdapter) getAdapter()).getMCurrentPosition());
        }
        if (getAdapter() != null && ((CustomFragmentPagerAdapter) getAdapter()).getMCurrentItemView() != null) {
            ((CustomFragmentPagerAdapter) getAdapter()).getMCurrentItemView().saveScrollInfo(bundle);
        }

    }

    @Override
    public void restoreScrollInfo(Bundle bundle) {
        if (getAdapter() != null && ((CustomFragmentPagerAdapter) getAdapter()).getMCurrentItemView() != null) {
            // A missing key reads as -1. The page view restores only when the saved position
            // equals the current one, so state from another page is not applied.
            if (bundle.getInt(KEY_CURRENT_POSITION, -1) == ((CustomFragmentPagerAdapter) getAdapter()).getMCurrentPosition()) {
                ((CustomFragmentPagerAdapter) getAdapter()).getMCurrentItemView().restoreScrollInfo(bundle);
            }
        }
    }
}
