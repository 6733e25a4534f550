/*
 * Receives marker drag start, move and end callbacks as a MarkerDragListenerStub subclass; each
 * callback wraps the incoming MarkerDelegate in a new Marker model object.
 */
package map.wrapper;

import map.api.MarkerDragListenerStub;

import map.internal.MarkerDelegate;

import map.model.Marker;

final class MarkerDragAdapter extends MarkerDragListenerStub {
        MarkerDragAdapter(MapController map, MapController.OnMarkerDragListener listener) { }

        @Override
        public final void onMarkerDragStart(MarkerDelegate delegate) {
            new Marker(delegate);
            throw null;
        }

        @Override
        public final void onMarkerDrag(MarkerDelegate delegate) {
            new Marker(delegate);
            throw null;
        }

        @Override
        public final void onMarkerDragEnd(MarkerDelegate delegate) {
            new Marker(delegate);
            throw null;
        }
    }
