/*
 * Converts latitude/longitude in degrees to flat x/y offsets in meters, and back, by scaling the
 * degree difference from a fixed origin. Both meters-per-degree factors are computed once, at the
 * origin's latitude, and reused for every point. As a result fromGeo and fromMap invert each other
 * up to rounding, but offsets drift from true ground distance as points move away from the origin.
 * x follows longitude and y follows latitude.
 */
package com.valvalia.maputility.coordinate;

import org.jetbrains.annotations.NotNull;

/**
 * Projection model for equirectangular map
 * where latitude and longitude coordinates are mapped to x and y.
 */
public class EquirectangularProjection
        implements MapProjection<GeoCoordinate2D, EquirectangularPoint> {
    /**
     * These come from the Distance formulas at latitude 0: 111132.954 − 559.822 + 1.175 ≈ 110574.3
     * m per degree of latitude and ≈ 111319.49 m per degree of longitude.
     */
    public static final double METERS_PER_LAT_EQUATOR = Distance.metersPerLatitudeAt(0);
    public static final double METERS_PER_LONG_EQUATOR = Distance.metersPerLongitudeAt(0);

    @NotNull
    final GeoCoordinate2D mOrigin; // origin in LLA
    final double mMetersPerLatitudeAtOrigin;
    final double mMetersPerLongitudeAtOrigin;


    /* uses EARTH_ORIGIN as origin */
    public EquirectangularProjection() {
        mOrigin = GeoCoordinate2D.EARTH_ORIGIN;
        mMetersPerLatitudeAtOrigin = METERS_PER_LAT_EQUATOR;
        mMetersPerLongitudeAtOrigin = METERS_PER_LONG_EQUATOR;
    }

    public  EquirectangularProjection(final double originLat, final double originLon) {
        mOrigin = new GeoCoordinate2D(originLat, originLon);
        mMetersPerLatitudeAtOrigin = Distance.metersPerLatitudeAt(originLat);
        mMetersPerLongitudeAtOrigin = Distance.metersPerLongitudeAt(originLat);
    }

    public EquirectangularProjection(@NotNull final GeoCoordinate2D origin) {
        this.mOrigin = origin;
        mMetersPerLatitudeAtOrigin = Distance.metersPerLatitudeAt(origin.latitude);
        mMetersPerLongitudeAtOrigin = Distance.metersPerLongitudeAt(origin.latitude);
    }

    @NotNull
    @Override
    public GeoCoordinate2D fromMap(@NotNull final EquirectangularPoint mapPoint) {
        return fromMap(mapPoint.x, mapPoint.y);
    }

    public GeoCoordinate2D fromMap(final double mapX, final double mapY) {
        // Divides the meter offset by meters per degree, e.g. with the equator factors mapY =
        // 110.574 adds about 0.001° to the origin latitude.
        final double lat = mOrigin.latitude + mapY / mMetersPerLatitudeAtOrigin;
        final double lon = mOrigin.longitude + mapX / mMetersPerLongitudeAtOrigin;
        return new GeoCoordinate2D(lat, lon);
    }

    @NotNull
    @Override
    public EquirectangularPoint fromGeo(@NotNull final GeoCoordinate2D geo) {
        return fromGeo(geo.latitude, geo.longitude);
    }

    @NotNull
    public EquirectangularPoint fromGeo(final double lat, final double lon) {
        // With origin (0, 0), latitude 0.001° and longitude 0 give mapY ≈ 110.57 m and mapX = 0.
        final double mapX = (lon - mOrigin.longitude) * mMetersPerLongitudeAtOrigin;
        final double mapY = (lat - mOrigin.latitude) * mMetersPerLatitudeAtOrigin;
        return new EquirectangularPoint(mapX, mapY);
    }
}
