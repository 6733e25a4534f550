/*
 * Groups location callback interfaces; LocationListener2 is handed each new android Location.
 */
package map.wrapper;

import android.location.Location;

public interface    LocationCallbacks {
    interface LocationListener2 {
        void onLocationChanged(Location location);
    }
}
