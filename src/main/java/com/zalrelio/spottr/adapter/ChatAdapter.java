/*
 * Renders the followed users for a MainActivity, one recycled ListRow per Follow, showing the
 * followed user's name, the spot shown for them, their picture and an unread-message badge.
 * getView picks what each row shows from the Follow and its target User, then drives the row only
 * through ListRow's setters and its hide, show and disableCount calls. Rows whose follow is
 * forbidden, or whose target user is missing or unnamed, are collapsed in place rather than
 * dropped from the list.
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

import com.zalrelio.spottr.MainActivity;
import com.zalrelio.spottr.R;
import com.zalrelio.spottr.util.Helper;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import greendao.Follow;
import greendao.Message;
import greendao.MessageRepository;
import greendao.User;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends ArrayAdapter<Follow> {

    private MainActivity context;
    private final List<Follow> items;
    private String TAG = "ChatAdapter";

    /**
     * items is the same list handed to ArrayAdapter, so getView reads the same entries the
     * superclass counts.
     */
    public ChatAdapter(MainActivity context, List<Follow> items) {
        super(context, R.layout.row_feed, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Follow follow = items.get(position);
        User user = follow.getTo();

        ListRow row;
        // convertView is a view this adapter returned before, so the cast to ListRow holds; every
        // branch below must reset whatever a previous follow left on the row.
        if (convertView == null) {
            row = new ListRow(context, null);
            convertView = row;
        } else {
            row = (ListRow) convertView;
        }

        if (follow.getForbidden()) {
            row.hide();
        } else {

            if (user != null && !user.getName().isEmpty() ) {
                // A reused row may have been hidden for another follow.
                row.show();

                // The blacklist is a JSON array of objects that each carry an "id"; if any id
                // equals the user's current spot, the row falls back to the user's default spot
                // name and status. Example: blacklist [{"id":"a"},{"id":"b"}] with user spot "b"
                // sets isBlackList on the second entry and stops.
                boolean isBlackList = false;
                String blacklist = follow.getBlacklist();
                try {
                    JSONArray jsArray = new JSONArray(blacklist);
                    for (int i = 0; i < jsArray.length(); i++) {
                        JSONObject json = jsArray.getJSONObject(i);
                        String spotid = json.getString("id");
                        if (spotid.equals(user.getSpot())) {
                            isBlackList = true;
                            break;
                        }
                    }
                } catch (JSONException e) {
                    // On malformed JSON the trace is printed and isBlackList stays false, since
                    // the loop breaks as soon as it becomes true.
                    e.printStackTrace();
                }

                if (isBlackList) {
                    row.setName(user.getName() + "@" + user.getDefspotname());
                    row.setmStatus(user.getDefspotstatus());
                } else {
                    row.setName(user.getName() + "@" + user.getSpotname());
                    row.setmStatus(user.getSpotstatus());
                }

                // setCount replaces the status text set just above with a preview of the last
                // message, so it must run after setmStatus. The lookup passes the followed user's
                // id and the signed-in Parse user's object id.
                int count = follow.getMessageCount();
                if (count > 0) {
                    Message m = MessageRepository.getLastMessageFromThisUser(context, user.getId(), ParseUser.getCurrentUser().getObjectId());
                    row.setCount(count, m);
                } else {
                    row.disableCount();
                }

                row.setImage(user);

            } else {
                row.hide();
            }

        }


        return convertView;
    }

    /**
     * Row view that inflates row_feed into itself and keeps references to its parts, so getView
     * can update a recycled row without searching the hierarchy again.
     */
    public class ListRow extends RelativeLayout {
        private TextView mName;
        private TextView mStatus;
        private RelativeLayout feed_box;
        private CircleImageView mImage;
        private View divider;
        private TextView count;
        private ImageView arrow;
        private Context context;

        public ListRow(Context context, AttributeSet attrs) {
            super(context, attrs);

            this.context = context;
            LayoutInflater.from(context).inflate(R.layout.row_feed, this);
            mStatus = (TextView) findViewById(R.id.row_feed_status);
            mImage = (CircleImageView) findViewById(R.id.row_feed_image);
            mName = (TextView) findViewById(R.id.row_feed_spot);
            divider = findViewById(R.id.row_feed_divider);
            feed_box = (RelativeLayout) findViewById(R.id.row_feed_box);
            count = (TextView) findViewById(R.id.row_feed_count);
            arrow = (ImageView) findViewById(R.id.row_feed_arrow);
        }

        /**
         * Shows the badge and arrow, writes count as text, and puts the message text into the
         * status line, cut to its first 20 characters plus "..." when longer: a 26-character
         * message becomes 23 characters. m must not be null.
         */
        public void setCount(int count, Message m) {
            this.count.setVisibility(View.VISIBLE);
            this.arrow.setVisibility(View.VISIBLE);

            String text = m.getText();
            if (text.length() > 20){
                text = text.substring(0, 20);
                text += "...";
            }

            setmStatus(text);
            this.count.setText(count + "");
        }

        public void setName(String name) {
            mName.setText(name);
        }

        public void setmStatus(String status) {
            mStatus.setText(status);
        }

        /**
         * Collapses the row's parts with GONE so a hidden follow takes no height in the list.
         */
        public void hide() {
            mImage.setVisibility(View.GONE);
            mName.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            feed_box.setVisibility(View.GONE);
            mStatus.setVisibility(View.GONE);
            count.setVisibility(View.GONE);
        }

        public void setImage(User parseUser) {
            Helper.setImageView(context, parseUser, mImage);
        }

        /**
         * Restores the parts hide collapses except the badge; getView follows show with setCount
         * or disableCount, which decide the badge and arrow.
         */
        public void show() {
            mImage.setVisibility(View.VISIBLE);
            mName.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            feed_box.setVisibility(View.VISIBLE);
            mStatus.setVisibility(View.VISIBLE);
        }

        public void disableCount() {
            arrow.setVisibility(View.GONE);
            count.setVisibility(View.GONE);
        }
    }

}
