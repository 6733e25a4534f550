// Stand-in for Google Maps' CameraPosition (play-services-maps; the map classes are stand-ins because the
// renderer needs Google Play services on the device): where the camera points and how close it is.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
