// Stand-in for AMap's com.amap.api.maps.TextureMapView (not served here): a FrameLayout holding the AMap
// stand-in, with the lifecycle calls the app forwards to it. A tap on the map background is a map click.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class TextureMapView extends FrameLayout {
    private final AMap map = new AMap(this);
    private int lastTouchX = -1;
    private int lastTouchY = -1;

    public TextureMapView(Context context) {
        this(context, null);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextureMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.onMapClick(lastTouchX >= 0 ? lastTouchX : getWidth() / 2, lastTouchY >= 0 ? lastTouchY : getHeight() / 2);
            }
        });
    }

    public AMap getMap() {
        return map;
    }

    /**
     * onCreate, onResume, onPause and onSaveInstanceState do nothing in this stub, while AMap's
     * view needs these calls to create, resume, pause and save its map; here only onDestroy
     * reaches the map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouchX = (int) ev.getX();
            lastTouchY = (int) ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.onLayout();
    }
}
