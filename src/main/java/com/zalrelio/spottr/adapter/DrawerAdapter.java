/*
 * Supplies the navigation drawer's entries, one ListRow per string, each showing the label and an
 * icon chosen by comparing the label with the drawer string resources. Rows are inflated from
 * row_drawer and their name and image fields are bound through ButterKnife. getView builds a row
 * on first use and otherwise relabels the recycled row and picks its icon again.
 */
package com.zalrelio.spottr.adapter;

import android.content.Context;
import android.util.AttributeSet;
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
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;

public class DrawerAdapter extends ArrayAdapter<String> {

    private static final String TAG = "SpotAdapter";
    private MainActivity context;
    private final ArrayList<String> strings;

    /**
     * The row_spot id passed to the superclass is not what rows use; getView builds every row from
     * row_drawer itself.
     */
    public DrawerAdapter(MainActivity context, ArrayList<String> strings) {
        super(context, R.layout.row_spot, strings);
        this.context = context;
        this.strings = strings;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ListRow row;
        // A new row gets its text and icon when it is built; a recycled one gets them here.
        if (convertView == null) {
            row = new ListRow(context, null, strings.get(position));
            convertView = row;
        } else {
            row = (ListRow) convertView;
            row.name.setText(strings.get(position));
            row.setImage(strings.get(position));
        }

        return convertView;
    }

    /**
     * Calls Helper.updateUser with the spot only when both the signed-in user's stored spot name
     * and status equal the spot's name and status; the current user and both of its fields must be
     * non-null for the equals calls.
     */
    private void checkStatus(ParseObject spot) {

        if (ParseUser.getCurrentUser().getString(Helper.USER_SPOTNAME).equals(spot.getString("name")) &&
                ParseUser.getCurrentUser().getString(Helper.USER_SPOTSTATUS).equals(spot.getString("status"))) {

            Helper.updateUser(spot, context);

        }

    }

    public class ListRow extends RelativeLayout {
        @InjectView(R.id.row_drawer_text) TextView name;
        @InjectView(R.id.row_drawer_image) ImageView image;

        public ListRow(Context context, AttributeSet attrs, String s) {
            super(context, attrs);
            LayoutInflater.from(context).inflate(R.layout.row_drawer, this);
            // Fills name and image from the inflated row_drawer before they are used below.
            ButterKnife.inject(this);

            name.setText(s);
            setImage(s);
        }

        /**
         * Each resource string is used as a regular expression that must match the whole label; a
         * label matching none of the four leaves the current icon in place. context here is the
         * enclosing adapter's activity.
         */
        public void setImage(String s) {
            if (s.matches(context.getResources().getString(R.string.drawer_feed))) {
                image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_format_list_bulleted_grey600_24dp));
            } else if (s.matches(context.getResources().getString(R.string.drawer_followers))) {
                image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_people_grey600_24dp));
            } else if (s.matches(context.getResources().getString(R.string.drawer_spots))) {
                image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_notification_spottr_grey));
            } else if (s.matches(context.getResources().getString(R.string.drawer_profile))) {
                image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_person_grey600_24dp));
            }
        }

    }

}
