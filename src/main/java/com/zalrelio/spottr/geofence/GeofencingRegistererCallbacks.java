package com.zalrelio.spottr.geofence;

import com.google.android.gms.common.ConnectionResult;

/**
 * Interface to be implementedby clients of the GeofencingRegisterer
 */
public interface GeofencingRegistererCallbacks {
    /**
     * Callback after client connects to the google api service
     */
    void onApiClientConnected();

    /**
     * Callback for when the client is unable to connect
     * @param result The connection result
     */
    void onApiClientConnectionFailed(ConnectionResult result);

    /**
     * Callback for when the client is suspended
     */
    void onApiClientSuspended();

    /**
     * Callback for when the geofences are registered successfully
     */
    void onGeofencesRegisteredSuccessful();
}
