// Stand-in for Google Play services' Polygon (play-services-maps 17.0.0) on the test/start class path:
// keeps its outline and holes; remove() takes it off its map. Not Google's code.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Object> map;
    private final List<LatLng> points;
    private final List<List<LatLng>> holes;

    public Polygon(PolygonOptions options, List<Object> map) {
        this.map = map;
        this.points = new ArrayList<>(options.getPoints());
        this.holes = new ArrayList<>(options.getHoles());
    }

    public final void remove() {
        map.remove(this);
    }

    public final List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public final List<List<LatLng>> getHoles() {
        return new ArrayList<>(holes);
    }
}
