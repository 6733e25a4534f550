/*
 * Receives indoor-building state callbacks as a subclass of IndoorStateChangeListenerStub; on a
 * building change it wraps the incoming delegate in a public IndoorBuilding model object.
 */
package map.wrapper;

import map.api.IndoorStateChangeListenerStub;

import map.internal.IndoorBuildingDelegate;

import map.model.IndoorBuilding;

final class IndoorBuildingAdapter extends IndoorStateChangeListenerStub {
        IndoorBuildingAdapter(MapController map, MapController.IndoorBuildingListener listener) { }

        @Override
        public final void onIndoorBuildingFocused() {
            throw null;
        }

        @Override
        public final void onIndoorBuildingChanged(IndoorBuildingDelegate delegate) {
            new IndoorBuilding(delegate);
            throw null;
        }
    }
