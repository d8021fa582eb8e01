// Stand-in for AMap's com.amap.api.location.AMapLocationClient (not served here), a device stand-in: it
// reports the position the system properties give (callaza.lat, callaza.lng, callaza.province,
// callaza.city, callaza.district, callaza.adcode, callaza.aoi, callaza.street,
// callaza.streetNum; callaza.loc.errorCode / callaza.loc.errorInfo for a failed fix), on the main
// looper after startLocation: one fix per start, as the app asks (isOnceLocation).
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (listener != null) listener.onLocationChanged(currentLocation());
        }
    };

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void startLocation() {
        main.removeCallbacks(report);
        main.post(report);
    }

    public void stopLocation() {
        main.removeCallbacks(report);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private static AMapLocation currentLocation() {
        AMapLocation location = new AMapLocation("lbs");
        int errorCode = Integer.parseInt(System.getProperty("callaza.loc.errorCode", "0"));
        location.setErrorCode(errorCode);
        if (errorCode != 0) {
            location.setErrorInfo(System.getProperty("callaza.loc.errorInfo", "location failed, code " + errorCode));
            return location;
        }
        location.setLatitude(Double.parseDouble(System.getProperty("callaza.lat", "39.908692")));
        location.setLongitude(Double.parseDouble(System.getProperty("callaza.lng", "116.397477")));
        location.setProvince(System.getProperty("callaza.province", "北京市"));
        location.setCity(System.getProperty("callaza.city", "北京市"));
        location.setDistrict(System.getProperty("callaza.district", "东城区"));
        location.setAdCode(System.getProperty("callaza.adcode", "110101"));
        location.setAoiName(System.getProperty("callaza.aoi", "天安门广场"));
        location.setStreet(System.getProperty("callaza.street", "东长安街"));
        location.setStreetNum(System.getProperty("callaza.streetNum", "1号"));
        return location;
    }
}
