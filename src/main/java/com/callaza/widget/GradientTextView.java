/*
 * A TextView that paints its text with a linear gradient shader. Colors, direction and offset come
 * from styled attributes. On every size change, the direction gives the start and end points and a
 * new LinearGradient is set on the text paint. Without a color array, the text keeps its normal
 * color.
 */
package com.callaza.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.callaza.R;

public class GradientTextView extends AppCompatTextView {

    /**
     * The attribute value indexes values(), so this order matters: 0 is LEFT, 1 TOP, 2 RIGHT and 3
     * BOTTOM.
     */
    public enum DIRECTION {
        LEFT(0),
        TOP(90),
        RIGHT(180),
        BOTTOM(270);

        int angle;

        DIRECTION(int angle) {
            this.angle = angle;
        }
    }

    private int[] gradientColors;
    private DIRECTION direction;
    private int gradientOffset = 0;

    public GradientTextView(Context context) {
        super(context);
        // With null attrs, only defaults from the theme apply, so a view built in code usually
        // ends up with no gradient colors.
        readAttributes(context, null);
    }

    public GradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public GradientTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context c, AttributeSet attrs) {
        // The styleable is read by raw indices 0, 1 and 2 rather than generated names, so those
        // indices must follow the styleable's attribute order.
        TypedArray ta = c.obtainStyledAttributes(attrs,R.styleable.GradientTextView);
        try {
            // index 0: color array resource
            int gradientsId = ta.getResourceId(0, 0);
            if(gradientsId != 0) {
                gradientColors = getResources().getIntArray(gradientsId);
            }

            // index 2: direction
            if(ta.hasValue(2)) {
                // An out-of-range value, such as 4, throws ArrayIndexOutOfBoundsException. The
                // empty catch swallows it, so direction stays null and the offset below is never
                // read.
                int direction = ta.getInt(2, 0);
                this.direction = DIRECTION.values()[direction];
            }

            // index 1: offset
            if(ta.hasValue(1)) {
                gradientOffset = ta.getInt(1, 0);
            }

        } catch (Exception ex) {

        } finally {
            // Recycled in finally, so the TypedArray is released even when reading fails.
            ta.recycle();
        }
    }

    /**
     * Returns {x0, y0, x1, y1}, and the first color sits at (x0, y0). For example, with w = 200,
     * LEFT gives (200,0)→(0,0), so the first color starts at the right edge and the gradient runs
     * leftward. A null direction returns all zeros.
     */
    private int[] computeGradientPoints(int w, int h) {
        int points[] = {0,0,0,0};

        if(this.direction == null) {
            return points;
        }
        switch (this.direction) {
            case LEFT: // 0

                points[0] = w;
                points[1] = 0;
                points[2] = 0;
                points[3] = 0;
                break;
            case TOP: // 90

                points[0] = 0;
                points[1] = h;
                points[2] = 0;
                points[3] = 0;

                break;
            case RIGHT: // 180

                points[0] = 0;
                points[1] = 0;
                points[2] = w;
                points[3] = 0;
                break;

            case BOTTOM: // 270

                points[0] = 0;
                points[1] = 0;
                points[2] = 0;
                points[3] = h;
                break;

            default:
                points[0] = 0;
                points[1] = 0;
                points[2] = 0;
                points[3] = 0;
                break;
        }

        return points;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if(this.gradientColors != null) {

            int gradientPoints[] = this.computeGradientPoints(w,h);
            // Null positions spread the colors evenly along the line, and CLAMP extends the end
            // colors past both ends. LinearGradient throws IllegalArgumentException with fewer
            // than two colors.
            LinearGradient linearGradient = new LinearGradient(gradientPoints[0],gradientPoints[1],gradientPoints[2],gradientPoints[3],this.gradientColors, null,Shader.TileMode.CLAMP);
            getPaint().setShader(linearGradient);
        }
    }

}
