/*
 * Gives every RecyclerView item the same fixed pixel insets on all four sides. The constructor
 * takes them as left, right, top, bottom. Between rows they add up: top 8 plus bottom 8 leaves 16
 * px.
 */
package com.callaza.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration  extends RecyclerView.ItemDecoration {

    private int left;
    private int right;
    private int top;
    private int bottom;

    public SpacingItemDecoration(int left, int right, int top, int bottom) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = left;
        outRect.right = right;

        outRect.bottom = bottom;
        outRect.top = top;
    }

}
