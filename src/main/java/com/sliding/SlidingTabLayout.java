/*
 * Builds one TextView tab per adapter page into an inner TabStrip and keeps the strip in step with
 * the ViewPager through a page-change listener. A tab tap calls setCurrentItem. Page scrolls and
 * selections hand the position and offset to TabStrip, which redraws its underline, and the scroll
 * view scrolls to keep it in sight. Call setDistributeEvenly and setCustomTabColorizer before
 * setViewPager: the first is read only while tabs are built, and drawing calls the colorizer.
 */
package com.sliding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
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
 * Tab strip over a ViewPager: one tab per page titled by the adapter's getPageTitle. A tap selects
 * the page, and the selected tab's underline follows swipes in the colour the TabColorizer gives.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private ViewPager mViewPager;
    private boolean mDistributeEvenly;
    /**
     * The only child of this scroll view; it holds the tabs and draws the underline.
     */
    private final TabStrip mTabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the full width, so evenly distributed tabs share all of it.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.mTabColorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Clearing first lets a second call rebuild the tabs without duplicates.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new InternalViewPagerListener());
        // The pager's adapter must already be set. Tabs are built once, so a later change in the
        // page count is not shown.
        populateTabStrip();
        // Places the underline under the current page before any scroll event arrives.
        mTabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
    }

    private void populateTabStrip() {
        PagerAdapter adapter = mViewPager.getAdapter();
        // 16 dp in pixels, so density 2.0 gives 32.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setText(adapter.getPageTitle(i));
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tabView.setTypeface(Typeface.DEFAULT_BOLD);
            tabView.setTextColor(Color.WHITE);
            tabView.setPadding(padding, padding, padding, padding);

            LinearLayout.LayoutParams lp;
            // Width 0 with weight 1 splits the strip's width equally; otherwise each tab is as
            // wide as its text.
            if (mDistributeEvenly)
                lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            else
                lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // Copied into a final local so that each click listener keeps its own page index.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tabView, lp);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page on the left of the swipe, and positionOffset is its fraction,
            // from 0 to 1, towards the next page.
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            // Keeps the moving underline in sight when the tabs are wider than the screen.
            View tabView = mTabStrip.getChildAt(position);
            // Scrolls so the tab's left edge, moved by the swipe fraction, sits at the left side:
            // left 200, width 100 and offset 0.5 give 250.
            if (tabView != null)
                scrollTo(tabView.getLeft() + (int) (positionOffset * tabView.getWidth()), 0);
        }

        @Override
        public void onPageSelected(int position) {
            // Resets the offset, so a jump by tap or by code snaps the underline to the chosen
            // tab.
            mTabStrip.onViewPagerPageChanged(position, 0f);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * The row of tabs; draws the underline under the selected tab, moved part way to the next one
     * while a swipe is in progress.
     */
    private static class TabStrip extends LinearLayout {
        /**
         * Set through setCustomTabColorizer; onDraw calls it on every draw with the selected
         * position.
         */
        TabColorizer mTabColorizer;
        private final Paint mPaint = new Paint();
        /**
         * 3 dp in pixels, the height of the underline at the bottom of the strip.
         */
        private final int mThickness;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw unless this flag is cleared, and then the underline would
            // never show.
            setWillNotDraw(false);
            mThickness = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // There are no tabs before setViewPager, so there is nothing to draw.
            if (getChildCount() == 0)
                return;
            View selected = getChildAt(mSelectedPosition);
            int left = selected.getLeft();
            int right = selected.getRight();
            // Blends the two tabs' edges by the offset: tabs at 0–100 and 100–250 with offset 0.4
            // give left 40 and right 160. The last tab has no next one, so its offset is ignored.
            if (mSelectionOffset > 0f && mSelectedPosition < getChildCount() - 1) {
                View next = getChildAt(mSelectedPosition + 1);
                left = (int) (mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right);
            }
            // The colour follows the left tab for the whole swipe.
            mPaint.setColor(mTabColorizer.getIndicatorColor(mSelectedPosition));
            canvas.drawRect(left, getHeight() - mThickness, right, getHeight(), mPaint);
        }
    }
}
