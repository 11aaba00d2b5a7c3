// Stand-in for Google Play services' LocationServices (play-services-location 17.0.0) on the
// test/start class path: Play services is not on these machines, so the fused location here asks
// the platform's LocationManager (GPS for high accuracy, else network) and hands its fixes on.
// Not Google's code.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LocationServices {
    public static final Api<?> API = new Api<>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new Fused();

    private LocationServices() {
    }

    private static final class Fused implements FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            Location newest = null;
            for (String provider : manager(client).getProviders(true)) {
                Location last = manager(client).getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
            }
            return newest;
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                            final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            // Only the request's priority, fastest interval and smallest displacement are used
            // here, with GPS for high accuracy and the network provider otherwise, unlike the
            // fused provider, which blends sources and honours the request's other settings.
            String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            manager(client).requestLocationUpdates(provider, request.getFastestInterval(),
                    request.getSmallestDisplacement(), forward, Looper.getMainLooper());
            listeners.put(listener, forward);
            return new Done(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = listeners.remove(listener);
            if (forward != null) {
                manager(client).removeUpdates(forward);
            }
            return new Done(Status.RESULT_SUCCESS);
        }
    }

    /** A call that has already completed with its status. */
    private static final class Done extends PendingResult<Status> {
        private final Status status;

        Done(Status status) {
            this.status = status;
        }

        @Override
        public Status await() {
            return status;
        }

        @Override
        public Status await(long time, TimeUnit unit) {
            return status;
        }

        /**
         * Cancel is ignored here and isCanceled stays false, unlike Play services, where a
         * cancelled result reports true.
         */
        @Override
        public void cancel() {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public void setResultCallback(ResultCallback<? super Status> callback) {
            callback.onResult(status);
        }

        @Override
        public void setResultCallback(ResultCallback<? super Status> callback, long time, TimeUnit unit) {
            callback.onResult(status);
        }
    }
}
