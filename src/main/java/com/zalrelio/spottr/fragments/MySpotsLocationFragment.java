/*
 * Supplies the location tab. spotType "location" narrows the base class's local query. A row tap
 * opens LocationSpotActivity on that spot, passing only its object id.
 */
package com.zalrelio.spottr.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.parse.ParseObject;
import com.zalrelio.spottr.LocationSpotActivity;
import com.zalrelio.spottr.MainActivity;

/**
 * The location tab of MySpotsFragment; a row opens its spot in LocationSpotActivity for editing.
 */
public class MySpotsLocationFragment extends SpotListFragment {

    /**
     * Same per-activity caching as the other fragments; the context is refreshed on every call.
     */
    public static MySpotsLocationFragment get(MainActivity context) {
        // The instance lives in a MainActivity field. Later calls return the same fragment instead
        // of a new one.
        if (context.mylocationspotsFragment == null) {
            context.mylocationspotsFragment = new MySpotsLocationFragment();
        }
        context.mylocationspotsFragment.context = context;
        return context.mylocationspotsFragment;
    }

    @Override
    String spotType() {
        return "location";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // listView is set in the base class's onCreateView, so it is not null once
        // super.onViewCreated has run.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because the base class builds SpotAdapter over the ParseObject
                // list returned by its query.
                ParseObject spot = (ParseObject) parent.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), LocationSpotActivity.class);
                intent.putExtra(LocationSpotActivity.ARG_ID, spot.getObjectId());
                startActivity(intent);
            }
        });
    }
}
