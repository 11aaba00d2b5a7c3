// Stand-in for Google Play services' BitmapDescriptor (play-services-maps 17.0.0) on the test/start class path:
// the image a marker or overlay shows: a resource id or a bitmap. Not Google's code.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
