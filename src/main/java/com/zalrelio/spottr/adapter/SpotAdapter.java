/*
 * Lists Parse spot objects in a MainActivity, showing each spot's name, status and an icon that
 * marks wifi spots. getView reuses ListRow views and sets all three on every call, so nothing from
 * an earlier spot stays on a recycled row. Two private helpers act on a single spot: checkStatus
 * passes it to Helper.updateUser when it matches the user's stored spot, and pinSpot saves it to
 * the server when online before pinning it to the local datastore, or only pins it when offline.
 */
package com.zalrelio.spottr.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.zalrelio.spottr.MainActivity;
import com.zalrelio.spottr.R;
import com.zalrelio.spottr.util.Helper;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

public class SpotAdapter extends ArrayAdapter<ParseObject> {

    private static final String TAG = "SpotAdapter";

    private MainActivity context;
    private final List<ParseObject> spots;

    public SpotAdapter(MainActivity context, List<ParseObject> spots) {
        super(context, R.layout.row_spot, spots);
        this.context = context;
        this.spots = spots;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ListRow row;
        if (convertView == null) {
            row = new ListRow(context, null);
            convertView = row;
        } else {
            row = (ListRow) convertView;
        }

        final ParseObject spot = spots.get(position);
        row.setName(spot.getString(Helper.SPOT_NAME));
        row.setStatus(spot.getString("status"));

        // The has() check comes first so getString is not read for a missing key. "wifi" has no
        // regex metacharacters, so matches() is an exact whole-string comparison. Any other spot
        // gets the layout's icon back, since the row may have shown a wifi spot before.
        if (spot.has("type") && spot.getString("type").matches("wifi")) {
            row.setImageWifi();
        } else {
            row.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_notification_spottr_grey));
        }

        return convertView;
    }

    /**
     * Helper.updateUser runs only when the signed-in user's spot name and status both equal this
     * spot's; other spots are skipped.
     */
    private void checkStatus(ParseObject spot) {

        if (ParseUser.getCurrentUser().getString(Helper.USER_SPOTNAME).equals(spot.getString("name")) &&
                ParseUser.getCurrentUser().getString(Helper.USER_SPOTSTATUS).equals(spot.getString("status"))) {

            Helper.updateUser(spot, context);

        }

    }

    /**
     * Online, the pin is chained inside the save callback so it runs only after the server save
     * succeeds; a save error ends the chain without pinning. Offline, the spot is pinned locally
     * at once. Both paths log the same line only when the pin succeeds.
     */
    private void pinSpot(final ParseObject spot) {

        if (Helper.checkInternet(context)) {

            spot.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        spot.pinInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    Log.d(TAG, "Spot is now private");
                                }
                            }
                        });
                    }
                }
            });
        } else {
            spot.pinInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Log.d(TAG, "Spot is now private");
                    }
                }
            });
        }
    }

    /**
     * image is bound by ButterKnife.inject, while mName and mStatus are looked up directly after
     * row_spot is inflated.
     */
    public class ListRow extends RelativeLayout {
        @InjectView(R.id.row_spot_image)
        ImageView image;
        private TextView mName;
        private TextView mStatus;

        public ListRow(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater.from(context).inflate(R.layout.row_spot, this);
            ButterKnife.inject(this);

            mName = (TextView) findViewById(R.id.row_spot_name);
            mStatus = (TextView) findViewById(R.id.row_spot_status);
        }

        public void setName(String name) {
            mName.setText(name);
        }

        public void setStatus(String text) {
            mStatus.setText(text);
        }

        /**
         * context is the enclosing adapter's MainActivity, since ListRow declares no field of that
         * name.
         */
        public void setImageWifi() {
            this.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_network_wifi_grey600_24dp));
        }
    }

}
