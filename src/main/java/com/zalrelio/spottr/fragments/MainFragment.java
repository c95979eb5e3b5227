/*
 * Shows the current user's own spot and status above a list of followed friends, and lets the user
 * add spots, add friends and set a timed custom status. The list comes from the local follow
 * store: loadFollows reads it on a worker thread and binds it on the UI thread. syncFollows,
 * started by pull-to-refresh or by an empty first load, rebuilds that store from the Parse server
 * and then looks for new Facebook friends through syncFbFriends and createFollow. State is shared
 * with MainActivity through context, which get assigns and onCreateView needs. A floating action
 * menu slides away while scrolling down and returns while scrolling up.
 */
package com.zalrelio.spottr.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.devspark.appmsg.AppMsg;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.zalrelio.spottr.ChatActivity;
import com.zalrelio.spottr.LocationSpotActivity;
import com.zalrelio.spottr.MainActivity;
import com.zalrelio.spottr.R;
import com.zalrelio.spottr.WifiActivity;
import com.zalrelio.spottr.adapter.ChatAdapter;
import com.zalrelio.spottr.util.Helper;
import com.zalrelio.spottr.util.MyCustomStatusAlarmReceiver;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import greendao.Follow;
import greendao.FollowRepository;
import greendao.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the refresh listener for both swipe layouts and as the list's scroll callback, so a
 * pull on either the list or the empty view starts the same server sync.
 */
public class MainFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks{

    private static final String TAG = "MainFragment";


    /**
     * Bound by the injector in onCreateView and nulled by ButterKnife.reset in onDestroyView.
     * Callbacks that can finish after the view is gone check listView or swipeLayout for null
     * first.
     */
    @InjectView(R.id.swipe_container) SwipeRefreshLayout swipeLayout;
    @InjectView(R.id.swipeRefreshLayout_emptyView) SwipeRefreshLayout swipeLayout_empty;
    @InjectView(R.id.fragment_main_fabmenu) FloatingActionsMenu fab_menu;
    @InjectView(R.id.fragment_main_listview) ObservableListView listView;
    @InjectView(R.id.fragment_main_myspotname) EmojiconTextView mSpotname;
    @InjectView(R.id.fragment_main_myspotstatus) EmojiconTextView mSpotstatus;
    @InjectView(R.id.fragment_main_myimage) CircleImageView mImage;
    @InjectView(R.id.fragment_main_fab_layer) View fab_layer;

    /**
     * Hosting activity, assigned only in get. It supplies preferences, dialogs, the local store,
     * the activity's own header views and its geofence registerer.
     */
    private MainActivity context;
    private ChatAdapter adapter;
    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
    /**
     * Backs item clicks by position. loadFollows replaces it together with adapter, so both
     * describe the same rows.
     */
    private List<Follow> follows = new ArrayList<Follow>();
    /**
     * Scroll position at which the menu was last shown or hidden. onScrollChanged measures its 50
     * pixel threshold from here.
     */
    int firstScrollY;
    /**
     * Whether the menu is currently slid in. toggleFab does nothing when asked for the state it
     * already has.
     */
    boolean mVisible = true;



    /**
     * The layer is only visible while the menu is expanded, so a tap outside the open menu lands
     * here and closes it.
     */
    @OnClick(R.id.fragment_main_fab_layer)
    void collapseFab(){
        fab_menu.collapse();
    }

    @OnClick(R.id.empty)
    void invite(){
        context.inviteFriends();
    }

    @OnClick(R.id.fragment_main_addSpot)
    void addGeoSpot(){
        fab_menu.collapse();
        Intent intent = new Intent(getActivity(), LocationSpotActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.fragment_main_addWlanSpot)
    void addWlanSpot(){
        fab_menu.collapse();
        Intent intent = new Intent(getActivity(), WifiActivity.class);
        context.startActivity(intent);
    }

    @OnClick(R.id.fragment_main_fab_addFriend)
    void addFriend(){
        fab_menu.collapse();
        showEmailPopUp();
    }

    /**
     * Lets the user set a spot name and status by hand for 1 to 8 hours. Saving turns off the
     * automatic location and Wi-Fi statuses and schedules MyCustomStatusAlarmReceiver for when the
     * chosen time is up.
     */
    @OnClick(R.id.fragment_main_editstatus)
    void editStatusManually(){
        final SharedPreferences sharedPreferences = context.getSharedPreferences(Helper.SHAREDPREFS, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // With incognito on, no status can be set, so only an explanatory dialog opens.
        if(sharedPreferences.getBoolean(Helper.SHAREDPREFS_INCOGNITO, false)){
            new MaterialDialog.Builder(context)
                    .title(R.string.incognitoIsActive)
                    .content(R.string.disableIncognitoMode)
                    .positiveText(R.string.ok)
                    .show();
            Log.d(TAG, "incognito is active");
        }else {
        // One-element array because the anonymous listeners below can only capture final locals.
        // The plus and minus handlers change the count inside it and onPositive reads it; it
        // starts at 1 hour.
        final int[] hours = {1};
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        final int h = hours[0];
                        final ParseUser user = ParseUser.getCurrentUser();
                        View view = dialog.getCustomView();
                        final String spotname = ((EditText) view.findViewById(R.id.dialog_editstatus_spotname)).getText().toString();
                        final String spotstatus = ((EditText) view.findViewById(R.id.dialog_editstatus_spotstatus)).getText().toString();
                        // Clears the linked spot, so the status rests only on the typed name and
                        // text.
                        user.put(Helper.USER_SPOT, JSONObject.NULL);
                        user.put(Helper.USER_SPOTNAME, spotname);
                        user.put(Helper.USER_SPOTSTATUS, spotstatus);
                        user.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // Preferences and views change only after the server accepted the
                                // save, so a failed save leaves the previous status mode in place.
                                if (Helper.checkParseQueryError("updateStatusDefaultStatus update error, ", e)){
                                    Log.d(TAG, "Succesffully updated status custom");
                                    // Marks the custom status active and disables both automatic
                                    // sources; the geofences are unregistered below for the same
                                    // reason.
                                    editor.putBoolean(Helper.SHAREDPREFS_CUSTOMSTATUS_ACTIVE, true);
                                    editor.putBoolean(Helper.IS_LOCATION_STATUS_ENABLED, false);
                                    editor.putBoolean(Helper.IS_WIFI_STATUS_ENABLED, false);
                                    editor.commit();
                                    mSpotname.setText(user.getString(Helper.USER_NAME) + "@" + spotname);
                                    mSpotstatus.setText(spotstatus);
                                    context.mSpotName.setText("@" + spotname);
                                    context.mSpotStatus.setText(spotstatus);
                                    Helper.sendNewStatusPush(context, spotname, spotstatus, null);
                                    Helper.unregisterAllGeofences(context.geofencingRegisterer);
                                    //set an alarm that fires after the selected number of hours
                                    Intent alarmIntent = new Intent(context, MyCustomStatusAlarmReceiver.class);
                                    // Request code 0 and no flags give the same PendingIntent on
                                    // each save, so AlarmManager replaces an earlier custom status
                                    // alarm instead of adding a second one.
                                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
                                    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                    // Example: h = 8 gives 8 * 60 * 60 * 1000 = 28,800,000 ms. The
                                    // 1 to 8 range keeps this well inside int.
                                    int millis = h * 60 * 60 * 1000;
                                    // RTC_WAKEUP counts in wall clock time and wakes the device
                                    // when the alarm is due.
                                    manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, pendingIntent);
                                }
                            }
                        });
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        editor.putBoolean(Helper.SHAREDPREFS_CUSTOMSTATUS_ACTIVE, false);
                        editor.commit();
                        Helper.checkWifiSpots(context);
                        Helper.registerAllGeofences(context.geofencingRegisterer);
                        super.onNegative(dialog);
                    }
                })
                .customView(R.layout.dialog_editstatus, true)
                .positiveText(R.string.save);

        // Deletion is offered only when there is a custom status to delete.
        if(sharedPreferences.getBoolean(Helper.SHAREDPREFS_CUSTOMSTATUS_ACTIVE, false)){
            builder.negativeText(R.string.delete);
        }
        MaterialDialog dialog = builder.show();
        // The custom view exists only after show, so the counter buttons are wired after the
        // dialog is built.
        View dialogView = dialog.getCustomView();
        ImageView plus = (ImageView) dialogView.findViewById(R.id.dialog_editstatus_plus);
        ImageView minus = (ImageView) dialogView.findViewById(R.id.dialog_editstatus_minus);
        final TextView hournumber = (TextView) dialogView.findViewById(R.id.dialog_editstatus_hoursnumber);
        final TextView hourtext = (TextView) dialogView.findViewById(R.id.dialog_editstatus_hour);
        // When an active custom status is edited, the fields start with the values currently saved
        // on the user.
        if(sharedPreferences.getBoolean(Helper.SHAREDPREFS_CUSTOMSTATUS_ACTIVE, false)){
            ((EditText) dialogView.findViewById(R.id.dialog_editstatus_spotname))
                    .setText(ParseUser.getCurrentUser().getString(Helper.USER_SPOTNAME));
            ((EditText) dialogView.findViewById(R.id.dialog_editstatus_spotstatus))
                    .setText(ParseUser.getCurrentUser().getString(Helper.USER_SPOTSTATUS));
        }
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Caps the duration at 8 hours. The label switches to the plural as soon as the
                // count passes 1.
                if (hours[0] < 8) {
                    hours[0]++;
                    hournumber.setText("" + hours[0]);
                    if(hours[0] > 1)
                    hourtext.setText(context.getResources().getString(R.string.hours));
                }
            }
        });
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Floor of 1 hour. The label returns to the singular only on reaching exactly 1.
                if (hours[0] > 1){
                    hours[0]--;
                    hournumber.setText("" + hours[0]);
                    if(hours[0] == 1)
                    hourtext.setText(context.getResources().getString(R.string.hour));
            }
            }
        });
        }
    }

    /**
     * Returns the one fragment kept on the activity, creating it on the first call, and refreshes
     * its context on every call. onCreateView and the handlers use context, so instances should be
     * obtained here.
     */
    public static MainFragment get(MainActivity context){
        if(context.mainFragment == null){
            context.mainFragment = new MainFragment();
        }
        context.mainFragment.context = context;
        return context.mainFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_main, container, false);
        // Must run before any bound field is used below.
        ButterKnife.inject(this, v);
        onCreateSwipeToRefresh(swipeLayout);
        onCreateSwipeToRefresh(swipeLayout_empty);
        // Shows the tap-catching layer while the menu is open and hides it when the menu closes;
        // this is what makes collapseFab reachable.
        fab_menu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                fab_layer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onMenuCollapsed() {
                fab_layer.setVisibility(View.INVISIBLE);
            }
        });

        setHasOptionsMenu(true);

        // Sends list scrolling to onScrollChanged, which slides the action menu.
        listView.setScrollViewCallbacks(this);

        ParseUser user = ParseUser.getCurrentUser();
        // Header text takes the form name@spot, the same format editStatusManually and
        // ownStatusChanged write.
        mSpotname.setText(user.getString(Helper.USER_NAME) + "@" +user.getString(Helper.USER_SPOTNAME));
        mSpotstatus.setText(user.getString(Helper.USER_SPOTSTATUS));
        Helper.setImageView(user, mImage);

        // Starts the asynchronous load; the list stays empty until its UI-thread step runs.
        loadFollows();

        return v;
    }

    private void onCreateSwipeToRefresh(SwipeRefreshLayout refreshLayout){
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the bound fields are null, which the late callbacks test for.
        ButterKnife.reset(this);
    }

    /**
     * Reads follows from the local store on a worker thread, then binds the list on the UI thread.
     * follows and adapter are replaced on the UI thread too, so a tap always indexes the shown list.
     */
    private void loadFollows(){
        Thread t = new Thread() {

            @Override
            public void run() {
                // Runs on the worker thread, so the store read and the adapter construction stay
                // off the UI thread.
                final List<Follow> loaded = FollowRepository.getChatFollows(context, ParseUser.getCurrentUser().getObjectId());
                Log.d("test", "size: " + loaded.size());
                final ChatAdapter loadedAdapter = new ChatAdapter(context, loaded);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        follows = loaded;
                        adapter = loadedAdapter;
                        // The view may be gone by now; the next onCreateView loads again.
                        if (listView == null) return;
                        listView.setEmptyView(swipeLayout_empty);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new MyOnItemClickListener());
                    }
                });
                // mainFragmentLoaded is consumed once, so only the first load after it is set may
                // trigger a server sync when the local list is empty. Without internet, a red
                // message is shown at the bottom. isAdded guards getString, which needs an attached
                // fragment.
                if(context.mainFragmentLoaded) {
                    context.mainFragmentLoaded = false;
                    if (loaded.isEmpty()) {
                        // syncFollows then runs on this worker thread; it posts its spinner change
                        // to the view instead of setting it here.
                        if (Helper.checkInternet(context))
                            syncFollows();
                        else if (isAdded()) {
                            // AppMsg needs the UI thread; this one has no looper.
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppMsg.Style style = new AppMsg.Style(AppMsg.LENGTH_LONG, R.color.red_pressed);
                                    AppMsg appMsg = AppMsg.makeText(context, getString(R.string.no_internet), style, R.layout.appmsg_layout);
                                    appMsg.setLayoutGravity(Gravity.BOTTOM);
                                    appMsg.setParent(R.id.main_fragment_container);
                                    appMsg.show();
                                }
                            });
                        }
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Rebuilds the local follow store from the server, then looks for new Facebook friends. It
     * needs both a connection and an attached fragment; otherwise it returns without touching the
     * spinners.
     */
    private void syncFollows(){

        if(Helper.checkInternet(context) && isAdded()) {
            // Posted to the view's queue because this method is also called from the worker thread
            // in loadFollows.
            swipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(true);
                }
            });
            ParseQuery<ParseObject> query = new ParseQuery<>(Helper.PARSEOBJ_FOLLOW);
            // Fetches every follow sent by the current user, with the followed user and that
            // user's photo loaded in the same request.
            query.whereEqualTo(Helper.FOLLOW_FROM, ParseUser.getCurrentUser());
            query.include(Helper.FOLLOW_TO);
            query.include(Helper.FOLLOW_TO + Helper.USER_PHOTO);

            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(final List<ParseObject> followList, ParseException e) {
                    // On success the store is rewritten on a new thread. On failure, with the
                    // fragment still attached, only the spinners are stopped.
                    if (Helper.checkParseQueryError("MainFragmentsyncfollows", e) && isAdded()) {
                        Log.d(TAG, "Es wurden " + followList.size() + " Freunde denen ich folge auf dem Server gefunden");
                        Thread t = new Thread() {

                            @Override
                            public void run() {
                                // Channels this installation is subscribed to, read once before
                                // the loop. If null, each subscription check is skipped.
                                List<String> push_channels = ParseInstallation.getCurrentInstallation().getList("channels");
                                // The store is cleared first and refilled from followList, so
                                // follows removed on the server also disappear locally.
                                FollowRepository.deleteAllChatFollows(context, ParseUser.getCurrentUser().getObjectId());
                                // For each server follow, the target user is saved first, because
                                // the follow is stored under that user's local id.
                                for (ParseObject f : followList) {
                                    ParseUser parseUser = f.getParseUser(Helper.FOLLOW_TO);
                                    User user = Helper.getAndSaveUser(context, parseUser);
                                    Helper.getAndSaveFollow(context, user.getId(), ParseUser.getCurrentUser().getObjectId(), f);
                                    //make sure we are subscribed to push channel for this friend
                                    if (parseUser != null && push_channels != null && !push_channels.contains("feed_" + parseUser.getObjectId())) {
                                        Log.d(TAG, "not subscribed to feed, do it now");
                                        ParsePush.subscribeInBackground("feed_" + parseUser.getObjectId());
                                    }
                                }
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reloads the list from the rebuilt store. The Facebook
                                        // sync starts only after the rewrite, so isNewFriend sees
                                        // the fresh follows.
                                        loadFollows();
                                        syncFbFriends();
                                        // swipeLayout is null once the view is destroyed; reset
                                        // nulls both layouts together.
                                        if (swipeLayout == null) return;
                                        swipeLayout_empty.setRefreshing(false);
                                        swipeLayout.setRefreshing(false);
                                    }
                                });
                            }
                        };
                        t.start();
                    } else if (isAdded()) {
                        swipeLayout_empty.setRefreshing(false);
                        swipeLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    /**
     * Asks the Graph API for the user's friends and keeps the ids not already followed. It then
     * finds the Parse users with those Facebook ids and creates follows with each one. A null
     * array ends the sync without changes.
     */
    private void syncFbFriends(){
        GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
            @Override
            public void onCompleted(JSONArray jsonArray, GraphResponse graphResponse) {
                Log.d(TAG, "new My Freinds Request completed");
                if(jsonArray != null){
                    Log.d(TAG, jsonArray.length() + " friends found in fb");
                    ArrayList<String> facebookIds = new ArrayList<>();
                    // A friend entry that cannot be parsed is skipped, and the loop continues.
                    for (int i=0; i<jsonArray.length(); i++) {
                        try {
                            JSONObject fbFriend = jsonArray.getJSONObject(i);
                            if(isNewFriend(fbFriend)){
                                facebookIds.add(fbFriend.getString("id"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // No Parse query is sent when nothing new was found.
                    if(!facebookIds.isEmpty()){
                        Log.d(TAG, facebookIds.size() + " new friends found in fb");
                        ParseQuery<ParseUser> friendsQuery = ParseUser.getQuery();
                        // One query matches all the new ids at once.
                        friendsQuery.whereContainedIn(Helper.USER_FACEBOOKID, facebookIds);
                        friendsQuery.findInBackground(new FindCallback<ParseUser>() {
                            @Override
                            public void done(List<ParseUser> list, ParseException e) {
                                if(Helper.checkParseQueryError("MainFragment", e)){
                                    Log.d(TAG, list.size() + " new friends fetched from parse");
                                    for(ParseUser parseUser : list){
                                        // The user is stored locally before createFollow, whose
                                        // callbacks save follows that point at this user.
                                        Helper.getAndSaveUser(context, parseUser);
                                        Log.d(TAG, parseUser.getString(Helper.USER_NAME) + " was saved");
                                        createFollow(parseUser);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }).executeAsync();
    }

    /**
     * Creates two server follows, one from the current user to other and one back, so the link
     * goes both ways. Each is saved on its own; each success stores that follow locally and
     * reloads the list, so one new friend can cause two reloads. A failed save is dropped
     * silently.
     */
    private void createFollow(final ParseUser other){
        final ParseObject follow = new ParseObject(Helper.PARSEOBJ_FOLLOW);
        follow.put(Helper.FOLLOW_FROM, ParseUser.getCurrentUser());
        follow.put(Helper.FOLLOW_TO, other);
        follow.put(Helper.FOLLOW_FORBIDDEN, false);
        follow.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Helper.getAndSaveFollow(context, other.getObjectId(), ParseUser.getCurrentUser().getObjectId(), follow);
                    loadFollows();
                }
            }
        });

        final ParseObject follow2 = new ParseObject(Helper.PARSEOBJ_FOLLOW);
        follow2.put(Helper.FOLLOW_FROM, other);
        follow2.put(Helper.FOLLOW_TO, ParseUser.getCurrentUser());
        follow2.put(Helper.FOLLOW_FORBIDDEN, false);
        follow2.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Helper.getAndSaveFollow(context, ParseUser.getCurrentUser().getObjectId(), other.getObjectId(), follow2);
                    loadFollows();
                }
            }
        });
    }

    /**
     * Returns false if any stored follow points at a user with this Facebook id. The store is read
     * here, since the list reload after a sync may not have finished yet. matches() compares the
     * whole string as a regular expression, so an all-digit id is an exact equality test.
     */
    private boolean isNewFriend(JSONObject fbFriend) throws JSONException {
        String fbid = fbFriend.getString("id");
        for(Follow follow : FollowRepository.getChatFollows(context, ParseUser.getCurrentUser().getObjectId())) {
            User user = follow.getTo();
            if(user != null && user.getFacebookid().matches(fbid)){
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for an email address and passes it, with the user's id, to the cloud function
     * createFollow. On success the returned follow and its target user are stored locally and the
     * list reloads.
     */
    private void showEmailPopUp(){
        new MaterialDialog.Builder(context)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        EditText editText = (EditText) dialog.getCustomView().findViewById(R.id.dialog_addbyemail_email);
                        // With an empty field the dialog closes and no request is sent.
                        if(!editText.getText().toString().matches("")){
                            InputMethodManager imm =(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("userId", ParseUser.getCurrentUser().getObjectId());
                            params.put("email", editText.getText().toString());

                            ParseCloud.callFunctionInBackground("createFollow", params, new FunctionCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject follow, ParseException e) {
                                    if (e == null && follow != null) {
                                            User user = Helper.getAndSaveUser(context, follow.getParseUser(Helper.FOLLOW_TO));
                                            Helper.getAndSaveFollow(context, user.getId(), ParseUser.getCurrentUser().getObjectId(), follow);
                                            loadFollows();
                                    } else {
                                        // The server's error message picks the toast. Only these
                                        // two messages produce one; any other shows nothing.
                                        switch (e.getMessage()) {
                                            case "wrongEmail":
                                                Toast.makeText(context, "No user with such email found", Toast.LENGTH_SHORT).show();
                                                break;
                                            case "alreadyFollowing":
                                                Toast.makeText(context, "You already follow this user", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                        }
                    }
                })
                .title("Add Friend")
                .positiveText(R.string.add)
                .negativeText(R.string.cancel)
                .customView(R.layout.dialog_addbyemail, true)
                .show();
    }

    @Override
    public void onRefresh() {
        syncFollows();
    }

    @Override
    public void onResume() {
        // adapter is set only after a load has finished, so the resume right after onCreateView
        // does not start a second load next to the one already running.
        if(follows != null  && adapter != null) {
            loadFollows();
        }
        super.onResume();
    }

    /**
     * Reloads the whole list from the local store; newStatusUpdate does the same.
     */
    public void newMessage(){
        loadFollows();
    }

    public void newStatusUpdate(String followId){
        loadFollows();
    }

    /**
     * Reads the values from the current user, so callers must update the user before calling.
     */
    public void ownStatusChanged(){
        mSpotstatus.setText(ParseUser.getCurrentUser().getString(Helper.USER_SPOTSTATUS));
        mSpotname.setText(ParseUser.getCurrentUser().getString(Helper.USER_NAME) + "@" + ParseUser.getCurrentUser().getString(Helper.USER_SPOTNAME));
    }

    /**
     * Scrolling down by 50 pixels or more hides the menu; scrolling up by more than 50 shows it.
     * Each change moves the baseline. Example: baseline 100, down to 160 gives 100 - 160 = -60, so
     * the menu hides and the baseline becomes 160; back up to 100 gives 60 > 50, so it shows
     * again.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // At the very top the menu is shown however small the offset from the baseline.
        if(scrollY == 0){
            toggleFab(true);
        }
        // The first event of a scroll only sets the baseline.
        if(firstScroll){
            firstScrollY = scrollY;
        }
        else if((firstScrollY - scrollY) <= -50){
            toggleFab(false);
            firstScrollY = scrollY;
        }
        else if((firstScrollY - scrollY) > 50){
            toggleFab(true);
            firstScrollY = scrollY;
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    /**
     * Slides the menu out below the screen or back into place. An expanded menu is collapsed
     * before it hides.
     */
    private void toggleFab(boolean visible){
        if (mVisible != visible) {
            mVisible = visible;
            if(!visible){
                fab_menu.collapse();
            }

            int baseTranslationY;

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) fab_menu.getLayoutParams();
            // Example: a 200 px tall menu with a 16 px bottom margin moves down 216 px, just past
            // the bottom edge; 0 returns it to its layout position.
            baseTranslationY = visible ? 0 : fab_menu.getHeight() + lp.bottomMargin;
            // Animates over 500 ms, easing in and out.
            ViewPropertyAnimator.animate(fab_menu).setInterpolator(mInterpolator).setDuration(500)
                    .translationY(baseTranslationY);
        }
    }

    /**
     * Opens the chat for the tapped follow. It passes the follow's id as "id" and the followed
     * user's id as "userid".
     */
    private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Follow follow = follows.get(position);
            Intent i = new Intent(getActivity(), ChatActivity.class);
            i.putExtra("id", follow.getId());
            i.putExtra("userid", follow.getToUserId());
            startActivity(i);
        }
    }
}
