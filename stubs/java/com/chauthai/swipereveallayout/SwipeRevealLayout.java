// Stand-in for SwipeRevealLayout's com.chauthai.swipereveallayout.SwipeRevealLayout (not served here), a
// small working replacement: a FrameLayout with two children, the secondary (menu) view first and the
// main view last; a horizontal drag slides the main view left to reveal the menu at the right edge, and
// it settles open or closed.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {

    interface DragStateChangeListener {
        void onDragStateChanged(boolean opened);
    }

    private final int touchSlop;
    private boolean opened;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startTranslation;
    private DragStateChangeListener dragStateChangeListener;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View mainView() {
        return getChildAt(getChildCount() - 1);
    }

    private View secondaryView() {
        return getChildAt(0);
    }

    private int revealWidth() {
        return getChildCount() < 2 ? 0 : secondaryView().getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() < 2) return;
        View secondary = secondaryView();
        int width = right - left;
        secondary.layout(width - secondary.getMeasuredWidth(), secondary.getTop(), width, secondary.getBottom());
        if (!dragging) mainView().setTranslationX(opened ? -revealWidth() : 0);
    }

    public void open(boolean animation) {
        setOpened(true, animation);
    }

    public void close(boolean animation) {
        setOpened(false, animation);
    }

    void setDragStateChangeListener(DragStateChangeListener listener) {
        dragStateChangeListener = listener;
    }

    private void setOpened(boolean open, boolean animation) {
        opened = open;
        if (getChildCount() >= 2) {
            float target = open ? -revealWidth() : 0;
            View main = mainView();
            main.animate().cancel();
            if (animation) {
                main.animate().translationX(target).setDuration(200).start();
            } else {
                main.setTranslationX(target);
            }
        }
        if (dragStateChangeListener != null) dragStateChangeListener.onDragStateChanged(open);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startTranslation = mainView().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startTranslation = mainView().getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) dragging = true;
                if (dragging) {
                    float translation = Math.max(-revealWidth(), Math.min(0, startTranslation + ev.getX() - downX));
                    mainView().setTranslationX(translation);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    setOpened(mainView().getTranslationX() < -revealWidth() / 2f, true);
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
