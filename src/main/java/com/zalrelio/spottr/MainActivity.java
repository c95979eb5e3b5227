/*
 * The app's main screen: it hosts one fragment at a time in `main_fragment_container` behind a
 * navigation drawer, and shows the user's own spot name, status, photo and an incognito switch.
 * `onCreate` binds the views and reads shared preferences. It then either opens the profile
 * fragment in tutorial mode, or sets up the drawer, the main fragment and a repeating alarm. It
 * also links the Parse installation to the current user and subscribes to that user's push
 * channel. `onResume` registers three broadcast receivers, which `onPause` unregisters. `onResume`
 * also builds a `GeofencingRegisterer`, whose connection callbacks return here to run a one-time
 * cleanup and register geofences for location spots.
 */
package com.zalrelio.spottr;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.Geofence;
import com.zalrelio.spottr.adapter.DrawerAdapter;
import com.zalrelio.spottr.fragments.FollowerFragment;
import com.zalrelio.spottr.fragments.MainFragment;
import com.zalrelio.spottr.fragments.MySpotsFragment;
import com.zalrelio.spottr.fragments.MySpotsLocationFragment;
import com.zalrelio.spottr.fragments.MySpotsWifiFragment;
import com.zalrelio.spottr.fragments.ProfileFragment;
import com.zalrelio.spottr.geofence.GeofencingRegisterer;
import com.zalrelio.spottr.geofence.GeofencingRegistererCallbacks;
import com.zalrelio.spottr.util.Helper;
import com.zalrelio.spottr.util.MyStartServiceReceiver;
import com.parse.FindCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.PushService;
import com.parse.SaveCallback;
import com.soundcloud.android.crop.Crop;

import de.hdodenhof.circleimageview.CircleImageView;

import greendao.Follow;
import greendao.FollowRepository;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends ActionBarActivity implements AdapterView.OnItemClickListener, GeofencingRegistererCallbacks {

    private String TAG = "MainActivity";

    @InjectView(R.id.main_activity_ownimage)
    public CircleImageView profilePhoto;

    @InjectView(R.id.main_activity_ownstatus)
    public TextView mSpotStatus;

    @InjectView(R.id.main_activity_ownspotname)
    public TextView mSpotName;

    @InjectView(R.id.drawer_layout)
    public DrawerLayout mDrawerLayout;

    @InjectView(R.id.left_drawer_list)
    public ListView mDrawerList;

    @InjectView(R.id.left_drawer)
    RelativeLayout mDrawerContainer;

    @InjectView(R.id.main_activity_incognito_switch)
    public SwitchCompat incognitoSwitch;

    @InjectView(R.id.main_activity_toolbar)
    Toolbar toolbar;

    /**
     * A new instance is built on every `onResume` and disconnected in `onStop`. The incognito
     * toggle and `addAllSpotsToGeofence` use whichever instance is current.
     */
    public GeofencingRegisterer geofencingRegisterer;

    /**
     * The order of this list fixes the drawer positions. `onItemClick` maps a position back to a
     * fragment by comparing its label with `feed`, `spots`, `followers` and `profile`.
     */
    ArrayList<String> mDrawerItems = new ArrayList<>();
    /**
     * These four labels are filled from string resources in `setUpNavigationDrawer` and stay null
     * until it runs.
     */
    String feed;
    String spots;
    String followers;
    String profile;

    public ActionBarDrawerToggle mDrawerToggle;
    /**
     * Stays 0 if the theme does not resolve `actionBarSize`; in that case the drawer gets the full
     * screen width.
     */
    public int actionBarHeight;

    public ProfileFragment profileFragment;
    public MainFragment mainFragment;
    public MySpotsFragment myspotsFragment;
    public MySpotsLocationFragment mylocationspotsFragment;
    public MySpotsWifiFragment mywifispotsFragment;
    public FollowerFragment followerFragment;

    public boolean mainFragmentLoaded = true;
    public boolean followerFragmentLoaded = true;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * An alias for this activity, used from anonymous listeners and inner receivers, where `this`
     * would mean the inner object.
     */
    MainActivity context = this;
    /**
     * Holds the last fragment passed to `switchToFragment`, so that asking for the same fragment
     * again does not replace it.
     */
    private Fragment currentFragment;

    private MyOwnStatusChangedReceiver myOwnStatusChangedReceiver;
    private MessageReceivedReceiver messageReceivedReceiver;
    private NewStatusArrivedReceiver newStatusArrivedReceiver;

    /**
     * The action that `NewStatusArrivedReceiver` listens for.
     */
    public static String PUSH_NEW_STATUS = "PUSH_NEW_STATUS";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ParseFacebookUtils.initialize(getApplicationContext());

        setContentView(R.layout.activity_main);
        // Must follow `setContentView`, because it looks the views up in the inflated layout.
        // Before this call every `@InjectView` field is null.
        ButterKnife.inject(this);

        // Makes the toolbar the support action bar, so the `getSupportActionBar()` calls below and
        // in `setTitle` return it.
        context.setSupportActionBar(toolbar);

        context.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context.getSupportActionBar().setHomeButtonEnabled(true);

        myOwnStatusChangedReceiver = new MyOwnStatusChangedReceiver();
        messageReceivedReceiver = new MessageReceivedReceiver();
        newStatusArrivedReceiver = new NewStatusArrivedReceiver();

        sharedPreferences = context.getSharedPreferences(Helper.SHAREDPREFS, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // The saved state is restored before the listener is attached. Otherwise restoring it
        // would run `incognitoSwitchChanged`, which saves the user and shows a dialog.
        incognitoSwitch.setChecked(sharedPreferences.getBoolean(Helper.SHAREDPREFS_INCOGNITO, false));
        incognitoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                incognitoSwitchChanged(isChecked);
            }
        });

        TypedValue tv = new TypedValue();
        // Converts the theme's action bar size into pixels; `setUpNavigationDrawer` subtracts it
        // from the drawer width.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // In tutorial mode only the profile fragment is shown, with the TUTORIAL argument. The
        // drawer, `mDrawerToggle` and the alarm are not set up, so `mDrawerToggle` stays null.
        // `onPostCreate` and `onConfigurationChanged` check for null, and `onOptionsItemSelected`
        // avoids the toggle by testing the same flag.
        if (sharedPreferences.getBoolean("tutorialActive", false)) {
            Bundle args = new Bundle();
            args.putBoolean(ProfileFragment.TUTORIAL, true);
            switchToFragment(ProfileFragment.get(this),args);
        } else {
            setUpNavigationDrawer();
            switchToMainFragment();
            setAlarmService();
        }

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // The installation is linked to the user only once. The `has` check avoids a background
        // save on every launch.
        if (!installation.has("user")) {
            installation.put("user", ParseUser.getCurrentUser());
            installation.saveInBackground();
        }

        // Builds a per-user push channel from the objectId, for example "user_" followed by that
        // id. This line assumes a signed-in user, since `getCurrentUser` returns null when there
        // is none.
        ParsePush.subscribeInBackground("user_" + ParseUser.getCurrentUser().getObjectId());
    }

    @OnClick(R.id.main_settings_box)
    void openSettings() {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, SetPreferenceActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.main_invite_box)
    void invite() {
        inviteFriends();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.zalrelio.spottr.widget.OWN_STATUS_CHANGED");
        // Priority 2 puts these receivers ahead of lower-priority ones for ordered broadcasts,
        // which lets `MessageReceivedReceiver` abort a chat broadcast. The new-status filter keeps
        // the default priority.
        filter.setPriority(2);
        IntentFilter filterchat = new IntentFilter(ChatActivity.NEW_CHAT_MESSAGE);
        filterchat.setPriority(2);
        IntentFilter newStatusFilter = new IntentFilter(PUSH_NEW_STATUS);
        // These receivers are registered here and unregistered in `onPause`, so they act only
        // while the activity is in the foreground. The two calls must stay paired, because
        // `unregisterReceiver` throws for a receiver that is not registered.
        registerReceiver(myOwnStatusChangedReceiver, filter);
        registerReceiver(messageReceivedReceiver, filterchat);
        registerReceiver(newStatusArrivedReceiver, newStatusFilter);

        // set up geofencing
        geofencingRegisterer = new GeofencingRegisterer(this);
        // Sends connection and registration results back to `onApiClientConnected`,
        // `onGeofencesRegisteredSuccessful` and the other callback methods below.
        geofencingRegisterer.setGeofencingCallback(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The next `onResume` builds a fresh registerer, so this instance is not reused.
        geofencingRegisterer.disconnect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(myOwnStatusChangedReceiver);
        unregisterReceiver(messageReceivedReceiver);
        unregisterReceiver(newStatusArrivedReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode: " + requestCode + " resultcode: " + resultCode);

        // A picked image starts cropping only on RESULT_OK. A crop result is forwarded with any
        // result code, so ProfileFragment handles cancels itself.
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            ProfileFragment.get(this).beginCrop(data.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            ProfileFragment.get(this).handleCrop(resultCode, data);
        }
    }

    /**
     * Turning the switch on saves the flag and shows the default spot name and status in the
     * header. It also clears the stored spot, saves the user, turns off location and wifi status
     * and removes all geofences. Turning it off only saves the flag, re-checks wifi spots and
     * registers geofences again. The spot fields cleared earlier are not restored.
     */
    private void incognitoSwitchChanged(boolean isChecked) {
        if (isChecked) {
            editor.putBoolean(Helper.SHAREDPREFS_INCOGNITO, true);
            editor.commit();

            final ParseUser currentUser = ParseUser.getCurrentUser();

            mSpotName.setText("@" + currentUser.getString(Helper.USER_DEFSPOTNAME));
            mSpotStatus.setText(currentUser.getString(Helper.USER_DEFSPOTSTATUS));

            // Stores a JSON null, so the saved user no longer points at any spot.
            currentUser.put(Helper.USER_SPOT, JSONObject.NULL);
            currentUser.put(Helper.USER_SPOTNAME, currentUser.getString(Helper.USER_DEFSPOTNAME));
            currentUser.put(Helper.USER_SPOTSTATUS, currentUser.getString(Helper.USER_DEFSPOTSTATUS));

            currentUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // The new-status push is sent only when `checkParseQueryError` returns true
                    // for this save result.
                    if (Helper.checkParseQueryError("updateStatusDefaultStatus update error, ", e)) {
                        Log.d(TAG, "Succesffully updated status unterwegs");
                        Helper.sendNewStatusPush(context, currentUser.getString(Helper.USER_DEFSPOTNAME), currentUser.getString(Helper.USER_DEFSPOTSTATUS), null);
                    }
                }
            });

            // Both automatic status sources are disabled, so entering a wifi or location spot does
            // not change the status while incognito.
            editor.putBoolean(Helper.IS_LOCATION_STATUS_ENABLED, false);
            editor.putBoolean(Helper.IS_WIFI_STATUS_ENABLED, false);
            editor.commit();

            Helper.unregisterAllGeofences(geofencingRegisterer);

            new MaterialDialog.Builder(context)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialog.cancel();
                        }
                    })
                    .title(R.string.incognitoOn_title)
                    .content(R.string.incognitoOn)
                    .positiveText(R.string.ok)
                    .show();
        } else {
            editor.putBoolean(Helper.SHAREDPREFS_INCOGNITO, false);
            editor.commit();

            // Wifi spots are evaluated at once, while geofences come back through the registerer
            // that `onResume` created.
            Helper.checkWifiSpots(context);
            Helper.registerAllGeofences(geofencingRegisterer);

            new MaterialDialog.Builder(context)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialog.cancel();
                        }
                    })
                    .title(R.string.incognitoOff_title)
                    .content(R.string.incognitoOff)
                    .positiveText(R.string.ok)
                    .show();
        }
    }

    public void switchToMainFragment() {
        // Every call records an app open with the launching intent before the main fragment is
        // shown.
        ParseAnalytics.trackAppOpened(getIntent());

        switchToFragment(MainFragment.get(this));
    }

    public void setUpNavigationDrawer() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenwidth = metrics.widthPixels;
        // The drawer is as wide as the screen minus one action bar height. For example, a 1080 px
        // screen with a 168 px bar gives a 912 px drawer, leaving a strip of content visible.
        mDrawerContainer.getLayoutParams().width = screenwidth - actionBarHeight;

        feed = getResources().getString(R.string.drawer_feed);
        spots = getResources().getString(R.string.drawer_spots);
        followers = getResources().getString(R.string.drawer_followers);
        profile = getResources().getString(R.string.drawer_profile);

        // Positions 0 to 3 become feed, followers, spots and profile.
        mDrawerItems.add(feed);
        mDrawerItems.add(followers);
        mDrawerItems.add(spots);
        mDrawerItems.add(profile);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        DrawerAdapter adapter = new DrawerAdapter(this, mDrawerItems);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(this);

        // Both drawer callbacks are empty, so the toggle only drives the home button icon and the
        // open and close actions.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {}

            @Override
            public void onDrawerOpened(View drawerView) {}
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        ParseUser currentUser = ParseUser.getCurrentUser();
        // The header shows the stored spot only when both the status and the name are present;
        // otherwise it shows the default resources. With no signed-in user, the header is left
        // unchanged.
        if (currentUser != null) {
            if (currentUser.has(Helper.USER_SPOTSTATUS) && currentUser.has(Helper.USER_SPOTNAME)) {
                // Show the user's current spot and status
                mSpotStatus.setText(ParseUser.getCurrentUser().getString(Helper.USER_SPOTSTATUS));
                mSpotName.setText("@" + ParseUser.getCurrentUser().getString(Helper.USER_SPOTNAME));
                // The profile photo is loaded only when the user has a name stored.
                if (currentUser.getString(Helper.USER_NAME) != null) {
                    Helper.setImageView(currentUser,profilePhoto);
                }
            } else {
                // Fall back to the default spot and status
                mSpotStatus.setText(getResources().getString(R.string.defspotstatus));
                mSpotName.setText("@" + getResources().getString(R.string.defspotname));
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the toggle icon in line with the drawer state after the activity is restored. It
        // is skipped in tutorial mode, where no toggle exists.
        if (mDrawerToggle != null) mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In tutorial mode every menu item, including home, returns false and does nothing.
        if (!sharedPreferences.getBoolean("tutorialActive", false)) {
            if (mDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // `String.matches` treats the resource label as a regular expression. A label without
        // regex metacharacters matches only itself.
        if (mDrawerItems.get(position).matches(feed)) {
            switchToFragment(MainFragment.get(this));
        }

        else if (mDrawerItems.get(position).matches(spots)) {
            switchToFragment(MySpotsFragment.get(this));
        }

        else if (mDrawerItems.get(position).matches(followers)) {
            switchToFragment(FollowerFragment.get(this));
        }

        else if (mDrawerItems.get(position).matches(profile)) {
            switchToFragment(ProfileFragment.get(context));
        }

        // The title and the checked row are set from the clicked label even if none of the
        // branches above matched.
        setTitle(mDrawerItems.get(position));
        mDrawerList.setItemChecked(position, true);
        // Close the drawer
        mDrawerLayout.closeDrawer(mDrawerContainer);
    }

    @Override
    public void setTitle(CharSequence title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed does it leave the
        // screen.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    public void switchToFragment(Fragment newFrag) {
        switchToFragment(newFrag, null);
    }

    public void switchToFragment(Fragment newFrag, Bundle args) {
        // Choosing the fragment that is already shown does nothing, and its arguments are not
        // applied again. A different fragment, or the first one, replaces whatever the container
        // holds.
        if (currentFragment == null || !currentFragment.equals(newFrag)) {
            // Insert the fragment by replacing any existing fragment
            Log.d(TAG, "currentFragment: " + newFrag.toString());
            // The one-argument overload passes null here, so such a fragment has no arguments.
            newFrag.setArguments(args);
            // `commitAllowingStateLoss` lets the replacement run even after the state is saved.
            // The transaction may then be lost if the activity is recreated.
            getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, newFrag).commitAllowingStateLoss();
            currentFragment = newFrag;
        }
    }

    private void setAlarmService() {
        Intent alarmIntent = new Intent(context, MyStartServiceReceiver.class);
        // Request code 0 with no flags returns the same `PendingIntent` for an equal intent. A
        // later call therefore replaces the alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // 60000 ms × 5 = 300000 ms, which is five minutes.
        int interval = 60000 * 5;
        // Starting at the current time makes the first broadcast due at once. Being inexact, the
        // system may shift later ones to batch them with other alarms.
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, pendingIntent);
    }

    @Override
    public void onApiClientConnected() {
        Log.d(TAG, "onApiClientConnected");
        // With no signed-in user, both the cleanup and the geofence registration are skipped.
        if (ParseUser.getCurrentUser() == null) {
            return;
        }

        SharedPreferences sharedPreferences = getSharedPreferences(Helper.SHAREDPREFS, Context.MODE_PRIVATE);
        // The flag defaults to true, so the first connection after install runs this block. The
        // flag is cleared before the background queries start, so the block never runs again, even
        // if those queries fail.
        if (sharedPreferences.getBoolean(Helper.UPDATE_1_7_0, true)) {
            Log.d(TAG, "update now to 1.7.0");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(Helper.UPDATE_1_7_0, false);
            editor.commit();

            ParseQuery<ParseUser> userParseQuery = ParseUser.getQuery();
            // Finds every locally pinned user except the current one and unpins them all. Once
            // that query returns, it unpins every pinned Follow object together with its to and
            // from users.
            userParseQuery.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
            userParseQuery.fromLocalDatastore();
            userParseQuery.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(final List<ParseUser> parseUsers, ParseException e) {
                    ParseUser.unpinAllInBackground(parseUsers);

                    ParseQuery<ParseObject> followquery = new ParseQuery<>("Follow");
                    followquery.fromLocalDatastore();
                    followquery.include(Helper.FOLLOW_TO);
                    followquery.include(Helper.FOLLOW_FROM);
                    followquery.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> parseObjects, ParseException e) {
                            ParseObject.unpinAllInBackground(parseObjects);
                        }
                    });
                }
            });

            // In this method, geofences are registered only inside this one-time block.
            addAllSpotsToGeofence();
        }
    }

    /**
     * Builds geofences only from location-type spots in the local datastore. With no such spots,
     * or when the query fails, nothing is registered.
     */
    public void addAllSpotsToGeofence() {
        ParseQuery<ParseObject> query = new ParseQuery<>(Helper.PARSEOBJ_SPOT);
        query.fromLocalDatastore();
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.whereEqualTo("type", "location");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> spots, ParseException e) {
                ArrayList<Geofence> geofences = new ArrayList<>();

                if (Helper.checkParseQueryError(TAG, e) && !spots.isEmpty()) {
                    for (ParseObject spot : spots) {
                        // The spot's object id becomes the request id, so enter and exit events
                        // map back to the spot. The radius is in metres.
                        Geofence geofence = new Geofence.Builder()
                                .setRequestId(spot.getObjectId())
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                                .setCircularRegion(spot.getParseGeoPoint("location").getLatitude(), spot.getParseGeoPoint("location").getLongitude(), spot.getInt("radius"))
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .build();
                        geofences.add(geofence);
                    }
                    // All the geofences built in the loop are registered in a single call.
                    geofencingRegisterer.registerGeofences(geofences);
                }
            }
        });
    }

    @Override
    public void onGeofencesRegisteredSuccessful() {
        Log.d(TAG, "onGeofencesRegisteredSuccessful");
    }

    @Override
    public void onApiClientSuspended() {
        Log.d(TAG, "onApiClientSuspended");
    }

    @Override
    public void onApiClientConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onApiClientConnectionFailed " + connectionResult.toString());
    }

    /**
     * Runs only while `MainFragment` is added. It raises the unread count on the Follow record
     * named by the "id" extra, tells the fragment, and aborts the ordered broadcast so
     * lower-priority receivers do not get it. If the fragment is not added, the broadcast
     * continues untouched.
     */
    class MessageReceivedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ChatActivity.NEW_CHAT_MESSAGE)) {
                Log.d("TAG", "message received in MainActivity");
                if (MainFragment.get(MainActivity.this.context).isAdded()) {
                    String followid = intent.getStringExtra("id");
                    Follow follow = FollowRepository.getFollowForId(MainActivity.this.context, followid);
                    // For example, a count of 2 becomes 3 and is stored through `insertOrUpdate`.
                    follow.setMessageCount(follow.getMessageCount() + 1);
                    FollowRepository.insertOrUpdate(MainActivity.this.context, follow);
                    MainFragment.get(MainActivity.this.context).newMessage();
                    abortBroadcast();
                }
            }
        }
    }

    /**
     * Passes the "followid" extra to `MainFragment`, but only while a user is signed in and the
     * fragment is added. The broadcast is not aborted.
     */
    class NewStatusArrivedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(PUSH_NEW_STATUS) && ParseUser.getCurrentUser() != null) {
                if (MainFragment.get(MainActivity.this.context).isAdded()) {
                    String followId = intent.getStringExtra("followid");
                    MainFragment.get(MainActivity.this.context).newStatusUpdate(followId);
                }
            }
        }
    }

    /**
     * Refreshes the header from the current user's stored spot name and status, then tells
     * `MainFragment` if it is added. The null checks cover the view fields after they have been
     * cleared.
     */
    class MyOwnStatusChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zalrelio.spottr.widget.OWN_STATUS_CHANGED") && ParseUser.getCurrentUser() != null) {
                if (mSpotName != null) mSpotName.setText("@" + ParseUser.getCurrentUser().getString(Helper.USER_SPOTNAME));
                if (mSpotStatus != null) mSpotStatus.setText(ParseUser.getCurrentUser().getString(Helper.USER_SPOTSTATUS));
                if (MainFragment.get(MainActivity.this.context).isAdded()) MainFragment.get(MainActivity.this.context).ownStatusChanged();
            }
        }
    }

    /**
     * Shows Facebook's app invite dialog when `AppInviteDialog.canShow()` allows it. Otherwise it
     * opens a share chooser with the invite text and the store link as plain text.
     */
    public void inviteFriends() {
        String appLinkUrl = "https://fb.me/APP_LINK_ID";
        String previewImageUrl = "http://www.invite-app.example/img/other/fb-invite-image.jpg";

        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            AppInviteDialog.show(this, content);
        } else {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_text) + " https://play.google.com/store/apps/details?id=com.zalrelio.spottr");
            startActivity(Intent.createChooser(i,context.getResources().getString(R.string.sharewith)));
        }
    }
}
