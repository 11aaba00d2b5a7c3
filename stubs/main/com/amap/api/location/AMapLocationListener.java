// Replacement of the old AMap location SDK (1.x, not served in that form): only the members the
// AMap wrapper calls; written for this project, not the vendor's code.
package com.amap.api.location;

import android.location.LocationListener;

/** Receives the fixes that {@link LocationManagerProxy} reports, in GCJ-02. */
public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
