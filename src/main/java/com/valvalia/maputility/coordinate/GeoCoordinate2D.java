package com.valvalia.maputility.coordinate;

import org.jetbrains.annotations.NotNull;

/**
 * A WGS-84 position in degrees.
 */
public class GeoCoordinate2D {
    /**
     * Latitude 0, longitude 0: the origin of the equirectangular projection and the nil position of a region.
     */
    public static final GeoCoordinate2D EARTH_ORIGIN = new GeoCoordinate2D(0.0, 0.0);

    public double latitude;
    public double longitude;

    public GeoCoordinate2D(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Copies latitude and longitude, so later changes to rhs do not affect this coordinate.
     */
    public GeoCoordinate2D(@NotNull final GeoCoordinate2D rhs) {
        this(rhs.latitude, rhs.longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
