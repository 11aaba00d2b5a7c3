// Stand-in for Google Play services' GroundOverlay (play-services-maps 17.0.0) on the test/start class path:
// an image laid on the ground at a position with a size in metres. Not Google's code.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final List<Object> map;
    private LatLng position;
    private float width;
    private float height;
    private float bearing;
    private boolean visible;

    public GroundOverlay(GroundOverlayOptions options, List<Object> map) {
        this.map = map;
        this.position = options.getLocation();
        this.width = options.getWidth();
        this.height = options.getHeight();
        this.bearing = options.getBearing();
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

    public final void setDimensions(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public final void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return visible;
    }
}
