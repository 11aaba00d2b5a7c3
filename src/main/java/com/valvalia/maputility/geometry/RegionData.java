package com.valvalia.maputility.geometry;

import com.valvalia.maputility.coordinate.Distance;
import com.valvalia.maputility.coordinate.GeoCoordinate2D;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract Class for a data in a geometric region.
 */
public abstract class RegionData {
    /**
     * Default constructor().
     */
    public RegionData() {
        // Starts at the earth origin with bearing 0. isNil treats any position within 10 m of this
        // as unset.
        this.mPosition = new GeoCoordinate2D(RegionData.DEFAULT_POSITION);
        this.mBearingDeg = 0.0;
    }

    /**
     * Alternative constructor
     *
     * @param lat        - latitude to set the position for the region.
     * @param lng        - longitude to set the position for the region.
     * @param bearingDeg - clockwise bearing in degrees
     */
    public RegionData(final double lat, final double lng, final double bearingDeg) {
        this.mPosition = new GeoCoordinate2D(lat, lng);
        this.mBearingDeg = bearingDeg;
    }

    /**
     * Copy constructor.
     *
     * @param rhs - The object to copy from.
     */
    public RegionData(@NotNull final RegionData rhs) {
        // Builds a new coordinate instead of holding rhs's instance.
        this.mPosition = new GeoCoordinate2D(rhs.getPosition());
        this.mBearingDeg = rhs.mBearingDeg;
    }

    /**
     * Gets whether or not the geometry is Null.
     *
     * @return true if the position is within 10 meters of the default position.
     */
    public synchronized boolean isNil() {
        // Nil means near the default position, not null, so a region actually placed within 10 m
        // of it also reads as nil.
        return (Distance.between(this.mPosition, DEFAULT_POSITION) < 10.0);
    }

    /**
     * Getter for the latitude. This is the lat of the reference vertex.
     *
     * @return The latitude of the center.
     */
    public synchronized double getLatitude() {
        return this.mPosition.getLatitude();
    }

    /**
     * Getter for the longitude. This is the lng of the reference vertex.
     *
     * @return - The longitude of the center.
     */
    public synchronized double getLongitude() {
        return this.mPosition.getLongitude();
    }

    /**
     * Getter for the position.
     *
     * @return - The position.
     */
    @NotNull
    public synchronized GeoCoordinate2D getPosition() {
        // Returns the stored coordinate itself. setPosition replaces it with a new object instead
        // of editing it.
        return this.mPosition;
    }

    /**
     * Sets the position to a valid position.
     *
     * @return - true if the position was set.
     */
    public synchronized boolean setPosition(@NotNull final GeoCoordinate2D position) {
        // Delegates to the two-argument form, so subclass overrides of that form, such as vertex
        // updates, also run.
        return setPosition(position.getLatitude(), position.getLongitude());
    }

    /**
     * Sets the position from lat and lng.
     *
     * @return - true if the position was set.
     */
    public synchronized boolean setPosition(final double lat, final double lng) {
        // Stored without range checks, and true is always returned.
        this.mPosition = new GeoCoordinate2D(lat, lng);
        return true;
    }

    /**
     * Getter for the clockwise bearing in degrees where top of the
     * phone is 0 degrees. This is the bearing from the reference vertex.
     *
     * @return clockwise bearing in degrees
     */
    public synchronized double getBearingDeg() {
        return this.mBearingDeg;
    }

    /**
     * Getter for the clockwise bearing in radians where top of the
     * phone is 0 degrees. This is the bearing from the reference vertex.
     *
     * @return clockwise bearing in radians
     */
    public synchronized double getBearingRad() {
        // Clockwise, whereas Vec2D.rotate turns counterclockwise, so callers flip the sign.
        return Math.toRadians(this.mBearingDeg);
    }

    public synchronized boolean setBearingDeg(final double bearingDeg) {
        // Java's % keeps the sign, so -90 % 360 is -90. Adding 360 and taking % again gives 270,
        // keeping the result in [0, 360). The constructors store the bearing without this step.
        this.mBearingDeg = bearingDeg % 360;
        // ensure bearing is positive
        this.mBearingDeg = (this.mBearingDeg + 360) % 360;
        return true;
    }

    /**
     * Returns true if the provided point lies within the geometry.
     *
     * @param point - point to check in/out of geometry.
     * @return true if the point is within the geometry.
     */
    public abstract boolean contains(@NotNull final GeoCoordinate2D point);

    /**
     * Resets the Geometry to proper default values.
     */
    public abstract void reset();

    @NotNull
    private volatile GeoCoordinate2D mPosition;
    private volatile double mBearingDeg;

    /**
     * Also the reference point isNil measures against.
     */
    public static final GeoCoordinate2D DEFAULT_POSITION = GeoCoordinate2D.EARTH_ORIGIN;
}
