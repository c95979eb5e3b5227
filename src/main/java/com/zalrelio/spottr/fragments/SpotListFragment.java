/*
 * Serves as the shared base of the spot tabs. A subclass supplies spotType and, through its static
 * get, the MainActivity context. onCreateView inflates a bare ListView. Each onResume queries the
 * local datastore for the current user's spots of that type and swaps in a new SpotAdapter. A spot
 * therefore shows up only once it has been pinned, as WifiActivity and SignInActivity.fetchSpots
 * do.
 */
package com.zalrelio.spottr.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.zalrelio.spottr.MainActivity;
import com.zalrelio.spottr.R;
import com.zalrelio.spottr.adapter.SpotAdapter;
import com.zalrelio.spottr.util.Helper;

import java.util.List;

/**
 * One tab of MySpotsFragment: the current user's spots of one type from the local datastore,
 * reloaded on every resume.
 */
abstract class SpotListFragment extends Fragment {
    private static final String TAG = "SpotListFragment";

    /**
     * Set by the subclasses' get methods before the fragment is shown. SpotAdapter is built with
     * it.
     */
    MainActivity context;
    ListView listView;

    abstract String spotType();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate(R.layout.fragment_myspots_list, container, false);
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ParseQuery<ParseObject> query = new ParseQuery<>(Helper.PARSEOBJ_SPOT);
        // Nothing is read from the server here. An unpinned spot stays invisible even if it was
        // saved remotely.
        query.fromLocalDatastore();
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.whereEqualTo(Helper.SPOT_TYPE, spotType());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> spots, ParseException e) {
                // isAdded drops results that arrive after the fragment has left its activity. Each
                // resume replaces the adapter rather than updating it.
                if (Helper.checkParseQueryError(TAG, e) && isAdded()) {
                    listView.setAdapter(new SpotAdapter(context, spots));
                }
            }
        });
    }
}
