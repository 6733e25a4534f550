// Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps; the map classes are stand-ins
// because the renderer needs Google Play services on the device).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        return new BitmapDescriptor(image);
    }
}
