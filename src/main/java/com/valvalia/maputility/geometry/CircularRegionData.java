package com.valvalia.maputility.geometry;

import com.valvalia.maputility.coordinate.Distance;
import com.valvalia.maputility.coordinate.GeoCoordinate2D;

import org.jetbrains.annotations.NotNull;

public class CircularRegionData extends RegionData {
    public final static float MAX_RADIUS = 200f;
    public final static float MIN_RADIUS = 5f;
    public final static float DEFAULT_RADIUS = 20f;
    private float mRadius;

    /**
     * Constructor
     *
     * @param latitude  center latitude of this region
     * @param longitude center longitude of this region
     * @param bearing   center bearing of this region
     * @param radius    region radius in meters
     */
    public CircularRegionData(double latitude, double longitude, float bearing, float radius) {
        super (latitude, longitude, bearing);
        // The radius is stored as given; only setRadius enforces MIN_RADIUS to MAX_RADIUS.
        mRadius = radius;
    }

    /**
     * Copy constructor
     *
     * @param from CircularRegionData
     */
    public CircularRegionData(CircularRegionData from) {
        super (from);
        mRadius = from.mRadius;
    }

    @Override
    public boolean contains(@NotNull GeoCoordinate2D geoCoordinate) {
        // A point exactly at the radius counts as inside.
        return Distance.between (geoCoordinate, getPosition ()) <= mRadius;
    }

    /**
     * @return the radius of the circle
     */
    public float getRadius() {return mRadius;}

    /**
     * @param radius request circle radius
     * @return true if succeed. false if fail
     */
    public boolean setRadius(float radius) {
        // Bounds are inclusive: 5 and 200 are accepted, 4.9 is rejected and the old radius is
        // kept.
        if (radius < MIN_RADIUS || radius > MAX_RADIUS)
            return false;
        mRadius = radius;
        return true;
    }

    @Override
    public void reset() {
        // Only the radius is restored; the center and bearing are left as they are.
        mRadius = DEFAULT_RADIUS;
    }
}
