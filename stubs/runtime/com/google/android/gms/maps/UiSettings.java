// Stand-in for Google Play services' UiSettings (play-services-maps 17.0.0) on the test/start class
// path: keeps the switches the app sets; the stand-in map has no controls or gestures. Not Google's code.
package com.google.android.gms.maps;

import java.util.HashMap;
import java.util.Map;

public final class UiSettings {
    private final Map<String, Boolean> switches = new HashMap<>();

    UiSettings() {
    }

    public final void setZoomControlsEnabled(boolean enabled) {
        switches.put("zoomControls", enabled);
    }

    public final void setCompassEnabled(boolean enabled) {
        switches.put("compass", enabled);
    }

    public final void setMyLocationButtonEnabled(boolean enabled) {
        switches.put("myLocationButton", enabled);
    }

    public final void setIndoorLevelPickerEnabled(boolean enabled) {
        switches.put("indoorLevelPicker", enabled);
    }

    public final void setScrollGesturesEnabled(boolean enabled) {
        switches.put("scrollGestures", enabled);
    }

    public final void setZoomGesturesEnabled(boolean enabled) {
        switches.put("zoomGestures", enabled);
    }

    public final void setTiltGesturesEnabled(boolean enabled) {
        switches.put("tiltGestures", enabled);
    }

    public final void setRotateGesturesEnabled(boolean enabled) {
        switches.put("rotateGestures", enabled);
    }

    public final void setMapToolbarEnabled(boolean enabled) {
        switches.put("mapToolbar", enabled);
    }
}
