// Stand-in for Google Play services' CameraUpdate (play-services-maps 17.0.0) on the test/start
// class path: a camera change worked out against the map's view. Not Google's code.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition applyTo(CameraPosition current, int width, int height, float density) {
        LatLng newTarget = target;
        float newZoom = zoom != null ? zoom : current.zoom;
        if (bounds != null) {
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Map size can't be 0: the map view has not been laid out");
            }
            // the zoom at which the bounds just fill the view less the padding
            double size0 = Projection.worldSize(0, density);
            double west = Projection.x(bounds.southwest.longitude, size0);
            double east = Projection.x(bounds.northeast.longitude, size0);
            if (east < west) {
                east += size0;
            }
            double north = Projection.y(bounds.northeast.latitude, size0);
            double south = Projection.y(bounds.southwest.latitude, size0);
            double scale = Math.min((width - 2.0 * padding) / (east - west), (height - 2.0 * padding) / (south - north));
            newZoom = (float) (Math.log(scale) / Math.log(2));
            newTarget = Projection.latLng((west + east) / 2, (north + south) / 2, size0);
        }
        // Zoom is clamped to a fixed 2 to 21 here, whereas Play services' limits depend on the map
        // type and place.
        newZoom = Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, newZoom));
        return new CameraPosition(newTarget != null ? newTarget : current.target, newZoom, 0, 0);
    }
}
