// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps): the map renderer needs Google Play
// services on the device, which Robolectric hasn't, so the map classes the app uses are plain stand-ins.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
