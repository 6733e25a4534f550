// Stand-in for Google Maps' VisibleRegion (play-services-maps; the map classes are stand-ins because the
// renderer needs Google Play services on the device): the part of the world the map view shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
