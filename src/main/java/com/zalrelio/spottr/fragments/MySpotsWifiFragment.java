/*
 * Gives each MainActivity one cached Wi-Fi tab fragment, whose spotType is "wifi".
 */
package com.zalrelio.spottr.fragments;

import com.zalrelio.spottr.MainActivity;

/**
 * The Wi-Fi tab of MySpotsFragment.
 */
public class MySpotsWifiFragment extends SpotListFragment {

    public static MySpotsWifiFragment get(MainActivity context) {
        if (context.mywifispotsFragment == null) {
            context.mywifispotsFragment = new MySpotsWifiFragment();
        }
        // Reassigned on every call, cached or new, so the fragment refers to the activity passed
        // last.
        context.mywifispotsFragment.context = context;
        return context.mywifispotsFragment;
    }

    @Override
    String spotType() {
        return "wifi";
    }
}
