/*
 * Runs on each firing of the repeating alarm set in MyBootreceiver and picks at most one way to
 * refresh the signed-in user's status. The prefs flags are tested in a fixed order: incognito,
 * custom status, wifi status, absence of a location status, and finally a stored location spot.
 * The first match wins. The incognito and custom-status branches only log, so either flag stops
 * any automatic update.
 */
package com.zalrelio.spottr.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

public class MyStartServiceReceiver extends BroadcastReceiver {
    private static final String TAG = "MyStartServiceReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (ParseUser.getCurrentUser() != null) {

            Log.d(TAG, "onReceieve");

            SharedPreferences prefs = context.getSharedPreferences(Helper.SHAREDPREFS, Context.MODE_PRIVATE);

            // if incognito is active, do nothing
            if (prefs.getBoolean(Helper.SHAREDPREFS_INCOGNITO, false)) {
                Log.d(TAG, "incognito is active");

                // if custom status is active, do nothing
            } else if (prefs.getBoolean(Helper.SHAREDPREFS_CUSTOMSTATUS_ACTIVE, false)) {
                Log.d(TAG, "custom status is active");

                // else, if active wifi status exists, update
            } else if (prefs.getBoolean(Helper.IS_WIFI_STATUS_ENABLED, false)) {
                Log.d(TAG, "wifi spot is active");
                Helper.checkWifiSpots(context);

                // else, does no status exist?
            } else if (!prefs.getBoolean(Helper.IS_LOCATION_STATUS_ENABLED, false)) {
                Log.d(TAG, "no wifi and location spot is active");

                // set default status
                Helper.updateStatusDefault(context);

                // evaluate if status can be changed to wifi spot
                Helper.checkWifiSpots(context);

                // else active location status must exists, ...
            } else {
                Log.d(TAG, "location spot is active");

                // ..update the user with the stored location spot
                String spotid = prefs.getString(Helper.LOCATION_SPOT_ID, "defaultkey");
                if (!spotid.matches("defaultkey")) {
                    final ParseQuery<ParseObject> query = new ParseQuery<>(Helper.PARSEOBJ_SPOT);
                    query.fromLocalDatastore();
                    // Looks the spot up by objectId in the local datastore only; an error or a
                    // null spot leaves the status unchanged.
                    query.getInBackground(spotid, new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject spot, ParseException e) {
                            if (Helper.checkParseQueryError(TAG, e)) {
                                if (spot != null) {
                                    Helper.updateUser(spot, context);
                                }
                            }
                        }
                    });
                }
            }
        }
    }
}
