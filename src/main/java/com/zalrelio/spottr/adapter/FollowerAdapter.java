/*
 * Shows the users on the from side of each Follow in a MainActivity list, one ListRow per Follow.
 * getView reuses rows when it can, and either collapses the row for a user with an empty name or
 * sets the name and the picture, which Helper.setImageView loads.
 */
package com.zalrelio.spottr.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrelio.spottr.MainActivity;
import com.zalrelio.spottr.R;
import com.zalrelio.spottr.util.Helper;

import de.hdodenhof.circleimageview.CircleImageView;

import greendao.Follow;
import greendao.User;

import java.util.List;

public class FollowerAdapter extends ArrayAdapter<Follow> {

    private MainActivity context;
    private final List<Follow> follows;
    private String TAG = "FollowerAdapter";

    public FollowerAdapter(MainActivity context, List<Follow> items) {
        super(context, R.layout.row_follower, items);
        this.context = context;
        this.follows = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Follow follow = follows.get(position);
        // user is dereferenced with no null check, so every Follow here must have a from user.
        User user = follow.getFrom();

        ListRow row;
        if (convertView == null) {
            row = new ListRow(context, null);
            convertView = row;
        } else {
            row = (ListRow) convertView;
        }

        if (user.getName().isEmpty()) {
            row.hide();
        } else {
            row.setName(user.getName());
            row.setImage(user);
        }

        return convertView;
    }

    /**
     * Row view holding direct references into the inflated row_follower layout; hide collapses all
     * four parts with GONE so the entry takes no height.
     */
    public class ListRow extends RelativeLayout {
        private TextView mName;
        private CircleImageView mImage;
        private RelativeLayout follower_box;
        private View divider;
        private Context context;

        public ListRow(Context context, AttributeSet attrs) {
            super(context, attrs);

            this.context = context;
            LayoutInflater.from(context).inflate(R.layout.row_follower, this);
            mImage = (CircleImageView) findViewById(R.id.row_follower_image);
            mName = (TextView) findViewById(R.id.row_follower_name);
            divider = findViewById(R.id.row_follower_divider);
            follower_box = (RelativeLayout) findViewById(R.id.row_follower_box);
        }

        public void setName(String name) {
            mName.setText(name);
        }

        public void hide() {
            mImage.setVisibility(View.GONE);
            mName.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            follower_box.setVisibility(View.GONE);
        }

        /**
         * Delegates loading to Helper.setImageView with the row's own context.
         */
        public void setImage(User parseUser) {
            Helper.setImageView(context, parseUser, mImage);
        }
    }
}
