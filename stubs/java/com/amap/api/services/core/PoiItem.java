// Stand-in for AMap search's com.amap.api.services.core.PoiItem (not served here).
package com.amap.api.services.core;

public class PoiItem {
    private final String title;

    public PoiItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
