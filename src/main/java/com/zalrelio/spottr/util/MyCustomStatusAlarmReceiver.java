/*
 * Ends a custom status when its alarm fires, for a signed-in user. It clears the custom-status
 * flag and re-evaluates wifi spots at once. It then starts a GeofencingRegisterer whose connect
 * callback registers all geofences through Helper and whose success callback disconnects it. The
 * public geofencingRegisterer field carries the registerer from onReceive to those callbacks.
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

public class MyCustomStatusAlarmReceiver extends BroadcastReceiver implements GeofencingRegistererCallbacks {
    private static final String TAG = "MyCustomStatusAlarm";
    public GeofencingRegisterer geofencingRegisterer;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ParseUser.getCurrentUser() != null) {
            SharedPreferences prefs = context.getSharedPreferences(Helper.SHAREDPREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(Helper.SHAREDPREFS_CUSTOMSTATUS_ACTIVE, false);
            // commit writes synchronously, so the cleared flag is stored before the wifi check
            // runs; MyStartServiceReceiver and MyWifiReceiver read this flag to decide whether to
            // act.
            editor.commit(); // all custom spots should be deactivated

            // evaluate the wifi spots
            Helper.checkWifiSpots(context);

            // re-register Geofences
            geofencingRegisterer = new GeofencingRegisterer(context);
            // Nothing is registered here; registration waits for onApiClientConnected.
            geofencingRegisterer.setGeofencingCallback(this);
        }
    }

    @Override
    public void onApiClientConnected() {
        // register all geofences
        Helper.registerAllGeofences(geofencingRegisterer);
    }

    @Override
    public void onGeofencesRegisteredSuccessful() {
        Log.d(TAG, "all geofences registered again");
        // The geofences stay with the system after the client disconnects.
        geofencingRegisterer.disconnect();
    }

    /**
     * Suspension and connection failure are ignored, and the registerer stays connected or pending
     * on those paths.
     */
    @Override
    public void onApiClientSuspended() {
    }

    @Override
    public void onApiClientConnectionFailed(ConnectionResult connectionResult) {
    }
}
