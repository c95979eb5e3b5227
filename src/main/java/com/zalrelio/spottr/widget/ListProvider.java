package com.zalrelio.spottr.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zalrelio.spottr.R;
import com.parse.ParseUser;

import greendao.Follow;
import greendao.FollowRepository;
import greendao.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The Factory of the App Widget that will provide data views for each item in the collection.
 * <p>
 * Populates a List<Follow> with the followed users shown in the widget.
 * <p>
 * It is also responsible for creating a RemoteViews for each item in the collection.
 */
public class ListProvider implements RemoteViewsService.RemoteViewsFactory {

    private List<Follow> listItemList = null;
    private Context context = null;
    private String TAG = "ListProvider";
    private int appWidgetId;

    public ListProvider(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        Log.d(TAG, "appWidgetId " + appWidgetId);
        populateListItem();
    }

    /**
     * Reloads the rows for the signed-in Parse user; signed out, the widget has no rows.
     */
    private void populateListItem() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        listItemList = currentUser != null ? FollowRepository.getWidgetFollows(context, currentUser.getObjectId()) : new ArrayList<Follow>();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        Log.d(TAG, "getcount " + listItemList.size());
        return listItemList.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        final RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.row_widget);

        // The position indexes the list from the last populateListItem call; onDataSetChanged
        // replaces that list.
        Follow follow = listItemList.get(position);
        User user = follow.getTo();

        final Intent fillInIntent = new Intent();
        // These extras are merged into the click template set on the widget's list, so they tell
        // the click handler which follow and user the tapped row belongs to.
        fillInIntent.putExtra("id", follow.getId());
        fillInIntent.putExtra("userid", user.getId());

        remoteView.setOnClickFillInIntent(R.id.row_widget_root, fillInIntent);

        // The user's current spot is hidden when it is on this follow's blacklist
        boolean isBlackList = false;
        String blacklist = follow.getBlacklist();
        // If the blacklist text fails to parse, the error is printed and the row shows the live
        // spot.
        try {
            JSONArray arr = new JSONArray(blacklist);
            for (int i = 0; i < arr.length(); i++) {
                String spotid = arr.getJSONObject(i).getString("id");

                if (spotid.equals(user.getSpot())) {
                    isBlackList = true;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A blacklisted spot shows the user's default spot name and status instead of the current
        // ones.
        if (isBlackList) {
            remoteView.setTextViewText(R.id.row_widget_name, user.getName());
            remoteView.setTextViewText(R.id.row_widget_spotname, "@" + user.getDefspotname());
            remoteView.setTextViewText(R.id.row_widget_spotstatus, user.getDefspotstatus());
        } else {
            remoteView.setTextViewText(R.id.row_widget_name, user.getName());
            remoteView.setTextViewText(R.id.row_widget_spotname, "@" + user.getSpotname());
            remoteView.setTextViewText(R.id.row_widget_spotstatus, user.getSpotstatus());
        }

        return remoteView;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Ids are positions, and the rows change order between refreshes, so they are not stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onDataSetChanged() {
        populateListItem();
    }
}
