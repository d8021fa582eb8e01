// Stand-in for AMap's com.amap.api.maps.model.Marker (not served here): a marker kept by the map stand-in,
// which draws it and its info window.
package com.amap.api.maps.model;

public final class Marker {

    /** The map that holds the marker (the AMap stand-in). */
    public interface Host {
        void onMarkerChanged(Marker marker);

        void onMarkerRemoved(Marker marker);

        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);

        LatLng fromScreenLocation(int x, int y);
    }

    private final Host host;
    private final MarkerOptions options;
    private LatLng position;
    private String title;
    private Object object;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.options = options;
        this.position = options.position;
        this.title = options.title;
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        host.onMarkerChanged(this);
    }

    public void setPositionByPixels(int x, int y) {
        setPosition(host.fromScreenLocation(x, y));
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        host.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    public void remove() {
        host.onMarkerRemoved(this);
    }
}
