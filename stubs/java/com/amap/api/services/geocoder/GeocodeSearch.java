// Stand-in for AMap search's com.amap.api.services.geocoder.GeocodeSearch (not served here): holds the
// app's listener; the app starts no search through it.
package com.amap.api.services.geocoder;

import android.content.Context;

public class GeocodeSearch {

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }
}
