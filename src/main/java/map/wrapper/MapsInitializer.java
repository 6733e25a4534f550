/*
 * Loads the map creator and hands its camera-update factory and object wrapper to CameraUpdates
 * and BitmapDescriptors; callers get 0 on success or on a repeat call, or a Play services error
 * code when loading fails.
 */
package map.wrapper;

import map.api.MapCreator;
import map.api.MapCreatorLoader;

import common.Preconditions;

import map.model.BitmapDescriptors;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.model.RuntimeRemoteException;

public abstract class MapsInitializer {
    private static boolean initialized = false;

    public static synchronized int initialize(Context context) {
        Preconditions.checkNotNull(context, "Context is null");
        if (initialized) {
            return 0;
        }

        MapCreator mapCreator;
            try {
                    mapCreator = MapCreatorLoader.load(context);
                    } catch (GooglePlayServicesNotAvailableException e) {
                        return e.errorCode;
            }

        try {
            CameraUpdates.initialize(mapCreator.getCameraUpdateFactory());
            BitmapDescriptors.initialize(mapCreator.getObjectWrapper());
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }

        // Set only after both initializers succeed, so a load error or a RemoteException leaves it
        // false and the next call tries again.
        initialized = true;

        return 0;
    }
}
