/*
 * Shows the followers of the logged-in Parse user from a local database and refreshes them from
 * the Parse server. loadFollows reads the local rows on a worker thread and swaps the list and
 * adapter in on the UI thread. On the first load after the activity sets followerFragmentLoaded,
 * an empty result with network triggers syncFollows. syncFollows queries the server, replaces the
 * local rows on another worker thread, then calls loadFollows again. Pull-to-refresh on either
 * swipe layout runs syncFollows, and a tapped row opens its detail screen; views are nulled in
 * onDestroyView, so background callbacks check for null before touching them.
 */
package com.zalrelio.spottr.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.devspark.appmsg.AppMsg;
import com.zalrelio.spottr.FollowerDetailActivity;
import com.zalrelio.spottr.MainActivity;
import com.zalrelio.spottr.R;
import com.zalrelio.spottr.adapter.FollowerAdapter;
import com.zalrelio.spottr.util.Helper;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import greendao.Follow;
import greendao.FollowRepository;
import greendao.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FollowerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    View v;
    private static final String TAG = "FollowerFragment";
    @InjectView(R.id.swipe_container) SwipeRefreshLayout swipeLayout;
    @InjectView(R.id.swipeRefreshLayout_emptyView) SwipeRefreshLayout swipeLayout_empty;
    @InjectView(R.id.fragment_follower_list) ListView listView;
    FollowerAdapter adapter;
    private MainActivity context;
    /**
     * Rows the list shows, indexed by position in the click listener; it stays empty until the
     * first load finishes.
     */
    List<Follow> offlineFollowers = new ArrayList<Follow>();

    /**
     * One instance per activity is cached in MainActivity.followerFragment and reused; the context
     * is set on every call, so a reused fragment points at the activity passed last.
     */
    public static FollowerFragment get(MainActivity context) {
        if (context.followerFragment == null) {
            context.followerFragment = new FollowerFragment();
        }
        context.followerFragment.context = context;
        return context.followerFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_follower, container, false);
        // The bound fields are null until injection, so this must run before the swipe setup
        // below.
        ButterKnife.inject(this, v);
        onCreateSwipeToRefresh(swipeLayout);
        onCreateSwipeToRefresh(swipeLayout_empty);
        // Reads from the local database each time the view is created, so a recreated view is
        // filled again.
        loadFollows();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound views; the asynchronous callbacks below test these fields to detect a
        // destroyed view.
        ButterKnife.reset(this);
    }

    /**
     * Both layouts send their refreshes to this fragment, so pulling the list or the empty view
     * runs the same sync; the four color resources are used by the progress indicator.
     */
    private void onCreateSwipeToRefresh(SwipeRefreshLayout refreshLayout) {
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    // load follows from local db
    private void loadFollows() {
        // Database access runs off the UI thread; only the view updates are posted back.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The click listener indexes this list by position, so it must stay the same list
                // the adapter is built from; both are replaced together on the UI thread.
                final List<Follow> loaded = FollowRepository.getFollowers(context, ParseUser.getCurrentUser().getObjectId());

                Log.d("test", "size: " + loaded.size());

                final FollowerAdapter loadedAdapter = new FollowerAdapter(context, loaded);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        offlineFollowers = loaded;
                        adapter = loadedAdapter;
                        // The view may be gone by now; the next onCreateView loads again.
                        if (listView == null) return;
                        // The empty view, itself a swipe layout, replaces the list when the
                        // adapter has no rows, so an empty list can still be pulled to refresh.
                        listView.setEmptyView(swipeLayout_empty);
                        listView.setAdapter(adapter);
                        // Set again on every load; the new listener reads offlineFollowers, which
                        // was replaced together with the adapter above.
                        listView.setOnItemClickListener(new MyOnClickListener());
                    }
                });
                // followerFragmentLoaded is a one-shot flag on the activity: clearing it here
                // means the loadFollows call that syncFollows makes after importing does not start
                // another sync, so a server with zero followers does not loop.
                if (context.followerFragmentLoaded) {
                    context.followerFragmentLoaded = false;
                    // Only an empty local table goes to the server; if, say, 5 followers are
                    // stored, they are shown with no network request.
                    if (loaded.isEmpty()) {
                        if (Helper.checkInternet(context)) {
                            // Runs on this worker thread; syncFollows changes the indicator
                            // through a posted runnable, which works from any thread.
                            syncFollows();
                        } else {
                            // show info appmsg only if fragment is added so no app crash
                            if (isAdded()) {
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
            }
        };
        thread.start();
    }

    // sync follows
    private void syncFollows() {
        // Called from onRefresh on the UI thread and from the worker thread in loadFollows.
        if (Helper.checkInternet(context) && isAdded()) {
            // Now we call setRefreshing(true) to signify refresh
            swipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(true);
                }
            });

            // Fetches every follow whose target is the current user, with the following user
            // embedded so FOLLOW_FROM can be read without another request.
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Helper.PARSEOBJ_FOLLOW);
            query.whereEqualTo(Helper.FOLLOW_TO, ParseUser.getCurrentUser());
            query.include(Helper.FOLLOW_FROM);
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(final List<ParseObject> parseObjects, ParseException e) {
                    // On success the local writes are moved to a new thread.
                    if (e == null) {
                        Log.d(TAG, "Es wurden " + parseObjects.size() + " Follower auf dem Server gefunden");

                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                // Clearing first makes the local table mirror the server: a
                                // follower removed there disappears here, and with 3 server
                                // results the user ends up with exactly those 3 rows.
                                FollowRepository.deleteAllFollowers(context, ParseUser.getCurrentUser().getObjectId());
                                ParseInstallation.getCurrentInstallation().getList("channels");

                                // import follows to the offline database
                                for (ParseObject parseObject : parseObjects) {
                                    // The follower is stored first because the follow row keeps
                                    // that user's local id.
                                    ParseUser user = parseObject.getParseUser(Helper.FOLLOW_FROM);
                                    User from = Helper.getAndSaveUser(context, user);
                                    Helper.getAndSaveFollow(context, ParseUser.getCurrentUser().getObjectId(), from.getId(), parseObject);
                                }
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reloads from the rebuilt table; the one-shot flag is
                                        // already cleared, so this does not sync again.
                                        loadFollows();
                                        // A null field means the view was destroyed; loadFollows
                                        // makes its own check.
                                        if (swipeLayout == null) return;
                                        // Both indicators are stopped because the refresh may have
                                        // started from either layout.
                                        swipeLayout_empty.setRefreshing(false);
                                        swipeLayout.setRefreshing(false);
                                    }
                                });
                            }
                        };
                        thread.start();
                    } else {
                        // On failure the local rows are left as they were.
                        Log.e(TAG, "sync followers: " + e.getMessage());
                        // Stop the refreshing indicator, if the view is still there
                        if (swipeLayout == null) return;
                        swipeLayout_empty.setRefreshing(false);
                        swipeLayout.setRefreshing(false);
                    }
                }
            });
        } else {
            // show info appmsg only if fragment is added so no app crash
            if (isAdded()) {
                // Same red no-internet message as in loadFollows, anchored at the bottom of the
                // main fragment container.
                AppMsg.Style style = new AppMsg.Style(AppMsg.LENGTH_LONG, R.color.red_pressed);
                AppMsg appMsg = AppMsg.makeText(context, getString(R.string.no_internet), style, R.layout.appmsg_layout);
                appMsg.setLayoutGravity(Gravity.BOTTOM);
                appMsg.setParent(R.id.main_fragment_container);
                appMsg.show();
            }

                // Stop the refreshing indicator, if the view is still there
                if (swipeLayout == null) return;
                swipeLayout_empty.setRefreshing(false);
                swipeLayout.setRefreshing(false);

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Lets the activity set the context without going through get().
     */
    public void setContext(MainActivity context) {
        this.context = context;
    }

    /**
     * Shows the no-followers message in the darker style, built the same way as the no-internet
     * message.
     */
    private void showNoUserAppMsg() {
        // show info appmsg only if fragment is added so no app crash
        if (isAdded()) {
            AppMsg.Style style = new AppMsg.Style(AppMsg.LENGTH_LONG, R.color.color_darker);
            AppMsg appMsg = AppMsg.makeText(context, getString(R.string.no_followers), style, R.layout.appmsg_layout);
            appMsg.setLayoutGravity(Gravity.BOTTOM);
            appMsg.setParent(R.id.main_fragment_container);
            appMsg.show();
        }
    }

    /**
     * Called by either swipe layout when the user pulls down.
     */
    @Override
    public void onRefresh() {
        syncFollows();
    }

    private class MyOnClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position maps straight into offlineFollowers, the list the adapter was built
            // from; tapping row 2 opens the third Follow.
            Follow follow = offlineFollowers.get(position);

            Intent intent = new Intent(getActivity(), FollowerDetailActivity.class);
            // The extra carries the Follow's local database id, not a Parse object id.
            intent.putExtra("id", follow.getId());
            startActivity(intent);
        }
    }

    /**
     * Asks for confirmation, then flips the follow's forbidden state on the server and pins the
     * returned object locally.
     */
    private class MyOnLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the row from the list view's adapter and treats it as a Parse follow object.
            final ParseObject follow = (ParseObject) listView.getItemAtPosition(position);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            // confirm blocking or allowing follower
            if (follow.getBoolean(Helper.FOLLOW_FORBIDDEN)) {
                alertDialogBuilder.setMessage(getString(R.string.doallow) + " " + follow.getParseObject(Helper.FOLLOW_FROM).getString(Helper.USER_NAME) + " " + getString(R.string.doallow2));
            } else {
                alertDialogBuilder.setMessage(getString(R.string.dontallow) + " " + follow.getParseObject(Helper.FOLLOW_FROM).getString(Helper.USER_NAME) + " " + getString(R.string.dontallow2));
            }
            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // show sticky loading appmsg until the follow is pinned
                                    AppMsg.Style style = new AppMsg.Style(AppMsg.LENGTH_STICKY, R.color.color_darker);
                                    final AppMsg appMsg = AppMsg.makeText(context, getString(R.string.app_msg_loading), style, R.layout.appmsg_layout);
                                    appMsg.setLayoutGravity(Gravity.BOTTOM);
                                    appMsg.setParent(R.id.main_fragment_container);
                                    appMsg.show();
                                    // if follow was already forbidden allow it and vice versa
                                    boolean forb;
                                    // Inverts the stored flag: a forbidden follow (true) is sent
                                    // as false, an allowed one as true.
                                    if (follow.getBoolean(Helper.FOLLOW_FORBIDDEN)) {
                                        forb = false;
                                    } else {
                                        forb = true;
                                    }
                                    HashMap<String, Object> params = new HashMap<String, Object>();
                                    params.put("id", follow.getObjectId());
                                    params.put("forbidden", forb);
                                    // The cloud function forbidFollow receives the follow's object
                                    // id and the new flag and returns the updated follow.
                                    ParseCloud.callFunctionInBackground("forbidFollow", params, new FunctionCallback<ParseObject>() {
                                        public void done(ParseObject forbiddenFollow, ParseException e) {
                                            if (e == null) {
                                                // pin follow
                                                forbiddenFollow.pinInBackground(Helper.PIN_LABEL_FOLLOWER, new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        if (e == null) {
                                                            adapter.notifyDataSetChanged();
                                                            Log.d(TAG, "follow was pinned after forbid follow");
                                                        } else {
                                                            Log.e(TAG, "pin follow after forbid follow Cloud: " + e.getMessage());
                                                        }
                                                        // Closes the sticky loading message whether the pin
                                                        // succeeded or failed.
                                                        appMsg.cancel();
                                                    }
                                                });
                                            } else {
                                                Log.e(TAG, "forbid Follow Cloud: " + e.getMessage());
                                            }
                                        }
                                    });
                                    // The dialog closes right away; the cloud call finishes in the
                                    // background.
                                    dialog.cancel();
                                }
                            })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            // Title removal is requested before show so it applies to the dialog window.
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.show();
            // Returning true consumes the long press so no normal click follows.
            return true;
        }
    }

    @OnClick(R.id.empty)
    void invite() {
        context.inviteFriends();
    }
}
