// Replacement of the old AMap location SDK (1.x, not served in that form): only the members the
// AMap wrapper calls; written for this project, not the vendor's code.
package com.amap.api.location;

import android.location.Location;

/** A fix as the AMap location SDK reports it: a Location plus its outcome. */
public class AMapLocation extends Location {
    private final AMapLocException exception;

    public AMapLocation(Location location, int errorCode) {
        super(location);
        this.exception = new AMapLocException(errorCode);
    }

    public AMapLocException getAMapException() {
        return exception;
    }
}
