// Stand-in for AMap's com.amap.api.maps.AMap (not served here): a map that keeps its markers and camera,
// draws the markers and the info window over its TextureMapView, and calls the app's listeners
// (location source, map loaded, camera change, marker click, info-window click, map click).
package com.amap.api.maps;

import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AMap {

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final TextureMapView mapView;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final Map<Marker, ImageView> markerViews = new HashMap<>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.908692, 116.397477), 10f, 0f, 0f);

    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private boolean loaded;
    private OnMapLoadedListener mapLoadedListener;
    private OnCameraChangeListener cameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private Marker infoWindowMarker;
    private View infoWindowView;

    /**
     * Locations the source reports to this listener are dropped, so no my-location marker is ever
     * drawn, unlike the AMap map, which shows the reported position once the location layer is on.
     */
    private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
        }
    };

    private final Marker.Host host = new Marker.Host() {
        @Override
        public void onMarkerChanged(Marker marker) {
            layoutOverlays();
        }

        @Override
        public void onMarkerRemoved(Marker marker) {
            if (marker == infoWindowMarker) hideInfoWindow(marker);
            markers.remove(marker);
            View view = markerViews.remove(marker);
            if (view != null) mapView.removeView(view);
        }

        @Override
        public void showInfoWindow(final Marker marker) {
            hideInfoWindow(infoWindowMarker);
            View view = null;
            if (infoWindowAdapter != null) {
                view = infoWindowAdapter.getInfoWindow(marker);
                if (view == null) view = infoWindowAdapter.getInfoContents(marker);
            }
            if (view == null) {
                TextView title = new TextView(mapView.getContext());
                title.setText(marker.getTitle());
                view = title;
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
                }
            });
            infoWindowMarker = marker;
            infoWindowView = view;
            mapView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            layoutOverlays();
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (marker == null || marker != infoWindowMarker) return;
            mapView.removeView(infoWindowView);
            infoWindowMarker = null;
            infoWindowView = null;
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == infoWindowMarker;
        }

        @Override
        public LatLng fromScreenLocation(int x, int y) {
            return getProjection().fromScreenLocation(new Point(x, y));
        }
    };

    AMap(TextureMapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setLocationSource(LocationSource source) {
        this.locationSource = source;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Turning the location layer on activates the location source, turning it off deactivates it. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        if (locationSource == null) return;
        if (enabled) {
            locationSource.activate(myLocationListener);
        } else {
            locationSource.deactivate();
        }
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        this.mapLoadedListener = listener;
        if (loaded) postMapLoaded();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.infoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, mapView.getWidth(), mapView.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    /**
     * Both animateCamera overloads jump to the new camera at once, exactly like moveCamera; the
     * durationMs argument is ignored, whereas the AMap SDK animates the move over time, and the
     * callback's onCancel is never called, only onFinish, which is posted right after the jump.
     */
    public void animateCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    private void changeCamera(CameraUpdate update, final CancelableCallback callback) {
        camera = update.apply(camera);
        layoutOverlays();
        final CameraPosition position = camera;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(position);
                    cameraChangeListener.onCameraChangeFinish(position);
                }
                if (callback != null) callback.onFinish();
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(host, options);
        markers.add(marker);
        ImageView view = new ImageView(mapView.getContext());
        if (options.getIcon() != null) {
            if (options.getIcon().getBitmap() != null) {
                view.setImageBitmap(options.getIcon().getBitmap());
            } else if (options.getIcon().getResourceId() != 0) {
                view.setImageResource(options.getIcon().getResourceId());
            }
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
                marker.showInfoWindow();
            }
        });
        markerViews.put(marker, view);
        mapView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        layoutOverlays();
        return marker;
    }

    void onMapClick(int x, int y) {
        if (mapClickListener != null) mapClickListener.onMapClick(getProjection().fromScreenLocation(new Point(x, y)));
    }

    void onLayout() {
        layoutOverlays();
        if (!loaded && mapView.getWidth() > 0) {
            loaded = true;
            postMapLoaded();
        }
    }

    void onDestroy() {
        if (myLocationEnabled && locationSource != null) locationSource.deactivate();
        myLocationEnabled = false;
    }

    private void postMapLoaded() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (mapLoadedListener != null) mapLoadedListener.onMapLoaded();
            }
        });
    }

    /** Places each marker view (and the info window above its marker) at its screen position. */
    private void layoutOverlays() {
        Projection projection = getProjection();
        for (Marker marker : markers) {
            ImageView view = markerViews.get(marker);
            if (view == null || marker.getPosition() == null) continue;
            Point point = projection.toScreenLocation(marker.getPosition());
            view.setTranslationX(point.x - marker.getOptions().getAnchorU() * view.getWidth());
            view.setTranslationY(point.y - marker.getOptions().getAnchorV() * view.getHeight());
        }
        if (infoWindowMarker != null && infoWindowView != null && infoWindowMarker.getPosition() != null) {
            Point point = projection.toScreenLocation(infoWindowMarker.getPosition());
            ImageView markerView = markerViews.get(infoWindowMarker);
            int markerHeight = markerView == null ? 0 : markerView.getHeight();
            infoWindowView.setTranslationX(point.x - infoWindowView.getWidth() / 2f);
            infoWindowView.setTranslationY(point.y - infoWindowMarker.getOptions().getAnchorV() * markerHeight - infoWindowView.getHeight());
        }
    }
}
