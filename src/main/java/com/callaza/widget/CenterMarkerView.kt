/*
 * Wraps one AMap Marker for the map centre. addToMap creates the marker and must run first,
 * because every other method reads the lateinit marker and throws
 * UninitializedPropertyAccessException before that.
 */
package com.callaza.widget

import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions

/**
 * 地图中心点标记：一个 Marker，可固定在屏幕坐标上，标题为中心点地址。
 */
class CenterMarkerView {
    private lateinit var marker: Marker

    fun addToMap(aMap: AMap, latLng: LatLng) {
        marker = aMap.addMarker(MarkerOptions().position(latLng))
    }

    /**
     * Pins the marker to the screen pixel (x, y) instead of a map coordinate.
     */
    fun setScreenPosition(x: Int, y: Int) {
        marker.setPositionByPixels(x, y)
    }

    fun getPosition(): LatLng {
        return marker.position
    }

    fun setPosition(latLng: LatLng) {
        marker.position = latLng
    }

    fun showAddress(address: String) {
        marker.title = address
    }

    fun clearAddress() {
        marker.title = null
    }
}
