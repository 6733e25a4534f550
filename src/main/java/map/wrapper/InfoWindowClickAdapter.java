/*
 * Bridges info-window clicks from the stub interface to a MapController.OnInfoWindowClickListener,
 * wrapping each incoming MarkerDelegate in a new Marker before calling the listener.
 */
package map.wrapper;

import map.api.InfoWindowClickListenerStub;

import map.internal.MarkerDelegate;

import map.model.Marker;

final class InfoWindowClickAdapter extends InfoWindowClickListenerStub {
    private final MapController.OnInfoWindowClickListener listener;

    InfoWindowClickAdapter(MapController map, MapController.OnInfoWindowClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onInfoWindowClick(MarkerDelegate delegate) {
        listener.onInfoWindowClick(new Marker(delegate));
    }
}
