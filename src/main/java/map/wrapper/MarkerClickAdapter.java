/*
 * Bridges marker clicks from the stub interface to a MapController.OnMarkerClickListener, wrapping
 * the MarkerDelegate in a new Marker and returning the listener's boolean unchanged.
 */
package map.wrapper;

import map.api.MarkerClickListenerStub;

import map.internal.MarkerDelegate;

import map.model.Marker;

final class MarkerClickAdapter extends MarkerClickListenerStub {
    private final MapController.OnMarkerClickListener listener;

    MarkerClickAdapter(MapController map, MapController.OnMarkerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean onMarkerClick(MarkerDelegate delegate) {
        return listener.onMarkerClick(new Marker(delegate));
    }
}
