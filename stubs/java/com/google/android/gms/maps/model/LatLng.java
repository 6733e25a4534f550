// Stand-in for Google Maps' LatLng (play-services-maps; the map classes are stand-ins because the renderer
// needs Google Play services on the device): a point in degrees, latitude clamped to -90..90 and longitude
// wrapped into -180..180 (180 itself counts as -180).
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = (-180 <= longitude && longitude < 180) ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
    }
}
