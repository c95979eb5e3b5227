/*
 * Lists the user's follows on the widget configuration screen, each with a name, a picture and a
 * checkbox that marks whether that follow appears in the widget. getView inflates a fresh row for
 * every position, fills it from the Follow's target User, and ties the checkbox to the Follow so
 * each toggle is written straight back through FollowRepository.
 */
package com.zalrelio.spottr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalrelio.spottr.R;
import com.zalrelio.spottr.util.Helper;
import com.zalrelio.spottr.widget.ConfigActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import greendao.Follow;
import greendao.FollowRepository;
import greendao.User;

import java.util.List;

public class ConfigWidgetAdapter extends ArrayAdapter<Follow> {

    private ConfigActivity context;
    private final List<Follow> follows;
    private String TAG = "ConfigWidgetAdapter";

    public ConfigWidgetAdapter(ConfigActivity context, List<Follow> items) {
        super(context, R.layout.row_config_widget, items);
        this.context = context;
        this.follows = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No convertView reuse: each call inflates a new row, so no checked state or listener from
        // another position can carry over.
        View rowView = inflater.inflate(R.layout.row_config_widget, parent, false);

        final Follow follow = follows.get(position);
        User user = follow.getTo();

        TextView name = (TextView) rowView.findViewById(R.id.row_config_widget_name);
        CircleImageView image = (CircleImageView) rowView.findViewById(R.id.row_config_widget_image);
        CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.row_config_widget_checkbox);

        // A forbidden follow, or one whose user is not stored, is collapsed, as in the feed.
        if (follow.getForbidden() || user == null) {
            name.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
            checkbox.setVisibility(View.GONE);
        } else {

            name.setText(user.getName());

            // The saved flag is applied before the listener is attached, so restoring it does not
            // trigger a write.
            if (follow.getWidget()) {
                checkbox.setChecked(true);
            }

            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // follow is the final entry captured for this position; each toggle updates it
                    // and persists it at once, with no separate save step.
                    follow.setWidget(isChecked);
                    FollowRepository.insertOrUpdate(context, follow);

                }
            });

            Helper.setImageView(context, user, image);

        }

        return rowView;
    }
}
