/*
 * A ViewPager whose paging by swipe stays off while swipeEnabled is false, which is the default.
 * Once a measure view is set, the pager takes its height from that view's measured height at the
 * pager's own width.
 */
package com.callaza.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class DisableScrollViewPager extends ViewPager {
    private View measureView;
    /**
     * Package-private flag with no setter in this class. While it is false, both touch methods
     * return false.
     */
    boolean swipeEnabled=false;


    public DisableScrollViewPager(Context context) {
        super(context);
    }

    public DisableScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * requestLayout makes onMeasure run again, so the new view's height takes effect on the next
     * layout pass.
     */
    public void setMeasureView(View measureView) {
        this.measureView = measureView;
        requestLayout();
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // When swiping is off, the pager never intercepts, so child views keep every gesture.
        // onTouchEvent also returns false, so a swipe never moves to another page.
        if(swipeEnabled){
            return super.onInterceptTouchEvent(ev);
        }else{
            return false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (measureView == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Size the pager to the measured height of the given view
        measureView.measure(widthMeasureSpec, heightMeasureSpec);
        int height = measureView.getMeasuredHeight();
        // A height of zero or less is clamped to 0, which gives a pager with no height.
        if (height <= 0) {
            height = 0;
        }

        int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(swipeEnabled){
            return super.onTouchEvent(event);
        }else{
            return false;
        }
    }
}
