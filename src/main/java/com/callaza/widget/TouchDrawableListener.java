/*
 * Detects a touch-down on one of a TextView's compound drawables and reports it through
 * onDrawableClick. Subclasses decide the hit area through isTouchOnDrawable, and
 * RightDrawableListener tests the right drawable. The drawable is captured when the listener is
 * built, so one set on the view later is never seen.
 */
package com.callaza.widget;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public abstract class TouchDrawableListener implements View.OnTouchListener{
    private Drawable drawable = null;
    private final int tolerance;

    public TouchDrawableListener(TextView view, int drawableIndex) {
        // Uses a default tolerance of 10 px around the drawable's area.
        this(view, drawableIndex, 10);
    }

    public TouchDrawableListener(TextView view, int drawableIndex, int tolerance) {
        this.tolerance = tolerance;
        // The array is ordered left, top, right, bottom, so drawableIndex must be 0–3. A null
        // entry at that index leaves the listener inert.
        Drawable[] drawables = view.getCompoundDrawables();
        if(drawables != null && drawables.length == 4) {
            this.drawable = drawables[drawableIndex];
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN is tested, and onDrawableClick's result becomes the return value.
        // Returning true consumes the gesture. Every other event returns false, so the view's own
        // touch handling still runs.
        if(event.getAction() == MotionEvent.ACTION_DOWN && this.drawable != null) {
            // check touch
            if(isTouchOnDrawable((int)event.getX(), (int)event.getY(), v, this.drawable.getBounds(), this.tolerance)) return onDrawableClick();
        }
        return false;
    }

    /** Override this method and return true if drawable click has been handled; false otherwise. */
    public abstract boolean onDrawableClick();

    public abstract boolean isTouchOnDrawable(int x, int y, View v, Rect bound, int tolerance);

    public static abstract class RightDrawableListener extends TouchDrawableListener
    {
        public RightDrawableListener(TextView view) { super(view, 2); }

        @Override
        public boolean isTouchOnDrawable(int x, int y, View v, Rect bound, int tolerance)
        {
            // The x band ends at the right padding edge and spans the drawable's width, widened by
            // the tolerance on both sides. For example, width 300, right padding 16, drawable
            // width 24 and tolerance 10 give x from 250 to 294. The y band covers the padded
            // height, widened the same way.
            return x >= v.getWidth() - v.getPaddingRight() - bound.width() - tolerance
                    && x <= v.getWidth() - v.getPaddingRight() + tolerance
                    && y >= v.getPaddingTop() - tolerance
                    && y <= v.getHeight() - v.getPaddingBottom() + tolerance;
        }
    }

}
