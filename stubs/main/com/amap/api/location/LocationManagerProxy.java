// Replacement of the old AMap location SDK (1.x, not served in that form): only the members the
// AMap wrapper calls; written for this project, not the vendor's code. It asks the platform's
// LocationManager for fixes and, as AMap's SDK does, reports them in GCJ-02.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.valsalix.EvilTransform.GCJPointer;
import com.valsalix.EvilTransform.WSGPointer;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
    /** AMap's name of its network provider. */
    private static final String AMAP_NETWORK = "lbs";

    private final LocationManager manager;
    private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<>();

    private LocationManagerProxy(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public void requestLocationData(String provider, long minTime, float minDistance,
                                    final AMapLocationListener listener) {
        removeUpdates(listener);
        LocationListener forward = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                GCJPointer gcj = new WSGPointer(location.getLatitude(), location.getLongitude()).toGCJPointer();
                AMapLocation fix = new AMapLocation(location, 0);
                fix.setLatitude(gcj.getLatitude());
                fix.setLongitude(gcj.getLongitude());
                listener.onLocationChanged(fix);
            }

            @Override
            public void onStatusChanged(String p, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String p) {
            }

            @Override
            public void onProviderDisabled(String p) {
            }
        };
        String platformProvider = AMAP_NETWORK.equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
        try {
            manager.requestLocationUpdates(platformProvider, minTime, minDistance, forward);
            listeners.put(listener, forward);
        } catch (SecurityException | IllegalArgumentException e) {
            // no location permission or no such provider: no fix is reported, as with AMap's SDK
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            manager.removeUpdates(forward);
        }
    }

    public void destroy() {
        for (LocationListener forward : listeners.values()) {
            manager.removeUpdates(forward);
        }
        listeners.clear();
    }
}
