package com.callaza.common

import android.content.Context
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener

/**
 * One AMap location client for the screens: init with the listener, then startLocation for a
 * single high-accuracy fix.
 */
class LocationHelper private constructor() {

    private var locationClient: AMapLocationClient? = null

    fun init(context: Context, listener: AMapLocationListener) {
        // A new listener replaces the client of the previous caller.
        locationClient?.onDestroy()
        val option = AMapLocationClientOption()
        option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        option.isOnceLocation = true
        locationClient = AMapLocationClient(context.applicationContext).apply {
            setLocationOption(option)
            setLocationListener(listener)
        }
    }

    fun startLocation() {
        locationClient?.startLocation()
    }

    fun stopLocation() {
        locationClient?.stopLocation()
    }

    companion object {
        private val helper: LocationHelper by lazy { LocationHelper() }

        @JvmStatic
        fun getInstance(): LocationHelper = helper
    }
}
