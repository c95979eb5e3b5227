/*
 * Wraps a GoogleApiClient for the location API. The constructor builds the client and starts
 * connecting at once. Connection events reach the optional GeofencingRegistererCallbacks only if
 * one is set when they arrive; otherwise they are dropped. registerGeofences, removeGeofences and
 * checkLocationSettings all call through this client, so they belong after onApiClientConnected
 * and before disconnect. Every registered geofence shares one PendingIntent aimed at
 * GeofencingReceiver. checkLocationSettings drives LocationSpotActivity, either straight to its
 * map or through the system dialog whose answer returns with REQUEST_CHECK_SETTINGS.
 */
package com.zalrelio.spottr.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.zalrelio.spottr.LocationSpotActivity;

import java.util.List;

/**
 * Connects to the Play services location API and adds or removes geofences whose transitions go
 * to GeofencingReceiver. The client's callbacks are handed on to the GeofencingRegistererCallbacks.
 */
public class GeofencingRegisterer implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "GeofencingRegisterer";

    /** The request code LocationSpotActivity.onActivityResult checks. */
    public static final int REQUEST_CHECK_SETTINGS = 123;

    private final Context context;
    private final GoogleApiClient googleApiClient;
    /**
     * Can be null, and every use checks for that. Success, connected, suspended and failed events
     * go here, while a failed registration is only logged.
     */
    private GeofencingRegistererCallbacks callback;

    public GeofencingRegisterer(Context context) {
        this.context = context;
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect returns before the connection exists; onConnected reports it later.
        googleApiClient.connect();
    }

    public void setGeofencingCallback(GeofencingRegistererCallbacks callback) {
        this.callback = callback;
    }

    public void registerGeofences(List<Geofence> geofences) {
        // All geofences in the list go into one request, so they succeed or fail together.
        GeofencingRequest request = new GeofencingRequest.Builder().addGeofences(geofences).build();
        LocationServices.GeofencingApi.addGeofences(googleApiClient, request, getGeofencePendingIntent())
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        // Only success reaches the callback. A failure leaves just a log line with
                        // the status code.
                        if (status.isSuccess()) {
                            if (callback != null) callback.onGeofencesRegisteredSuccessful();
                        } else {
                            Log.e(TAG, "registering geofences failed: " + status.getStatusCode());
                        }
                    }
                });
    }

    public void removeGeofences(List<String> geofenceIds) {
        // The ids are the request ids the geofences were built with. No result is read, so a
        // failed removal goes unnoticed here.
        LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofenceIds);
    }

    public void disconnect() {
        googleApiClient.disconnect();
    }

    /**
     * Shows the map when location is on; otherwise asks the user to turn it on, and the answer
     * comes back to the activity's onActivityResult with REQUEST_CHECK_SETTINGS.
     */
    public void checkLocationSettings(final LocationSpotActivity activity) {
        // Asks whether the current settings can serve high-accuracy location requests.
        LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY))
                .build();
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, request)
                .setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(LocationSettingsResult result) {
                        Status status = result.getStatus();
                        // Any other status, such as settings that cannot be changed, neither opens
                        // the map nor shows a prompt.
                        if (status.getStatusCode() == LocationSettingsStatusCodes.SUCCESS) {
                            activity.requestMap();
                        } else if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                            try {
                                // Shows the system dialog. The user's answer arrives in the
                                // activity's onActivityResult, not here.
                                status.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                Log.e(TAG, "location settings resolution failed", e);
                            }
                        }
                    }
                });
    }

    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(context, GeofencingReceiver.class);
        // A fixed request code 0 with FLAG_UPDATE_CURRENT gives every registration the same
        // PendingIntent. getService means GeofencingReceiver is started as a service.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Connection events are only forwarded; this class keeps no connection state of its own.
        if (callback != null) callback.onApiClientConnected();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (callback != null) callback.onApiClientSuspended();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (callback != null) callback.onApiClientConnectionFailed(result);
    }
}
