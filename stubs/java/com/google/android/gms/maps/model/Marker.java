// Stand-in for Google Maps' Marker (play-services-maps; the map classes are stand-ins because the renderer
// needs Google Play services on the device): a pin on the stand-in GoogleMap. As on a device, at most one
// marker of a map shows its info window, and only a marker with a title or snippet has one.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mapMarkers;
    private final MarkerOptions options;
    private LatLng position;
    private float alpha = 1.0f;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker; mapMarkers are the markers of the same map. */
    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        this.mapMarkers = mapMarkers;
        this.options = options;
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return options.title;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void showInfoWindow() {
        if (options.title == null && options.snippet == null) {
            return;
        }
        for (Marker marker : mapMarkers) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
