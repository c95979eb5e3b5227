/*
 * Keeps a location-status flag and the current spot id in shared preferences, driven by geofence
 * transitions. On entry, unless incognito is set, the first triggering geofence id is looked up as
 * a spot in the Parse local datastore. When Helper.checkParseQueryError accepts that result, the
 * flag and spot id are stored, and the spot is pushed to the user only if Wi-Fi status isn't
 * enabled. Exit and errors both clear the flag and, under the same Wi-Fi condition, reset the
 * user's status to default.
 */
package com.zalrelio.spottr.geofence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalrelio.spottr.util.Helper;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Class extends ReceiveGeofenceTransitionIntentService to be reciever for geofence enter & exit calls
 */
public class GeofencingReceiver extends ReceiveGeofenceTransitionIntentService {

    String TAG = "GeofenceReicever";


    /**
     * The service itself serves as the context for preferences and Helper calls.
     */
    Context context = this;

    @Override
    protected void onEnteredGeofences(String[] triggeringGeofencesIds) {
        Log.d(GeofencingReceiver.class.getName(), "onEnter ");
        final SharedPreferences sharedPreferences = context.getSharedPreferences(Helper.SHAREDPREFS, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();


        // Only the first id is used when several geofences fire together; an empty array skips the
        // lookup.
        if (sharedPreferences.getBoolean(Helper.SHAREDPREFS_INCOGNITO, false) == false && triggeringGeofencesIds.length > 0) {
            String id = triggeringGeofencesIds[0];
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Helper.PARSEOBJ_SPOT);
            // Only locally stored objects are searched, so geofence ids must equal object ids of
            // spots already in the local datastore.
            query.fromLocalDatastore();
            query.getInBackground(id, new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject spot, ParseException e) {
                        if (Helper.checkParseQueryError(TAG, e)) {
                            editor.putBoolean(Helper.IS_LOCATION_STATUS_ENABLED, true);
                            editor.putString(Helper.LOCATION_SPOT_ID, spot.getObjectId());
                            editor.commit();

                            // An enabled Wi-Fi status takes precedence, so location only updates
                            // the user when Wi-Fi status is off.
                            if (sharedPreferences.getBoolean(Helper.IS_WIFI_STATUS_ENABLED, false) == false) {
                                Helper.updateUser(spot, context);
                            }
                        }
                    }
            });
        }
    }

    @Override
    protected void onExitedGeofences(String[] triggeringGeofencesIds) {
        Log.d(GeofencingReceiver.class.getName(), "onExit");
        SharedPreferences sharedPreferences = context.getSharedPreferences(Helper.SHAREDPREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(Helper.IS_LOCATION_STATUS_ENABLED, false);
        editor.commit();
        if (sharedPreferences.getBoolean(Helper.IS_WIFI_STATUS_ENABLED, false) == false) {
            Helper.updateStatusDefault(context);
        }
    }

    @Override
    protected void onError(int error) {
        // An error is handled the same as leaving the geofence.
        Log.e(GeofencingReceiver.class.getName(), "Error: " + error);
        SharedPreferences sharedPreferences = context.getSharedPreferences(Helper.SHAREDPREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(Helper.IS_LOCATION_STATUS_ENABLED, false);
        editor.commit();
        if (sharedPreferences.getBoolean(Helper.IS_WIFI_STATUS_ENABLED, false) == false) {
            Helper.updateStatusDefault(context);
        }
    }

}
