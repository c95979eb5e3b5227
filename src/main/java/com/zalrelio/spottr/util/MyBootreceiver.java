/*
 * Keeps geofences and the periodic status check in place after the device starts. On a boot
 * broadcast with a signed-in Parse user, onReceive creates a GeofencingRegisterer and makes this
 * receiver its callback. The geofencingRegisterer field is then shared by the later callbacks:
 * onApiClientConnected builds geofences from the user's stored non-wifi spots and hands them to
 * the registerer. A successful registration, or a query that yields nothing, then disconnects it.
 * Every broadcast this receiver gets also schedules a repeating alarm that fires
 * MyStartServiceReceiver.
 */
package com.zalrelio.spottr.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.Geofence;
import com.zalrelio.spottr.geofence.GeofencingRegisterer;
import com.zalrelio.spottr.geofence.GeofencingRegistererCallbacks;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class MyBootreceiver extends BroadcastReceiver implements GeofencingRegistererCallbacks {
    String TAG = "MyBootReceiver";

    /**
     * Set only on the boot path with a signed-in user; every callback below dereferences it, so
     * they rely on onReceive having set it first.
     */
    GeofencingRegisterer geofencingRegisterer;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MyBootReceiver", intent.getAction().toString());

        // Both must hold, since the spot query below filters on the current user; the alarm
        // further down is scheduled whatever the action or user.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED") && ParseUser.getCurrentUser() != null) {
            geofencingRegisterer = new GeofencingRegisterer(context);
            geofencingRegisterer.setGeofencingCallback(this);
            // registering Geofences is handled in onApiClientConnected callback
        }

        // Setup the AlarmManager to periodically evaluate the spots
        Intent myIntent = new Intent(context, MyStartServiceReceiver.class);
        // Request code 0 and the same target component give an equal PendingIntent each time, so a
        // later call replaces the existing alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // 1000 ms * 60 * 5 = 300000 ms, so the check repeats about every five minutes.
        int interval = 1000 * 60 * 5;
        // RTC_WAKEUP wakes the device, the first trigger is the current wall-clock time (so it
        // fires at once), and inexact repeating lets the system batch the later firings.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, pendingIntent);
    }

    @Override
    public void onApiClientConnected() {
        Log.d(TAG, "onApiClientConnected");

        // register all geofences with TRANSITION_ENTER and TRANSITION_EXIT
        ParseQuery<ParseObject> queryGeofences = new ParseQuery<>(Helper.PARSEOBJ_SPOT);
        queryGeofences.whereNotEqualTo("type", "wifi"); // get all types, except wifi
        queryGeofences.whereEqualTo("user", ParseUser.getCurrentUser());
        // Reads only objects pinned in the local datastore, so no network is needed this early
        // after boot.
        queryGeofences.fromLocalDatastore();
        queryGeofences.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (Helper.checkParseQueryError(TAG, e)) {
                    // On an error or an empty result nothing is registered, and the client is
                    // disconnected right away.
                    if (parseObjects != null && !parseObjects.isEmpty()) {
                        ArrayList<Geofence> geofences = new ArrayList<>();
                        for (ParseObject spot : parseObjects) {
                            // The spot's objectId becomes the request id, so each spot maps to one
                            // geofence; the radius is the spot's "radius" int in metres.
                            Geofence geofence = new Geofence.Builder()
                                    .setRequestId(spot.getObjectId())
                                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                                    .setCircularRegion(spot.getParseGeoPoint("location").getLatitude(), spot.getParseGeoPoint("location").getLongitude(), spot.getInt("radius"))
                                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                    .build();
                            geofences.add(geofence);
                        }
                        geofencingRegisterer.registerGeofences(geofences);
                        // Returning skips the disconnect below; the client stays open until
                        // onGeofencesRegisteredSuccessful closes it.
                        return;
                    }
                }
                geofencingRegisterer.disconnect();
            }
        });
    }

    @Override
    public void onGeofencesRegisteredSuccessful() {
        Log.d(TAG, "onGeofencesRegisteredSuccessful");
        geofencingRegisterer.disconnect();
    }

    @Override
    public void onApiClientSuspended() {
        Log.d(TAG, "onApiClientSuspended");
    }

    @Override
    public void onApiClientConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection is only logged; the registerer is not disconnected here.
        Log.d(TAG, "onApiClientConnectionFailed " + connectionResult.toString());
    }
}
