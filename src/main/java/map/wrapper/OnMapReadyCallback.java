/*
 * Single-method callback that is handed a MapController through onMapReady.
 */
package map.wrapper;

public interface OnMapReadyCallback {
    void onMapReady(MapController map);
}
