/*
 * Re-registers all geofences when its broadcast arrives, but only for a signed-in user with
 * incognito off. onReceive stores a new GeofencingRegisterer in a field and sets this receiver as
 * its callback. On connect, the callback delegates registration to Helper.registerAllGeofences,
 * and on success it disconnects.
 */
package com.zalrelio.spottr.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.zalrelio.spottr.geofence.GeofencingRegisterer;
import com.zalrelio.spottr.geofence.GeofencingRegistererCallbacks;
import com.parse.ParseUser;

public class MyLocationReceiver extends BroadcastReceiver implements GeofencingRegistererCallbacks {
    private static final String TAG = "MyLocationReceiver";

    GeofencingRegisterer geofencingRegisterer;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(Helper.SHAREDPREFS, Context.MODE_PRIVATE);
        // The incognito flag defaults to false when absent, so a user who never toggled it gets
        // re-registration.
        if (ParseUser.getCurrentUser() != null && !prefs.getBoolean(Helper.SHAREDPREFS_INCOGNITO, false)) {
            // register all geofences again
            geofencingRegisterer = new GeofencingRegisterer(context);
            geofencingRegisterer.setGeofencingCallback(this);
        }
    }

    @Override
    public void onApiClientConnected() {
        Log.d(TAG, "onApiClientConnected");
        // register all geofences
        Helper.registerAllGeofences(geofencingRegisterer);
    }

    @Override
    public void onGeofencesRegisteredSuccessful() {
        Log.d(TAG, "onGeofencesRegisteredSuccessful");
        // The registered geofences remain with the system after this disconnect.
        geofencingRegisterer.disconnect();
    }

    @Override
    public void onApiClientSuspended() {
        Log.d(TAG, "onApiClientSuspended");
    }

    @Override
    public void onApiClientConnectionFailed(ConnectionResult connectionResult) {
        // Failure is only logged; no retry and no disconnect.
        Log.d(TAG, "onApiClientConnectionFailed " + connectionResult.toString());
    }
}
