package com.callaza.widget;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.callaza.R;

/**
 * An {@link AppCompatEditText} that animates the underline drawing from the center to the left & right sides.
 */
public class AnimatedEditText extends AppCompatEditText {

    /**
     * onFinishInflate sets linePaint and lineRect up for the underline. A view created in code keeps
     * these plain ones.
     */
    private Paint linePaint = new Paint();
    private Rect lineRect = new Rect();

    public AnimatedEditText(Context context) {
        super(context);
    }

    public AnimatedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the line color.
     *
     * @param color The line color.
     */
    public void setLineColor(int color) {
        linePaint.setColor(color);
    }

    /**
     * Gets the color of the line.
     *
     * @return The line color.
     */
    public int getLineColor() {
        return linePaint.getColor();
    }

    /**
     * Instructs the control to run the animation of the underline expanding from the center to left and right sides.
     */
    public void animateLine() {
        runLineAnimation();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Initialize the underline
        linePaint = new Paint();
        // SRC_ATOP blends against the view's own pixels. The software layer set below gives that
        // blend an offscreen bitmap to draw into.
        linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        linePaint.setColor(getResources().getColor(R.color.colorAccent));

        lineRect = new Rect();

        // Set the layer type to software
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // lineRect starts empty, so nothing shows until animateLine sets its coordinates.
        canvas.drawRect(lineRect, linePaint);

        invalidate();
    }

    private void runLineAnimation() {
        // Set the default coordinates of the underlying line (fill the line from center to left & right sides)
        lineRect.top = getMeasuredHeight() - getResources().getDimensionPixelSize(R.dimen.dimen_10);
        lineRect.bottom = getMeasuredHeight();
        // left == right at the centre makes the line start with zero width. Its height comes from
        // R.dimen.dimen_10 and it sits on the bottom edge.
        lineRect.left = getMeasuredWidth() / 2;
        lineRect.right = getMeasuredWidth() / 2;

        // For a 400px-wide view, left goes 200→0 and right goes 200→400 over 300 ms.
        PropertyValuesHolder lineLeft = PropertyValuesHolder.ofInt("left", lineRect.left, 0);
        PropertyValuesHolder lineRight = PropertyValuesHolder.ofInt("right", lineRect.right, getMeasuredWidth());

        ValueAnimator lineAnimator = ValueAnimator.ofPropertyValuesHolder(lineLeft, lineRight);
        lineAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lineRect.left = (Integer) animation.getAnimatedValue("left");
                lineRect.right = (Integer) animation.getAnimatedValue("right");
            }
        });
        lineAnimator.setDuration(300);
        lineAnimator.start();
    }

}
