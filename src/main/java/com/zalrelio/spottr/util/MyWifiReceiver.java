/*
 * Re-evaluates wifi spots whenever its broadcast arrives, unless no user is signed in or incognito
 * or custom status is on.
 */
package com.zalrelio.spottr.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.parse.ParseUser;

public class MyWifiReceiver extends BroadcastReceiver {
    private static final String TAG = "MyWifiReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = context.getSharedPreferences(Helper.SHAREDPREFS, Context.MODE_PRIVATE);
        // Both flags default to false when absent, so a fresh install with a signed-in user checks
        // wifi.
        if (ParseUser.getCurrentUser() != null && !prefs.getBoolean(Helper.SHAREDPREFS_INCOGNITO, false) && !prefs.getBoolean(Helper.SHAREDPREFS_CUSTOMSTATUS_ACTIVE, false)) {
            Helper.checkWifiSpots(context);
        } else {
            Log.d(TAG, "incognito or custom status active");
        }
    }
}
