// Stand-in for Google Play services' Projection (play-services-maps 17.0.0) on the test/start class
// path: Web Mercator over the map view, camera target at the view's centre, no tilt or bearing;
// 256 dp tiles as Google Maps uses. Not Google's code.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double worldSize;
    private final double centreX;
    private final double centreY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.worldSize = worldSize(camera.zoom, density);
        this.centreX = x(camera.target.longitude, worldSize);
        this.centreY = y(camera.target.latitude, worldSize);
        this.width = width;
        this.height = height;
    }

    public final LatLng fromScreenLocation(Point point) {
        return latLng(centreX + point.x - width / 2.0, centreY + point.y - height / 2.0, worldSize);
    }

    static double worldSize(double zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    static double x(double longitude, double worldSize) {
        return (longitude + 180) / 360 * worldSize;
    }

    static double y(double latitude, double worldSize) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    static LatLng latLng(double x, double y, double worldSize) {
        double latitude = 90 - Math.toDegrees(2 * Math.atan(Math.exp((y / worldSize - 0.5) * 2 * Math.PI)));
        return new LatLng(latitude, x / worldSize * 360 - 180);
    }
}
