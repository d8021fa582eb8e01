// Stand-in for AMap search's com.amap.api.services.geocoder.RegeocodeAddress (not served here).
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class RegeocodeAddress {
    private final List<PoiItem> pois = new ArrayList<>();
    private final List<RegeocodeRoad> roads = new ArrayList<>();
    private final List<AoiItem> aois = new ArrayList<>();

    public List<PoiItem> getPois() {
        return pois;
    }

    public List<RegeocodeRoad> getRoads() {
        return roads;
    }

    public List<AoiItem> getAois() {
        return aois;
    }
}
