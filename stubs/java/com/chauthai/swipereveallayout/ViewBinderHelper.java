// Stand-in for SwipeRevealLayout's com.chauthai.swipereveallayout.ViewBinderHelper (not served here): keeps
// each item's open/closed state by id across recycled rows; with setOpenOnlyOne(true), opening one row
// closes the others.
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ViewBinderHelper {
    private final Map<String, Boolean> openStates = new HashMap<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private boolean openOnlyOne;

    public void bind(final SwipeRevealLayout swipeLayout, final String id) {
        Iterator<Map.Entry<String, SwipeRevealLayout>> iterator = layouts.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue() == swipeLayout) iterator.remove();
        }
        layouts.put(id, swipeLayout);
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
                if (opened && openOnlyOne) {
                    for (Map.Entry<String, SwipeRevealLayout> entry : layouts.entrySet()) {
                        if (!entry.getKey().equals(id)) {
                            openStates.put(entry.getKey(), false);
                            if (entry.getValue().isOpened()) entry.getValue().close(true);
                        }
                    }
                }
            }
        });
    }

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }
}
