// Stand-in for Google Play services' Circle (play-services-maps 17.0.0) on the test/start class path:
// keeps its centre and radius; remove() takes it off its map. Not Google's code.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Object> map;
    private LatLng center;
    private double radius;

    public Circle(CircleOptions options, List<Object> map) {
        this.map = map;
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }

    public final void remove() {
        map.remove(this);
    }

    public final void setCenter(LatLng center) {
        this.center = center;
    }

    public final LatLng getCenter() {
        return center;
    }

    public final void setRadius(double radius) {
        this.radius = radius;
    }

    public final double getRadius() {
        return radius;
    }
}
