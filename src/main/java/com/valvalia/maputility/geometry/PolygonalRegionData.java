package com.valvalia.maputility.geometry;

import com.valvalia.maputility.coordinate.GeoCoordinate2D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * PolygonalRegionData is for any closed shape defined by a list of vertices.
 */
public abstract class PolygonalRegionData extends RegionData {
    /**
     * Assigned only in constructors. Element access goes through this synchronized list and
     * methods that lock on this object.
     */
    @NotNull
    private volatile List<GeoCoordinate2D> mVertices;

    /**
     * Creates a polygon with the given number of vertices, all at (0, 0).
     */
    public PolygonalRegionData(final int numVertices) {
        // Vertices start as (0, 0) placeholders for subclasses to fill in. A negative numVertices
        // makes ArrayList throw IllegalArgumentException.
        final List<GeoCoordinate2D> vertices = new ArrayList<>(numVertices);
        for (int v = 0; v < numVertices; ++v) {
            vertices.add(new GeoCoordinate2D(0.0f, 0.0f));
        }
        this.mVertices = Collections.synchronizedList(vertices);
    }

    public PolygonalRegionData(
            final double lat,
            final double lng,
            final double bearingDeg,
            final int numVertices) {
        super(lat, lng, bearingDeg);

        final List<GeoCoordinate2D> vertices = new ArrayList<>(numVertices);
        for (int v = 0; v < numVertices; ++v) {
            vertices.add(new GeoCoordinate2D(0.0f, 0.0f));
        }
        this.mVertices = Collections.synchronizedList(vertices);
    }

    /**
     * Copy constructor.
     *
     * @param rhs - polygon to copy.
     */
    public PolygonalRegionData(@NotNull final PolygonalRegionData rhs) {
        super(rhs);
        // Copies the list so later set calls on one polygon do not reach the other. The element
        // objects themselves are shared with rhs.
        this.mVertices =
                Collections.synchronizedList(new ArrayList<GeoCoordinate2D>(rhs.mVertices));
    }

    /**
     * Converts input index into a valid value within the geometry range.
     *
     * @param index - index of interest
     * @return index within the current valid length
     */
    public synchronized int toValidIndex(final int index) {
        final int length = this.mVertices.size();
        // An empty polygon has no valid index, so every vertex lookup fails here.
        if (length <= 0) {
            throw new IndexOutOfBoundsException("Illegal index " + index);
        }
        // Java's % keeps the sign. For length 4, index -1 gives ((-1 % 4) + 4) % 4 = 3 and index 9
        // gives 1, so any int maps into [0, length).
        return ((index % length) + length) % length;
    }

    /**
     * Gets all the polygon vertices.
     *
     * @return vertices in the polygon
     */
    @NotNull
    protected synchronized List<GeoCoordinate2D> getVertices() {
        // Returns the live list, so subclasses edit the vertices directly.
        return this.mVertices;
    }

    /**
     * Gets an unmodifiable view of all the vertices in the geometry.
     *
     * @return unmodifiable view of vertices in the geometry
     */
    public synchronized List<GeoCoordinate2D> getUnmodifiableVertices() {
        // A read-only view, not a copy, so later setVertexAt changes show through it.
        return Collections.unmodifiableList(this.mVertices);
    }

    /**
     * Gets the vertex at the input index. Handles any integer index input.
     *
     * @param index - index of interest
     * @return point in the polygon
     */
    @NotNull
    public synchronized GeoCoordinate2D getVertexAt(final int index) {
        return this.mVertices.get(toValidIndex(index));
    }

    /**
     * Sets the vertex to a position in the geometry at the index. Handles any integer index input.
     *
     * @param index  - valid index
     * @param vertex - position for the vertex
     * @return true if set succeeded
     */
    public synchronized boolean setVertexAt(
            final int index,
            @NotNull final GeoCoordinate2D vertex) {
        // Out-of-range indices wrap as in getVertexAt, and the method always reports true.
        this.mVertices.set(toValidIndex(index), new GeoCoordinate2D(vertex));
        return true;
    }
}
