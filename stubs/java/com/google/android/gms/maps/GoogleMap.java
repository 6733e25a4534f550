// Stand-in for Google Maps' GoogleMap (play-services-maps), whose renderer needs Google Play services on the
// device, which Robolectric hasn't. It draws nothing but keeps what a map keeps: its markers, the camera
// (target and zoom, moved in Web Mercator over the map view's size) and its listeners, which fire as on a
// device: camera idle after each move, map loaded once. getMarkers(), tapMarker() and tapInfoWindow() let a
// run or test see the markers and tap them.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
    }

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    /** Width of the whole world in dp at zoom 0. */
    private static final double TILE_SIZE = 256;

    private final MapFragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private boolean idlePending;

    private OnMapLoadedCallback onMapLoadedCallback;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    /** The markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** A tap on marker: the click listener, and unless it consumes the tap, the info window and a camera move to the marker. */
    public void tapMarker(Marker marker) {
        if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }

    /** A tap on marker's info window, which must be open. */
    public void tapInfoWindow(Marker marker) {
        if (!marker.isInfoWindowShown()) {
            throw new IllegalStateException("The marker's info window is not shown");
        }
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public Projection getProjection() {
        View view = fragment.getView();
        double scale = TILE_SIZE * Math.pow(2, zoom) * view.getResources().getDisplayMetrics().density;
        // Half the view in world units (the world is 1 wide), short of the whole world so the edges don't meet.
        double halfWidth = Math.min(view.getWidth() / 2.0 / scale, 0.4999999);
        double halfHeight = view.getHeight() / 2.0 / scale;
        double x = toX(target);
        double y = toY(target);
        LatLng southwest = fromXY(x - halfWidth, Math.min(1, y + halfHeight));
        LatLng northeast = fromXY(x + halfWidth, Math.max(0, y - halfHeight));
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            fitBounds(update.bounds, update.padding);
        } else {
            if (update.target != null) {
                target = update.target;
            }
            if (!Float.isNaN(update.zoom)) {
                zoom = update.zoom;
            }
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom + update.zoomBy));
        }
        if (!idlePending) {
            idlePending = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    idlePending = false;
                    if (onCameraIdleListener != null) {
                        onCameraIdleListener.onCameraIdle();
                    }
                }
            });
        }
    }

    /** The stand-in draws no frames, so the camera arrives at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /** The callback runs once, after the map has been drawn (at once for the stand-in, on the main thread). */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    OnMapLoadedCallback loaded = onMapLoadedCallback;
                    onMapLoadedCallback = null;
                    if (loaded != null) {
                        loaded.onMapLoaded();
                    }
                }
            });
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /** Centres bounds in the view and takes the closest zoom that shows all of it inside padding pixels. */
    private void fitBounds(LatLngBounds bounds, int padding) {
        View view = fragment.getView();
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        double west = toX(bounds.southwest);
        double east = toX(bounds.northeast);
        if (east < west) {
            east += 1; // bounds across the 180th meridian
        }
        double north = toY(bounds.northeast);
        double south = toY(bounds.southwest);
        double density = view.getResources().getDisplayMetrics().density;
        double width = Math.max(1, view.getWidth() - 2 * padding) / density;
        double height = Math.max(1, view.getHeight() - 2 * padding) / density;
        double fit = Math.min(log2(width / TILE_SIZE / (east - west)), log2(height / TILE_SIZE / (south - north)));
        zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fit));
        target = fromXY((west + east) / 2, (north + south) / 2);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    /** Web Mercator: longitude to 0..1 from the 180th meridian eastwards. */
    private static double toX(LatLng latLng) {
        return (latLng.longitude + 180) / 360;
    }

    /** Web Mercator: latitude to 0..1 from the north edge southwards. */
    private static double toY(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return Math.max(0, Math.min(1, y));
    }

    private static LatLng fromXY(double x, double y) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }
}
