/*
 * Fills a horizontal scroll view with one equal-width TextView tab per adapter page. setViewPager
 * rebuilds the tabs and attaches an internal listener to the pager; on each page change that
 * listener recolours the tabs, scrolls the chosen one into place and then passes the event on to
 * the listener from setOnPageChangeListener. Tabs are made only in setViewPager, so a changed page
 * count needs another call, while updateTabTitle refreshes one title.
 */
package com.brirolor.fierygo.slidingtabs;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs for a ViewPager. The tab titles are the adapter's page titles, tapping a tab
 * selects its page, and the selected page's tab is marked.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The scroll view's single child; every child of it is a tab TextView.
     */
    private final LinearLayout mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the full width so the weighted tabs share it.
        setFillViewport(true);
        mTabStrip = new LinearLayout(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * The listener gets the pager's page changes, after the strip has marked the selected tab.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs go even when the new pager is null, leaving an empty strip.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(new InternalViewPagerListener());
        PagerAdapter adapter = viewPager.getAdapter();
        // 12 dp in pixels, e.g. 24 px at density 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setPadding(padding, padding, padding, padding);
            tabView.setText(adapter.getPageTitle(i));
            // Fixed copy of i for the click listener, which runs later.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives every tab an equal share of the strip.
            mTabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // The pager's listener reports only later changes, so the current page is marked here.
        markSelectedTab(viewPager.getCurrentItem());
    }

    /**
     * Shows the adapter's current page title on the tab at this position.
     */
    public void updateTabTitle(int position) {
        // An out-of-range position gives null and nothing changes.
        View tabView = mTabStrip.getChildAt(position);
        if (tabView instanceof TextView) {
            ((TextView) tabView).setText(mViewPager.getAdapter().getPageTitle(position));
        }
    }

    private void markSelectedTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            TextView tabView = (TextView) mTabStrip.getChildAt(i);
            tabView.setSelected(i == position);
            tabView.setTextColor(i == position ? Color.BLACK : Color.GRAY);
        }
        // Null when position is past the last tab, e.g. with an empty adapter, so no scroll
        // happens.
        View selectedTab = mTabStrip.getChildAt(position);
        if (selectedTab != null) {
            // Scrolls the strip so the tab's left edge sits at the view's left, as far as the
            // scroll range allows.
            smoothScrollTo(selectedTab.getLeft(), 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Scroll and state events are only forwarded.
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            markSelectedTab(position);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }
}
