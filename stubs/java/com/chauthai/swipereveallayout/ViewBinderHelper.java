// Stand-in for SwipeRevealLayout's com.chauthai.swipereveallayout.ViewBinderHelper (not served here): keeps
// each item's open/closed state by id across recycled rows.
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.Map;

public class ViewBinderHelper {
    private final Map<String, Boolean> openStates = new HashMap<>();

    public void bind(final SwipeRevealLayout swipeLayout, final String id) {
        swipeLayout.setDragStateChangeListener(null);
        if (Boolean.TRUE.equals(openStates.get(id))) {
            swipeLayout.open(false);
        } else {
            swipeLayout.close(false);
        }
        swipeLayout.setDragStateChangeListener(new SwipeRevealLayout.DragStateChangeListener() {
            @Override
            public void onDragStateChanged(boolean opened) {
                openStates.put(id, opened);
            }
        });
    }
}
