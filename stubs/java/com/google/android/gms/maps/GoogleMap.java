// Stand-in for the Google Maps renderer: a map that keeps its markers, circles, camera, my-location
// flag and listeners, and draws nothing. While my-location is on it reports the device position
// (FusedLocationApi.setMockLocation) to its my-location listener.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private static final List<GoogleMap> locating = new ArrayList<>();

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng cameraTarget;
    private float cameraZoom;
    private boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;

    /** Called by the location stand-in with each new device position. */
    public static void onDeviceLocationChanged(Location location) {
        for (GoogleMap map : new ArrayList<>(locating)) {
            map.reportLocation(location);
        }
    }

    private void reportLocation(Location location) {
        if (myLocationEnabled && myLocationChangeListener != null && location != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No location permission is checked here; Google Maps throws SecurityException when it is
        // missing.
        myLocationEnabled = enabled;
        locating.remove(this);
        if (enabled) {
            locating.add(this);
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
        reportLocation(LocationServices.FusedLocationApi.getLastLocation(null));
    }

    /** A tap on the map at this point. */
    public void click(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public void clear() {
        markers.clear();
        circles.clear();
    }

    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        // The camera takes the target and zoom at once, while Google Maps moves it over time.
        cameraZoom = update.zoom;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }
}
