package com.valvalia.maputility.coordinate;

import org.jetbrains.annotations.NotNull;

/**
 * Inputs are in degrees and results are in meters, on a spherical earth for haversine and an
 * ellipsoid for the per-degree helpers.
 */
public class Distance {
    /** radius of earth in meters */
    public static final double EARTH_RADIUS = 6.371E06;

    /**
     * Computes the haversine function.
     */
    public static double haversine(final double rad) {
        // hav(θ) = (1 - cos θ) / 2 = sin²(θ/2). For example, θ = 0 gives 0 and θ = π gives 1.
        return (1 - Math.cos(rad)) / 2.0f;
    }

    /**
     * Computes the haversine distance.
     */
    public static double haversineDistance(
            final double lat1,
            final double lng1,
            final double lat2,
            final double lng2) {
        // convert lat/long to radians
        final double latRad1 = Math.toRadians(lat1);
        final double lngRad1 = Math.toRadians(lng1);
        final double latRad2 = Math.toRadians(lat2);
        final double lngRad2 = Math.toRadians(lng2);

        // apply formula
        final double havPhi = haversine(latRad2 - latRad1);
        final double havLam = haversine(lngRad2 - lngRad1);
        // root is sin(d / 2R), so the next line inverts it with asin.
        final double root =
                Math.sqrt(havPhi + (Math.cos(latRad1) * Math.cos(latRad2) * havLam));
        // One degree along a meridian gives about 6.371e6 × π/180 ≈ 111195 m.
        final double d = Math.asin(root) * 2 * EARTH_RADIUS;

        return d;
    }

    /**
     * Find distance from one location to another in meters, using the haversine formula.
     */
    public static double between(
            final double lat1,
            final double lng1,
            final double lat2,
            final double lng2) {
        return haversineDistance(lat1, lng1, lat2, lng2);
    }

    public static double between(
            @NotNull final GeoCoordinate2D point1,
            @NotNull final GeoCoordinate2D point2) {
        return between(point1.latitude, point1.longitude, point2.latitude, point2.longitude);
    }

    /**
     * Returns how many meters are in one longitude at this latitude
     */
    // NOTE, uses WGS84 ellipsoid earth model
    public static double metersPerLongitudeAt(final double lat) {
        final double latRad = Math.toRadians(lat);
        // At lat 0 this gives 111319.49 m. At lat 60 it gives 0.5 × 111319.49 / sqrt(1 - 0.75 ×
        // 0.00669438) ≈ 55800 m.
        return Math.cos(latRad) * 111319.49079 /
                Math.sqrt(1.0 - Math.sin(latRad) * 0.00669438 * Math.sin(latRad));
    }

    public static double metersPerLongitudeAt(@NotNull final GeoCoordinate2D point) {
        return metersPerLongitudeAt(point.latitude);
    }

    /**
    * Returns how many meters are in one latitude at this latitude
    */
    // NOTE, uses WGS84 ellipsoid earth model
    public static double metersPerLatitudeAt(final double lat) {
        final double latRad = Math.toRadians(lat);
        // At the equator this gives 111132.954 - 559.822 + 1.175 ≈ 110574.3 m, and at the poles
        // 111132.954 + 559.822 + 1.175 ≈ 111694.0 m.
        return 111132.954 - 559.822 * Math.cos(2 * latRad) + 1.175 * Math.cos(4 * latRad);
    }

    public static double metersPerLatitudeAt(@NotNull final GeoCoordinate2D point) {
        return metersPerLatitudeAt(point.latitude);
    }

    private Distance() { }
}
