// Stand-in for Google Play services' Marker (play-services-maps 17.0.0) on the test/start class path:
// keeps the state the app sets; remove() takes it off its map. Not Google's code.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Object> map;
    private LatLng position;
    private float rotation;
    private boolean visible;

    public Marker(MarkerOptions options, List<Object> map) {
        this.map = map;
        this.position = options.getPosition();
        this.rotation = options.getRotation();
        this.visible = options.isVisible();
    }

    public final void remove() {
        map.remove(this);
    }

    public final void setPosition(LatLng position) {
        this.position = position;
    }

    public final LatLng getPosition() {
        return position;
    }

    public final void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public final float getRotation() {
        return rotation;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return visible;
    }
}
