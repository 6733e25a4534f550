/*
 * Converts between screen pixel points and geographic LatLng values and reports the visible
 * region, each through a call on a ProjectionDelegate; any RemoteException from the delegate is
 * rethrown as an unchecked RuntimeRemoteException.
 */
package map.wrapper;

import map.api.ProjectionDelegate;

import dynamic.ObjectWrapper;

import map.model.VisibleRegion;

import android.graphics.Point;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RuntimeRemoteException;

public final class Projection {
    private final ProjectionDelegate delegate;

    Projection(ProjectionDelegate projectionDelegate) {
        this.delegate = projectionDelegate;
    }

    public final LatLng fromScreenLocation(Point point) {
        try {
            // The Point is passed wrapped in an ObjectWrapper rather than directly.
            return this.delegate.fromScreenLocation(ObjectWrapper.wrap(point));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final VisibleRegion getVisibleRegion() {
        try {
            return this.delegate.getVisibleRegion();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final Point toScreenLocation(LatLng latLng) {
        try {
            // The delegate returns a wrapped object, which is unwrapped and cast back to Point.
            return (Point) ObjectWrapper.unwrap(this.delegate.toScreenLocation(latLng));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
