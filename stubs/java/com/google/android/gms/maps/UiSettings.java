// Stand-in for Google Maps' UiSettings (play-services-maps): the map's own controls, of which the stand-in
// map draws none; it keeps the switches the app sets.
package com.google.android.gms.maps;

public class UiSettings {

    private boolean compassEnabled;
    private boolean zoomControlsEnabled;
    private boolean myLocationButtonEnabled;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
