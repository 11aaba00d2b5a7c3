/*
 * Models a rectangle of width and height in meters, centered on the region position and turned
 * clockwise by the bearing, and keeps its four corners as latitude/longitude vertices. Every
 * change to position, bearing or size reruns updateVertices, which builds the corners in a local
 * meter frame, rotates them and maps them to geographic coordinates around the position. contains
 * runs those steps in reverse on the query point.
 */
package com.valvalia.maputility.geometry;

import com.valvalia.maputility.coordinate.EquirectangularPoint;
import com.valvalia.maputility.coordinate.EquirectangularProjection;
import com.valvalia.maputility.coordinate.GeoCoordinate2D;

import org.jetbrains.annotations.NotNull;

/**
 * RectangularRegionData is for rectangular shaped region where the geometry is closed together and
 * interpolation would be the lines of the rectangle.
 */
public class RectangularRegionData extends PolygonalRegionData {
    /**
     * Indices in the order updateVertices writes the corners: counterclockwise, starting at the
     * corner with negative x and y before rotation.
     */
    public static final int VERTEX_BL = 0;
    public static final int VERTEX_BR = 1;
    public static final int VERTEX_TR = 2;
    public static final int VERTEX_TL = 3;

    /**
     * Default constructor.
     */
    public RectangularRegionData() {
        // The parent first allocates four placeholder vertices, which updateVertices overwrites at
        // indices 0 to 3; width and height must already be set when it runs.
        super(4);
        this.mWidth = DEFAULT_WIDTH;
        this.mHeight = DEFAULT_HEIGHT;
        updateVertices();
    }

    public RectangularRegionData(
            final double lat,
            final double lng,
            final double bearingDeg,
            final double width,
            final double height) {
        super(lat, lng, bearingDeg, 4);

        this.mWidth = width;
        this.mHeight = height;
        updateVertices();
    }

    /**
     * Copy constructor.
     *
     * @param rhs - rectangle to copy.
     */
    public RectangularRegionData(@NotNull final RectangularRegionData rhs) {
        super(rhs);
        this.mWidth = rhs.mWidth;
        this.mHeight = rhs.mHeight;
        updateVertices();
    }

    @Override
    public synchronized boolean setPosition(final double lat, final double lng) {
        // RegionData.setPosition(GeoCoordinate2D) forwards to this lat/lng overload, so either
        // form rebuilds the corners.
        super.setPosition(lat, lng);
        updateVertices();
        return true;
    }

    @Override
    public synchronized boolean setBearingDeg(final double bearingDeg) {
        // The parent reduces the bearing into [0, 360) before the rebuild, e.g. −90 becomes 270.
        super.setBearingDeg(bearingDeg);
        updateVertices();
        return true;
    }

    public synchronized double getWidth() {
        return this.mWidth;
    }

    public synchronized double getHeight() {
        return this.mHeight;
    }

    public synchronized boolean setDimensions(final double width, final double height) {
        this.mWidth = width;
        this.mHeight = height;
        updateVertices();
        return true;
    }

    /**
     * Resets the Geometry to default values.
     */
    @Override
    public synchronized void reset() {
        setDimensions(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        setBearingDeg(0.0f);
        setPosition(DEFAULT_POSITION);
        updateVertices();
    }

    protected synchronized void updateVertices() {
        final double rad = getBearingRad();
        final double halfWidth = getWidth() * 0.5;
        final double halfHeight = getHeight() * 0.5;

        // Corners in meters relative to the center, in VERTEX_ order; the default 100 × 100 gives
        // (±50, ±50).
        final EquirectangularPoint corners[] = {
            new EquirectangularPoint(-halfWidth, -halfHeight),
            new EquirectangularPoint(halfWidth, -halfHeight),
            new EquirectangularPoint(halfWidth, halfHeight),
            new EquirectangularPoint(-halfWidth, halfHeight),
        };

        final EquirectangularProjection mapProjection = new EquirectangularProjection(getPosition());

        for (int i = 0; i < 4; ++i) {
            // Rotating by the negative bearing turns each corner clockwise: at bearing 90°, BR
            // moves from (50, −50) to (−50, −50) before fromMap converts it around the center.
            corners[i].rotate(-rad);
            final GeoCoordinate2D rotatedCorners = mapProjection.fromMap(corners[i]);
            setVertexAt(i, new GeoCoordinate2D(rotatedCorners));
        }
    }

    /**
     * Checks is input point is in the boundaries of the region.
     *
     * @param point - point to check in relation to the region.
     * @return true if the point is contained in the region.
     */
    @Override
    public synchronized boolean contains(@NotNull final GeoCoordinate2D point) {
        final EquirectangularPoint mapPoint =
                new EquirectangularProjection(getPosition()).fromGeo(point);
        // Rotating by +bearing undoes the clockwise turn, e.g. at 90° the map point (−50, −50)
        // returns to (50, −50), which counts as inside a 100 × 100 rectangle since the checks are
        // inclusive.
        mapPoint.rotate(getBearingRad());
        return (Math.abs(mapPoint.x) <= this.mWidth * 0.5
                        && Math.abs(mapPoint.y) <= this.mHeight * 0.5);
    }

    public synchronized GeoCoordinate2D getBottomLeft() {
        return getVertexAt(VERTEX_BL);
    }

    public synchronized GeoCoordinate2D getBottomRight() {
        return getVertexAt(VERTEX_BR);
    }

    public synchronized GeoCoordinate2D getTopRight() {
        return getVertexAt(VERTEX_TR);
    }

    public synchronized GeoCoordinate2D getTopLeft() {
        return getVertexAt(VERTEX_TL);
    }

    /**
     * Inclusive range: 20 and 2000 pass, 19.9 fails.
     */
    public boolean isHeightProper(final double height) {
        return (height <= DEFAULT_MAX_HEIGHT && height >= DEFAULT_MIN_HEIGHT);
    }

    public boolean isWidthProper(final double width) {
        return (width <= DEFAULT_MAX_WIDTH && width >= DEFAULT_MIN_WIDTH);
    }

    /**
     * Side lengths in meters, since updateVertices feeds their halves to the projection as map
     * offsets.
     */
    private volatile double mWidth;
    private volatile double mHeight;
    public static final double DEFAULT_WIDTH = 100.0;
    public static final double DEFAULT_HEIGHT = 100.0;
    public static final double DEFAULT_MIN_HEIGHT = 20.0;
    public static final double DEFAULT_MIN_WIDTH = 20.0;
    public static final double DEFAULT_MAX_HEIGHT = 2000.0;
    public static final double DEFAULT_MAX_WIDTH = 2000.0;
}
