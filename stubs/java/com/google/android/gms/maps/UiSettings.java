// Stand-in for the Google Maps renderer: the map's gesture and control switches.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean rotateGestures = true;
    private boolean zoomControls = true;

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }
}
