// Stand-in for AMap's com.amap.api.maps.Projection (not served here): Web-Mercator pixels around the
// camera target at the centre of the map view (tilt and bearing are not drawn).
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    private double worldSize() {
        return 256.0 * Math.pow(2, camera.zoom);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize();
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    public Point toScreenLocation(LatLng latLng) {
        double x = width / 2.0 + worldX(latLng.longitude) - worldX(camera.target.longitude);
        double y = height / 2.0 + worldY(latLng.latitude) - worldY(camera.target.latitude);
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double wx = worldX(camera.target.longitude) + point.x - width / 2.0;
        double wy = worldY(camera.target.latitude) + point.y - height / 2.0;
        double longitude = wx / worldSize() * 360.0 - 180.0;
        double n = Math.PI - 2 * Math.PI * wy / worldSize();
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }
}
