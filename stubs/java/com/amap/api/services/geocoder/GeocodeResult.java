// Stand-in for AMap search's com.amap.api.services.geocoder.GeocodeResult (not served here).
package com.amap.api.services.geocoder;

import java.util.ArrayList;
import java.util.List;

public class GeocodeResult {
    private final List<GeocodeAddress> geocodeAddressList = new ArrayList<>();

    public List<GeocodeAddress> getGeocodeAddressList() {
        return geocodeAddressList;
    }
}
