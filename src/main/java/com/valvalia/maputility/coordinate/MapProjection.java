package com.valvalia.maputility.coordinate;

/**
 * Interface for conversions between two different coordinate systems.
 *
 * @param <G> A geographical coordinate
 * @param <M> A projected coordinate in the map
 */
public interface MapProjection<G, M> {
    /**
     * Converts from a map coordinate to a geographical coordinate.
     *
     * @param point - projected coordinate in the map
     * @return converted geographical coordinate position.
     */
    G fromMap(M point);

    /**
     * Converts from a geographical coordinate to a projected map coordinate.
     *
     * @param position - geographical coordinate
     * @return converted projected coordinate on the map
     */
    M fromGeo(G position);
}
