// Stand-in for Google Play services' Polyline (play-services-maps 17.0.0) on the test/start class path:
// keeps its points and colour; remove() takes it off its map. Not Google's code.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Object> map;
    private final List<LatLng> points;
    private final int color;

    public Polyline(PolylineOptions options, List<Object> map) {
        this.map = map;
        this.points = new ArrayList<>(options.getPoints());
        this.color = options.getColor();
    }

    public final void remove() {
        map.remove(this);
    }

    public final List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public final int getColor() {
        return color;
    }
}
