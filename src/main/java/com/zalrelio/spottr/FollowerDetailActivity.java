/*
 * Shows one follow relation: the follower's picture and name, a checkbox that marks the follow as
 * forbidden, and a button that opens a dialog for choosing which of the current user's spots are
 * blacklisted for this follower. onResume loads the Follow named by the "id" intent extra from the
 * local repository and fills the views. It also parses the stored blacklist into blacklistIds and
 * queries the local datastore for the user's spots. Changes are sent to the Parse cloud functions
 * forbidFollow and blacklistFollow. On success, each stores the returned follow through
 * Helper.getAndSaveFollow and sends a push. The blacklist dialog stays inert until the spot query
 * has filled spots.
 */
package com.zalrelio.spottr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrelio.spottr.util.Helper;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import greendao.Follow;
import greendao.FollowRepository;
import greendao.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowerDetailActivity extends ActionBarActivity {
    private static final String TAG = "FollowerDetailFragment";

    @InjectView(R.id.followerdetail_image)
    CircleImageView image;
    @InjectView(R.id.followerdetail_name)
    TextView name;
    @InjectView(R.id.followerdetail_checkbox_forbidden)
    CheckBox forbidden;
    @InjectView(R.id.test)
    Button blacklistButton;

    /**
     * Holds the activity itself so the anonymous listeners below can pass it wherever a Context is
     * needed.
     */
    FollowerDetailActivity context = this;

    /**
     * Stays null until the local spot query started in onResume succeeds.
     */
    List<ParseObject> spots;
    User follower;
    /**
     * Both are reloaded on every resume and are null when no follow matches the intent's id; in
     * that case the views stay empty and no spots are loaded.
     */
    Follow follow;
    /**
     * The stored blacklist; the dialog edits a copy and Save writes it back here.
     */
    ArrayList<String> blacklistIds = new ArrayList<String>();

    @OnClick(R.id.test)
    void editBlacklist() {
        // Nothing to list until the spots are loaded, and never without a follow.
        if (spots == null) return;

        // Checkbox edits in the dialog change a copy of blacklistIds, which Save takes over, so a
        // cancelled dialog leaves the list as it was.
        final ArrayList<String> editedIds = new ArrayList<String>(blacklistIds);
        // The adapter writes checkbox toggles straight into editedIds, not into blacklistIds.
        BlacklistAdapter adapter = new BlacklistAdapter(context,spots,editedIds);

        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title("Blacklist")
                .adapter(adapter, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        // Shows the tapped row position as a toast, for example "Clicked item 2".
                        Toast.makeText(context, "Clicked item " + i,
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .positiveText(R.string.save)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                              @Override
                              public void onPositive(MaterialDialog dialog) {
                                  // Clearing and refilling keeps the same list object while making
                                  // its contents equal the edited copy.
                                  blacklistIds.clear();
                                  blacklistIds.addAll(editedIds);
                                  Log.d(TAG, "size blacklist: " + blacklistIds.size());

                                  // Collects the same pointers in JSON form; its string becomes
                                  // the push payload once the cloud call succeeds.
                                  final JSONArray jsonArray = new JSONArray();
                                  // The SDK refuses org.json types in cloud parameters, so the
                                  // function gets the same pointers as maps.
                                  ArrayList<HashMap<String, String>> pointers = new ArrayList<HashMap<String, String>>();

                                  // send the blacklisted spots as Parse pointers
                                  for (String id : blacklistIds) {
                                      // Each id becomes a pointer, for example
                                      // {"__type":"Pointer","className":"Spot","objectId":"x1"}.
                                      HashMap<String, String> pointer = new HashMap<String, String>();
                                      pointer.put("__type", "Pointer");
                                      pointer.put("className", "Spot");
                                      pointer.put("objectId", id);
                                      pointers.add(pointer);
                                      jsonArray.put(new JSONObject(pointer));
                                  }

                                  HashMap<String, Object> params = new HashMap<String, Object>();
                                  // Identifies which follow the cloud function should update.
                                  params.put("id", follow.getId());
                                  params.put("blacklist", pointers);

                                  // The function replies with the updated follow object.
                                  ParseCloud.callFunctionInBackground("blacklistFollow", params, new FunctionCallback<ParseObject>() {
                                      public void done(final ParseObject updatedFollow, ParseException e) {
                                          if (e == null) {

                                              // Stores the returned follow locally, passing the
                                              // current user's id and the id of the user in the
                                              // follow's FOLLOW_FROM field.
                                              Helper.getAndSaveFollow(context, ParseUser.getCurrentUser().getObjectId(), updatedFollow.getParseUser(Helper.FOLLOW_FROM).getObjectId(), updatedFollow);

                                              // The push carries the pointer array as text, for
                                              // example
                                              // [{"__type":"Pointer","className":"Spot","objectId":"x1"}].
                                              Helper.sendPushAfterFollowPrivacyChanged(updatedFollow, jsonArray.toString());
                                          } else {
                                              // Failures are only logged.
                                              Log.e(TAG, "forbid Follow Cloud: " + e.getMessage());
                                          }
                                      }
                                  });
                              }
                          }
                )

                .build();

        dialog.show();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followerdetail);
        // Injection must run before the listener is attached, since forbidden is null until then.
        ButterKnife.inject(this);


        forbidden.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // The blacklist button is shown as activated only while the follow is not
                // forbidden.
                blacklistButton.setActivated(!b);

                // Only a change that differs from the stored value is sent. When onResume sets the
                // box to follow.getForbidden(), b equals that value, so no cloud call results.
                if (follow != null && b != follow.getForbidden()) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("id", follow.getId());
                    // Within this listener, isChecked() matches b.
                    params.put("forbidden", forbidden.isChecked());

                    ParseCloud.callFunctionInBackground("forbidFollow", params, new FunctionCallback<ParseObject>() {
                        public void done(final ParseObject updatedFollow, ParseException e) {
                            if (e == null) {

                                Helper.getAndSaveFollow(context, ParseUser.getCurrentUser().getObjectId(), updatedFollow.getParseUser(Helper.FOLLOW_FROM).getObjectId(), updatedFollow);

                                // No blacklist payload is sent, because only the forbidden flag
                                // changed.
                                Helper.sendPushAfterFollowPrivacyChanged(updatedFollow, null);
                            } else {
                                Log.e(TAG, "forbid Follow Cloud: " + e.getMessage());
                            }
                        }
                    });
                }
            }
        });

    }

    @Override
    public void onResume(){

        String id = getIntent().getStringExtra("id");

        // Reading on each resume means the screen shows whatever a cloud callback last saved
        // locally.
        follow = FollowRepository.getFollowForId(context, id);
        follower = follow != null ? follow.getFrom() : null;

        if (follow != null && follower != null) {

            Helper.setImageView(context,follower,image);
            name.setText(follower.getName());

            forbidden.setChecked(follow.getForbidden());

            // Clearing first keeps repeated resumes from duplicating ids.
            blacklistIds.clear();
            if (follow.getBlacklist() != null) {
                try {
                    // The stored text is a JSON array of objects with an "id" field; for example,
                    // [{"id":"x1"},{"id":"x2"}] yields blacklistIds ["x1","x2"].
                    JSONArray blacklist = new JSONArray(follow.getBlacklist());
                    Log.d(TAG, "size " + blacklist.length());

                    for (int i = 0; i < blacklist.length(); i++) {
                        String spotid = blacklist.getJSONObject(i).getString("id");
                        blacklistIds.add(spotid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Reads only the current user's spots, and only from the local datastore.
            ParseQuery<ParseObject> spotQuery = new ParseQuery<ParseObject>(Helper.PARSEOBJ_SPOT);
            spotQuery.fromLocalDatastore();
            spotQuery.whereEqualTo("user",ParseUser.getCurrentUser());
            spotQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> parseObjects, ParseException e) {
                    // spots is assigned only when the error check passes; otherwise editBlacklist
                    // keeps returning early.
                    if (Helper.checkParseQueryError(TAG, e)) {
                        spots = parseObjects;

                    }
                }
            });
        }

        super.onResume();
    }


    /**
     * Lists one row per spot with a checkbox reflecting whether its objectId is in the shared
     * blacklist list. Toggling a checkbox adds or removes that id in the same list object the
     * caller passed in.
     */
    class BlacklistAdapter extends ArrayAdapter<ParseObject> {
        private final Context mContext;
        private List<ParseObject> spots;
        private List<String> blacklist;


        public BlacklistAdapter(Context context, List<ParseObject> objects, List<String> blacklist) {
            super(context, R.layout.row_blacklist_spot, objects);
            mContext = context;
            this.spots = objects;
            this.blacklist = blacklist;

        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(final int position, final View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated for every position instead of reusing convertView, which is
            // what the ViewHolder lint suppression covers.
            View view = inflater.inflate(R.layout.row_blacklist_spot, parent, false);

            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.row_blacklist_checkbox);
            TextView name = (TextView) view.findViewById(R.id.row_blacklist_name);
            TextView status = (TextView) view.findViewById(R.id.row_blacklist_status);
            ImageView image = (ImageView) view.findViewById(R.id.row_blacklist_image);

            final ParseObject spot = spots.get(position);

            boolean isBlackList = false;

            // Linear search of the edited ids for this spot's objectId.
            for (String spotid : blacklist) {
                if (spotid.equals(spot.getObjectId())) {
                    isBlackList = true;
                    break;
                }
            }

            // The state is set before the listener is attached, so rendering a row never adds or
            // removes ids.
            if (isBlackList) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    Log.d(TAG, "check listener " + spot.getString(Helper.SPOT_NAME) +
                            " is " + isChecked);

                    // The contains check keeps each id in the list at most once; remove drops the
                    // matching id if present.
                    if (isChecked) {
                        if (!blacklist.contains(spot.getObjectId()))
                            blacklist.add(spot.getObjectId());
                    } else {
                        blacklist.remove(spot.getObjectId());
                    }
                }
            });

            name.setText(spot.getString(Helper.SPOT_NAME));
            status.setText(spot.getString(Helper.SPOT_STATUS));
            // Tapping anywhere on the row flips the checkbox, which then updates the list through
            // the listener above.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });

            // matches("wifi") requires the whole type string to equal "wifi"; other types keep the
            // layout's default image.
            if (spot.has("type") && spot.getString("type").matches("wifi")) {
                image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_network_wifi_grey600_24dp));
            }



            return view;
        }
        @Override
        public int getCount() {
            // The count comes from the spot list passed in, so there is one row per spot.
            return spots.size();
        }

        @Override
        public ParseObject getItem(int position) {
            return spots.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position itself serves as the row id.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }
}
