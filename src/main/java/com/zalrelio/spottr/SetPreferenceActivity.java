package com.zalrelio.spottr;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The notification preferences that Helper and MyPushReceiver read from the default
 * SharedPreferences.
 */
public class SetPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
