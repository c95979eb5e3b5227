package com.zalrelio.spottr.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.zalrelio.spottr.ChatActivity;
import com.zalrelio.spottr.MainActivity;
import com.zalrelio.spottr.R;
import com.zalrelio.spottr.widget.WidgetProvider;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import greendao.Follow;
import greendao.FollowRepository;
import greendao.Message;
import greendao.MessageRepository;
import greendao.User;
import greendao.UserRepository;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles two sources: the app's own NEW_CHAT_MESSAGE broadcast, and Parse pushes whose JSON
 * payload arrives as a string in the "com.parse.Data" extra and is dispatched by its "type" field.
 */
public class MyPushReceiver extends BroadcastReceiver {
    private static final String TAG = "MyPushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(Helper.SHAREDPREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // newMessageArrivedThroughPush re-sends a pushed chat message as NEW_CHAT_MESSAGE; when
        // that broadcast reaches this receiver the message is counted and may be notified.
        if (intent.getAction().equals(ChatActivity.NEW_CHAT_MESSAGE)) {
            newChatMessageThroughInternalBroadcast(intent, context, prefs, editor);
        } else {

            // get values from push message
            Log.d(TAG, "I received a push");
            Log.d(TAG, "data" + intent.getExtras().getString("com.parse.Data"));
            JSONObject json = null;
            try {
                // A malformed payload or a missing "type" throws JSONException and the push is
                // dropped after the stack trace. Types other than the three below are ignored.
                json = new JSONObject(intent.getExtras().getString("com.parse.Data"));

                // consume new status and update user in db
                if (json.getString("type").matches(Helper.PUSH_NEW_STATUS)) {
                    Log.d(TAG, "Push is a new status");
                    receivedPushNewStatus(context, json, prefs);
                } else if (json.getString("type").matches(Helper.PUSH_NEW_FOLLOW_PRIVACY)) {
                    Log.d(TAG, "Push is a new follow privacy change");
                    receivedPushNewFollowPrivacy(context, json);
                } else if (json.getString("type").matches(Helper.PUSH_NEW_MESSAGE)) {
                    newMessageArrivedThroughPush(json, context, editor, prefs);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies a privacy change from the followed user: sets the forbidden flag and, when the push
     * carries one, replaces the stored spot blacklist.
     */
    private void receivedPushNewFollowPrivacy(Context context, JSONObject json) {
        try {
            String followId = json.getString("followId");
            boolean forbidden = json.getBoolean("forbidden");

            Follow follow = FollowRepository.getFollowForId(context, followId);
            follow.setForbidden(forbidden);

            if (json.has("blacklist") && json.getString("blacklist") != null) {
                /*
                Blacklist arrives from Parse cloud like this:
                [
                  {objectId: value},
                  {objectId: value},
                  ...
                ]
                But, it needs to be mapped to Greendao like this:
                [
                  {id: value},
                  {id: value},
                  ...
                ]
                 */

                String jsonArrayString = json.getString("blacklist");
                JSONArray newBlacklist = new JSONArray();
                // Each element must be an object holding "objectId"; any other shape throws and
                // nothing is saved, not even the forbidden flag. Example: [{"objectId":"a1"}] is
                // stored as [{"id":"a1"}].
                JSONArray blacklist = new JSONArray(jsonArrayString);
                for (int i = 0; i < blacklist.length(); i++) {
                    String id = blacklist.getJSONObject(i).getString("objectId");

                    JSONObject spot = new JSONObject();
                    spot.put("id", id);
                    newBlacklist.put(spot);
                }
                follow.setBlacklist(newBlacklist.toString());
            }
            FollowRepository.insertOrUpdate(context, follow);
            Log.d(TAG, "follow was updated and pinned");

            // send broadcast to update avatar gray indicator and widgetprovider
            Intent i = new Intent(MainActivity.PUSH_NEW_STATUS);
            i.putExtra("followid", follow.getId());
            // Ordered broadcast, so matching receivers run one after another by priority; the
            // widget is told separately by an explicit intent.
            context.sendOrderedBroadcast(i, null);

            Intent iW = new Intent(context, WidgetProvider.class);
            iW.setAction("com.zalrelio.spottr.widget.WIDGET_SHOW_CHANGED");
            context.sendBroadcast(iW);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only pushes carrying "from" are applied. "spot" is optional (without it the user has no spot),
     * but a missing "spotname" or "spotstatus" throws before anything is saved.
     */
    private void receivedPushNewStatus(Context context, JSONObject json, SharedPreferences prefs) {
        try {
            if (json.has("from")) {
                /*
                  consume data from parse cloud, since it looks like this:
                  {
                    from: user objectId,
                    spot: spot objectId,
                    spotname: spotname,
                    spotstatus: spotstatus
                  }
                */
                String userId = json.getString("from");
                User user = UserRepository.getUserForId(context, userId);
                // A sender that is not stored locally has nothing to update.
                if (user == null) return;
                user.setSpot(json.has("spot") ? json.getString("spot") : null);
                user.setSpotname(json.getString("spotname"));
                user.setSpotstatus(json.getString("spotstatus"));
                UserRepository.insertOrUpdate(context, user);
                Log.d(TAG, "user:" + user.getName() + " was updated and saved");

                // fire notification if its enabled in app
                Follow follow = FollowRepository.getFollowWithToUser(context, user.getId());
                String followid = follow != null ? follow.getId() : null;
                // Per-follow switch stored under followid + SHAREDPREFSNOTIFICATION, off by
                // default; a forbidden follow, or a user with no stored follow, gets no
                // notification here.
                if (follow != null && prefs.getBoolean(followid + Helper.SHAREDPREFSNOTIFICATION, false) && !follow.getForbidden()) {
                    makeNotification(json, context, user, followid);
                }

                // send broadcast so main activity displays changes
                Intent i = new Intent(MainActivity.PUSH_NEW_STATUS);
                i.putExtra("followid", followid);
                context.sendOrderedBroadcast(i, null);

                // tell widgetProvider about changes in follow list
                Intent iW = new Intent(context, WidgetProvider.class);
                iW.setAction("com.zalrelio.spottr.widget.WIDGET_SHOW_CHANGED");
                context.sendBroadcast(iW);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Raises the unread count each time this broadcast reaches this receiver. Chat notifications
     * default to on, unlike status notifications, which default to off.
     */
    private void newChatMessageThroughInternalBroadcast(Intent intent, Context context, SharedPreferences prefs, SharedPreferences.Editor editor) {
        // get default app preferences (vibration, sound)
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String name = intent.getStringExtra("name");
        String userid = intent.getStringExtra("userid"); // user object id
        String followid = intent.getStringExtra("id"); // follow object id
        String text = intent.getStringExtra("text");

        // increase message count
        Follow follow = FollowRepository.getFollowForId(context, followid); // follow object id
        follow.setMessageCount(follow.getMessageCount() + 1);
        FollowRepository.insertOrUpdate(context, follow);

        // fire notification if its enabled in app
        if (prefs.getBoolean(followid + Helper.SHAREDPREFSCHATNOTIFICATION, true)) {
            Intent i = new Intent(context, ChatActivity.class);
            i.putExtra("id", followid);
            i.putExtra("userid", userid);
            i.putExtra("fromNotification", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The PendingIntent to launch our activity
            // if the user presses a notification action.
            // (!flag is essential!, since otherwise the intent info gained above, won't be in the actvity)
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

            // Build the notification normally.
            Notification notif = new NotificationCompat.Builder(context)
                    .setContentTitle(name)
                    .setTicker(name + ": " + text)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent)
                    .build();

            // Sound and vibration are opt-in from the default preferences and both default to off.
            if (sharedPrefs.getBoolean("chat_sound", false)) {
                notif.defaults |= Notification.DEFAULT_SOUND;
            }
            if (sharedPrefs.getBoolean("chat_vibration", false)) {
                notif.defaults |= Notification.DEFAULT_VIBRATE;
            }

            // Build the notification and show it.
            NotificationManagerCompat.from(context).notify(1, notif);
        }
    }

    /**
     * Stores a pushed chat message locally and re-broadcasts it into the app. A sender without a
     * matching follow is only logged and the message is dropped.
     */
    private void newMessageArrivedThroughPush(JSONObject json, Context context, SharedPreferences.Editor editor, SharedPreferences prefs) {

        // Incoming message through Parse push
        Log.d(TAG, "new chat message arrived");
        Message message;
        try {

            // get the follow to message user (to push message to)
            Follow follow = FollowRepository.getFollowWithToUser(context, json.getString("from"));

            // check if follow was found before accessing members
            if (follow != null) {
                // date data from parse cloud has the format "yyyy-MM-dd HH:mm:ss"
                String datestring = json.getString("date");
                // Parsed in the device's default time zone. "date" is required even when
                // "datelong" is present; a bad date throws java.text.ParseException, which is
                // caught below, and nothing is saved.
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = formatter.parse(datestring);

                // prefer the long value, if the data object has one
                if (json.has("datelong")) {
                    // Milliseconds since the epoch, e.g. 0 gives 1970-01-01 00:00:00 UTC; it
                    // overrides the parsed string date.
                    Long datelong = json.getLong("datelong");
                    date = new Date(datelong);
                }

                follow.setLastActive(date);
                message = new Message(
                        ParseUser.getCurrentUser().getObjectId(),
                        json.getString("from"),
                        json.getString("message_type"),
                        json.getString("message"),
                        date);

                // save message to db
                MessageRepository.insertOrUpdate(context, message);
                Log.d(TAG, "message was saved");

                // send broadcast into the app to try to save the message in the currently watched chat
                Intent intent = new Intent(ChatActivity.NEW_CHAT_MESSAGE);
                intent.putExtra("userid", message.getFromUserId());
                intent.putExtra("name", json.getString("name"));
                intent.putExtra("text", message.getText());
                intent.putExtra("id", follow.getId());
                // Kept inside this app, since it carries the message text and sender. Reaches
                // onReceive above as NEW_CHAT_MESSAGE, where the count is raised and a notification
                // may be shown.
                intent.setPackage(context.getPackageName());
                context.sendOrderedBroadcast(intent, null);
            } else {
                Log.d(TAG, "follow with toUser: " + json.getString("name") + " was not found");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /*************************
     ***** PRIVATE METHODS ***
     ************************/

    private void makeNotification(JSONObject json, Context context, User from, String followid) {
        // Missing "name", "spotname" or "spotstatus" logs the error and shows no notification.
        try {
            final String name = json.getString("name");
            final String spotname = json.getString("spotname");
            final String spotstatus = json.getString("spotstatus");
            final String userid = from.getId();
            final String url = from.getPhoto();

            // load thumbnail for notification in own thread
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bmp;
                    try {
                        bmp = Picasso.with(context)
                                .load(url)
                                .get();
                    } catch (IOException e) {
                        // A failed download falls back to the placeholder below.
                        e.printStackTrace();
                        bmp = null;
                    }

                    // Create a WearableExtender to add functionality for wearables
                    NotificationCompat.WearableExtender wearableExtender =
                            new NotificationCompat.WearableExtender();

                    // Without a photo bitmap the placeholder drawable is drawn at its
                    // intrinsic size into an ARGB_8888 bitmap and used as the wearable
                    // background.
                    if(bmp == null){
                        // get background placeholder drawable from resources
                        Drawable drawable = context.getResources().getDrawable(R.drawable.maps);

                        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);

                        wearableExtender.setBackground(bitmap);
                        fireNotification(context, name, spotname, spotstatus, wearableExtender, followid, userid);
                    } else {
                        wearableExtender.setBackground(bmp);
                        fireNotification(context, name, spotname, spotstatus, wearableExtender, followid, userid);
                    }
                }
            });
            thread.start();
        } catch (JSONException e1) {
            Log.e(TAG, e1.getMessage());
        }
    }

    /**
     * Called from the image-loading thread; builds the spot-status notification that opens the
     * chat with this follow.
     */
    private void fireNotification(Context context, String name, String spotname, String spotstatus, NotificationCompat.WearableExtender wearableExtender, String id, String userid) {
        // get default app preferences (vibration, sound)
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Intent i = new Intent(context, ChatActivity.class);
        i.putExtra("id", id); // followid
        i.putExtra("userid", userid);
        i.putExtra("fromNotification", true);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The PendingIntent to launch our activity
        // if the user presses a notification action.
        // (!flag is essential!, since otherwise the intent info gained above, won't be in the actvity)
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build the notification normally.
        Notification notif = new NotificationCompat.Builder(context)
                .setContentTitle(name)
                .setTicker(name + " @" + spotname)
                .setContentText("@" + spotname + ": " + spotstatus)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setContentIntent(pIntent)
                .extend(wearableExtender)
                .build();

        // Status-notification sound and vibration use their own keys, separate from the chat ones,
        // and both default to off.
        if (prefs.getBoolean("foreign_notification_sound", false)) {
            notif.defaults |= Notification.DEFAULT_SOUND;
        }
        if (prefs.getBoolean("foreign_notification_vibration", false)) {
            notif.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // Build the notification and show it.
        NotificationManagerCompat.from(context).notify(1, notif);
    }
}
