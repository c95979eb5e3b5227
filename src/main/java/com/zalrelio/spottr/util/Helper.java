/*
 * Static helpers that keep the signed-in Parse user's current "spot" name and status in step with
 * the device. They also announce each change and mirror server objects into the local greenDAO
 * store. checkWifiSpots is the entry point that picks the status source: a saved wifi spot, then
 * the stored location spot, then the user's default. updateUser and updateStatusDefault save the
 * new status and, only after a successful save, call sendNewStatusPush to refresh the widget, post
 * a local notification and push to a feed channel. Two SharedPreferences flags in the SHAREDPREFS
 * file record which source is active, and the default is applied only while both are false.
 */
package com.zalrelio.spottr.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.zalrelio.spottr.R;
import com.zalrelio.spottr.SignInActivity;
import com.zalrelio.spottr.geofence.GeofencingRegisterer;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SendCallback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import greendao.Follow;
import greendao.FollowRepository;
import greendao.Spot;
import greendao.SpotRepository;
import greendao.User;
import greendao.UserRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper {

    private static final String TAG = "Helper";
    /**
     * Keys and names shared across the app: Parse class and field names, SharedPreferences file
     * and flag keys, and push type values. Changing a value breaks every reader of the stored data
     * or payload.
     */
    public static String PARSEOBJ_FOLLOW = "Follow";
    public static String PUSH_NEW_STATUS = "PUSH_NEW_STATUS";
    public static String PUSH_NEW_MESSAGE = "PUSH_NEW_MESSAGE";
    public static String FOLLOW_FROM = "from";
    public static String FOLLOW_TO = "to";
    public static String SPOT_TYPE = "type";
    public static String PIN_LABEL_FOLLOWER = "pinFollower";
    public static String PIN_LABEL_FOLLOWING = "pinFollowing";
    public static String SPOT_NAME = "name";
    public static String PARSEOBJ_SPOT = "Spot";
    public static String FOLLOW_PRIVATE = "private";
    public static String SHAREDPREFS = "SharedPrefs";
    public static String SPOT_STATUS = "status";
    public static String USER_PHOTO = "photo";
    public static String USER_FACEBOOKID = "facebookId";
    public static String USER_NAME = "name";
    public static String USER_SPOT = "spot";
    public static String USER_DEFSPOTNAME = "defspotname";
    public static String USER_SPOTNAME = "spotname";
    public static String USER_DEFSPOTSTATUS = "defspotstatus";
    public static String USER_SPOTSTATUS = "spotstatus";
    public static String SHAREDPREFS_INCOGNITO = "incognito";
    public static String FOLLOW_FORBIDDEN = "forbidden";
    public static String SHAREDPREFSWIDGET_SHOW = "widget_show";
    public static String SHAREDPREFSHIDDEN = "HIDDEN";
    public static String SHAREDPREFSNOTIFICATION = "NOTIFICATION";
    public static String PUSH_NEW_FOLLOW_PRIVACY = "NEW_FOLLOW_PRIVACY";
    public static String UPDATE_1_7_0 = "update1_7_0";
    public static String IS_WIFI_STATUS_ENABLED = "wifi_status_enabled";
    public static String IS_LOCATION_STATUS_ENABLED = "location_status_enabled";
    public static String SHAREDPREFSCHATNOTIFICATION = "CHAT_NOTIFICATION";
    public static String SHAREDPREFS_CUSTOMSTATUS_ACTIVE = "CUSTOM_STATUS_ACTIVE";
    /**
     * Key under which the id of the current location spot is kept in the SHAREDPREFS file;
     * checkWifiSpots reads it when it falls back to the location status.
     */
    public static final String LOCATION_SPOT_ID = "location_spot_id";
    public static String GEOCODING_URL = "http://maps.google.com/maps/api/geocode/json";
    public static String FACEBOOK_GRAPH_URL = "https://graph.facebook.com/";

    /**
     * Saves spot as the current user's status and then announces it. Nothing happens offline, with
     * no signed-in user, or when both name and status already match. For example, a user at
     * "Home"/"busy" given spot "Home"/"busy" is skipped, but spot "Home"/"free" is saved.
     */
    public static void updateUser(final ParseObject spot, final Context context) {

        if(checkInternet(context)) {
            ParseUser user = ParseUser.getCurrentUser();
            final String name = spot.getString(SPOT_NAME);
            final String status = spot.getString(SPOT_STATUS);
            // The user is rewritten when either the name or the status differs, so a spot whose
            // status text was edited still triggers an update and a push.
            if (user != null && (!user.getString(USER_SPOTNAME).equals(name) || !user.getString(USER_SPOTSTATUS).equals(status))) {
                // Stores the spot's object id as a plain string; updateStatusDefault clears this
                // field to JSONObject.NULL instead.
                user.put(USER_SPOT, spot.getObjectId());
                user.put(USER_SPOTNAME, name);
                user.put(USER_SPOTSTATUS, status);
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // The push is sent only after the save succeeds, so followers never hear
                        // of a status the server rejected.
                        if (checkParseQueryError(TAG, e)) {
                            Log.d(TAG, "Succesffully updated status spot" + name);
                            sendNewStatusPush(context, name, status,  spot.getObjectId());
                        }
                    }
                });
            } else {
                Log.d(TAG,"Tried to update user with same spot");
            }
        } else {
            Log.d(TAG,"No Internet connection, Tried to update user with spot");

        }
    }

    /**
     * Reports whether any active network is connected or still connecting. This is a cheap
     * pre-check, not a guarantee that a request will succeed.
     */
    public static boolean checkInternet(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            }
        return false;
    }

    /**
     * Resets the user to their own default spot name and status, but only when online, signed in,
     * and neither the location nor the wifi flag in SHAREDPREFS is set. A user without both
     * default fields is left unchanged.
     */
    public static void updateStatusDefault(final Context context) {
        final ParseUser currentUser = ParseUser.getCurrentUser();
        if(checkInternet(context) && currentUser !=null) {

              SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREDPREFS, Context.MODE_PRIVATE);
              // Both flags default to false when absent, so a fresh install counts as "no
              // automatic source" and may fall back to the default.
              if(!sharedPreferences.getBoolean(IS_LOCATION_STATUS_ENABLED,false) && !sharedPreferences.getBoolean(IS_WIFI_STATUS_ENABLED,false))  {
                if(currentUser.has(USER_DEFSPOTNAME) && currentUser.has(USER_DEFSPOTSTATUS)) {
                    // Skips the save when current and default already match, which avoids a
                    // needless write and a duplicate push.
                    if (currentUser.getString(USER_SPOTNAME).equals(currentUser.getString(USER_DEFSPOTNAME)) && currentUser.getString(USER_DEFSPOTSTATUS).equals(currentUser.getString(USER_SPOTSTATUS))) {
                        Log.d(TAG, "status was already default");
                    } else {
                        Log.d(TAG, "update default now");
                        // Clears the spot reference because a default status is not tied to any
                        // saved spot.
                        currentUser.put(USER_SPOT, JSONObject.NULL);
                        currentUser.put(USER_SPOTNAME, currentUser.getString(USER_DEFSPOTNAME));
                        currentUser.put(USER_SPOTSTATUS, currentUser.getString(USER_DEFSPOTSTATUS));
                        currentUser.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (checkParseQueryError("updateStatusDefaultStatus update error, ", e)) {
                                    Log.d(TAG, "Succesffully updated status unterwegs");
                                    // Passes null as spot; org.json's put drops a key whose value
                                    // is null, so this push carries no "spot" field.
                                    sendNewStatusPush(context, currentUser.getString(USER_DEFSPOTNAME), currentUser.getString(USER_DEFSPOTSTATUS), null);
                                }
                            }
                        });
                    }
                } else {
                    Log.d(TAG,"updateStatusDefault: no user defspotname and status");
                }

            } else {
                Log.d(TAG,"updateStatusDefault: location or wifi status was enabled");
            }
        } else {
            Log.d(TAG,"updateStatusDefault: no internet connection");
        }
    }

    /**
     * Looks up a spot by id in the local datastore only and, if found, applies it through
     * updateUser. A null id, such as no stored location spot, does nothing.
     */
    public static void updateWithLocationSpot(String id, final Context context) {
        if(id != null) {
            ParseQuery<ParseObject> query = new ParseQuery<>(Helper.PARSEOBJ_SPOT);
            query.fromLocalDatastore();
            query.getInBackground(id, new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (checkParseQueryError(TAG, e) && object != null) {
                        Log.d(TAG, "updateWithLocationSpot: update User now with found spot: "+object.getString(Helper.SPOT_NAME));
                        updateUser(object, context);
                    }
                }
            });
        }
    }

    /**
     * Announces a status change in three ways, in order: an ordered broadcast for the widget, a
     * local notification (subject to preferences), and a Parse push. spot may be null for a
     * default status.
     */
    public static void sendNewStatusPush(Context context, String name, String status, String spot) {

        Intent SPOTTR_RECEIVER = new Intent("com.zalrelio.spottr.widget.OWN_STATUS_CHANGED");
        context.sendOrderedBroadcast(SPOTTR_RECEIVER, null);
        makeNotification(context, name, status);
        JSONObject message = new JSONObject();
        try {
            message.put("type", PUSH_NEW_STATUS);
            message.put("action", "com.zalrelio.spottr.PUSH");
            // Requires a signed-in user; the payload identifies the sender by object id and
            // display name.
            message.put("from", ParseUser.getCurrentUser().getObjectId());
            message.put("name", ParseUser.getCurrentUser().getString(Helper.USER_NAME));
            message.put("spot", spot);
            message.put("spotname", name);
            message.put("spotstatus", status);
            ParsePush push = new ParsePush();
            // Sends to the channel "feed_" followed by the sender's object id, so only
            // installations subscribed to that channel receive it.
            push.setChannel("feed_" + ParseUser.getCurrentUser().getObjectId());
            push.setData(message);
            push.sendInBackground();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a notification about the user's own new status, only when the
     * "own_status_notification" default preference is on. Its content intent is an empty Intent,
     * so tapping it only dismisses it through auto-cancel.
     */
    public static void makeNotification(Context context, String spotname, String spotstatus) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(sharedPrefs.getBoolean("own_status_notification",false)) {
            PendingIntent pIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, new Intent(), 0);
            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
            Drawable d = context.getResources().getDrawable(R.drawable.maps);
            // Draws the drawable into a bitmap at its intrinsic size because the wearable
            // background needs a Bitmap, not a Drawable.
            Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
            wearableExtender.setBackground(bitmap);
            Notification notif = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getResources().getString(R.string.notif_title_enterednewspot))
                    .setTicker(context.getResources().getString(R.string.notif_title_enterednewspot))
                    .setContentText("@" + spotname + ": " + spotstatus).setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(pIntent).setAutoCancel(true)
                    .extend(wearableExtender)
                    .build();
            // Sound and vibration are OR-ed into defaults after build, each from its own
            // preference, and both default to off.
            if (sharedPrefs.getBoolean("notification_sound", false)) {
                notif.defaults |= Notification.DEFAULT_SOUND;
            }
            if (sharedPrefs.getBoolean("notification_vibration", false)){
                notif.defaults |= Notification.DEFAULT_VIBRATE;
            }
            // Uses a fixed id, so each new status notification replaces the previous one instead
            // of stacking.
            NotificationManagerCompat.from(context).notify(2, notif);
        }
    }

    /**
     * Tells the follower in follow's "from" field that privacy settings changed. The payload
     * carries the private and forbidden flags and the blacklist, which is passed as a string, so
     * it arrives as a JSON string rather than a nested array.
     */
    public static void sendPushAfterFollowPrivacyChanged(ParseObject follow, String jsonArray)  {
        JSONObject message = new JSONObject();
        try {
            message.put("type", PUSH_NEW_FOLLOW_PRIVACY);
            message.put("action", "com.zalrelio.spottr.PUSH");
            message.put("from", ParseUser.getCurrentUser().getObjectId());
            message.put("name", ParseUser.getCurrentUser().getString(Helper.USER_NAME));
            message.put("followId", follow.getObjectId());
            message.put("private", follow.getBoolean(Helper.FOLLOW_PRIVATE));
            message.put("forbidden", follow.getBoolean(Helper.FOLLOW_FORBIDDEN));
            message.put("blacklist", jsonArray);
            ParsePush push = new ParsePush();
            // Targets the "user_" channel of the follower, unlike status pushes, which go to the
            // sender's own feed channel.
            push.setChannel("user_" + follow.getParseUser(Helper.FOLLOW_FROM).getObjectId());
            push.setData(message);
            push.sendInBackground(new SendCallback() {

                @Override
                public void done(ParseException e) {
                    checkParseQueryError("sendPushAfterFollowPrivacyChanged", e);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when e is null, meaning success. Otherwise it logs under the given tag, with a
     * separate message for an invalid session token, and returns false. The parameter TAG shadows
     * the class constant, so callers choose the log tag.
     */
    public static boolean checkParseQueryError(String TAG, ParseException e) {

        if (e == null) {
            return true;
        } else {
            switch (e.getCode()) {
                case ParseException.INVALID_SESSION_TOKEN:
                    Log.e(TAG, "Error Invalid seession token: " + e.getMessage());
                    break;
                default:
                    Log.e(TAG, "Error ParseQuery: " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Decides the status source from wifi. If the connected network's SSID matches a saved wifi
     * spot of the user, that spot wins and the wifi flag is set. Otherwise the flag is cleared,
     * and the stored location spot is applied if the location flag is set; if not, the default
     * status is applied.
     */
    public static void checkWifiSpots(final Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        final SharedPreferences sharedPreferences = context.getSharedPreferences(Helper.SHAREDPREFS, Context.MODE_PRIVATE);
        // A single editor is shared by the outer branch and the async callback; each path writes
        // only the wifi flag and applies it.
        final SharedPreferences. Editor editor = sharedPreferences.edit();
        if (mWifi != null && mWifi.isConnected()) {
            Log.d(TAG,"wifi is connected");
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Only configured networks are scanned. If none is marked CURRENT, or the list is null
            // or empty while wifi is connected, no status change happens at all.
            List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();

            if (wifiConfigurationList != null && !wifiConfigurationList.isEmpty()) {

                for (WifiConfiguration wifiConfiguration : wifiConfigurationList) {
                    if (wifiConfiguration.status == WifiConfiguration.Status.CURRENT) {
                        Log.d(TAG, "connected to " + wifiConfiguration.SSID);
                        ParseQuery<ParseObject> query = new ParseQuery<>(Helper.PARSEOBJ_SPOT);
                        query.whereEqualTo("user", ParseUser.getCurrentUser());
                        // Matches the SSID exactly as WifiConfiguration reports it, so saved wifi
                        // spots must store the same form.
                        query.whereEqualTo("wifi", wifiConfiguration.SSID);
                        query.fromLocalDatastore();
                        query.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> list, ParseException e) {

                                if (checkParseQueryError(TAG, e)) {
                                    // With several spots for the same SSID, the first result is
                                    // used.
                                    if (list.size() > 0) {
                                        ParseObject spot = list.get(0);
                                        Log.d(TAG,"wifi spot found: update user now with spot: "+spot.getString("wifi"));
                                        // The flag is written before updateUser so that later
                                        // default checks see wifi as the active source.
                                        editor.putBoolean(Helper.IS_WIFI_STATUS_ENABLED, true);
                                        editor.apply();
                                        Helper.updateUser(spot, context);

                                    } else {
                                        Log.d(TAG,"no spot defined for this wifi");
                                        editor.putBoolean(Helper.IS_WIFI_STATUS_ENABLED, false);
                                        editor.apply();
                                        // The location flag is read here, inside the callback, so
                                        // it reflects its value when the query finishes.
                                        if (!sharedPreferences.getBoolean(Helper.IS_LOCATION_STATUS_ENABLED, false)) {
                                            Log.d(TAG, "location status not enabled, updateDefault now");
                                            Helper.updateStatusDefault(context);
                                        } else {
                                            Log.d(TAG, "location status is enabled, update with location Spot now");
                                            String locationSpotId = sharedPreferences.getString(Helper.LOCATION_SPOT_ID, null);
                                            Helper.updateWithLocationSpot(locationSpotId, context);
                                        }
                                    }
                                }
                            }
                        });
                        // Stops after the first CURRENT network so that at most one query is
                        // started.
                        break;
                    }
                }
            }
        } else {
            Log.d(TAG,"wifi is not connected");
            // Disconnected wifi always clears the flag before choosing between the location spot
            // and the default status.
            editor.putBoolean(Helper.IS_WIFI_STATUS_ENABLED, false);
            editor.apply();
            if (!sharedPreferences.getBoolean(Helper.IS_LOCATION_STATUS_ENABLED, false)) {
                Log.d(TAG, "location status not enabled, updateDefault now");
                Helper.updateStatusDefault(context);
            } else {
                Log.d(TAG, "location status is enabled, update with location Spot now");
                String locationSpotId = sharedPreferences.getString(Helper.LOCATION_SPOT_ID, null);
                Helper.updateWithLocationSpot(locationSpotId, context);
            }
        }
    }

    /**
     * Registers one geofence per non-wifi spot of the current user from the local datastore. An
     * error or an empty result registers nothing.
     */
    public static void registerAllGeofences(final GeofencingRegisterer geofencingRegisterer) {

        ParseQuery<ParseObject> query = new ParseQuery<>(Helper.PARSEOBJ_SPOT);
        query.whereNotEqualTo("type", "wifi");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.fromLocalDatastore();
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (checkParseQueryError(TAG, e) && list != null && !list.isEmpty()) {
                    ArrayList<Geofence> mGeofences = new ArrayList<>();
                    for(ParseObject singleSpot : list) {
                        // The request id is the spot's object id, which lets
                        // unregisterAllGeofences remove the same fences and lets transitions be
                        // mapped back to a spot. The radius comes from the spot's int "radius"
                        // field, in metres as the Geofence API expects. Fences fire on both enter
                        // and exit and never expire.
                        Geofence fence = new Geofence.Builder()
                                .setRequestId(singleSpot.getObjectId())
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                                .setCircularRegion(singleSpot.getParseGeoPoint("location").getLatitude(), singleSpot.getParseGeoPoint("location").getLongitude(), singleSpot.getInt("radius"))
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .build();
                        mGeofences.add(fence);
                    }
                    geofencingRegisterer.registerGeofences(mGeofences);
                }
            }
        });
    }

    /**
     * Removes the fences built by registerAllGeofences by running the same query and collecting
     * the same object ids. It depends on the local datastore still holding those spots.
     */
    public static void unregisterAllGeofences(final GeofencingRegisterer geofencingRegisterer) {

        ParseQuery<ParseObject> query = new ParseQuery<>(Helper.PARSEOBJ_SPOT);
        query.whereNotEqualTo("type", "wifi");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.fromLocalDatastore();
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (checkParseQueryError(TAG, e) && list != null && !list.isEmpty()) {
                    ArrayList<String> mGeofences = new ArrayList<>();
                    for(ParseObject singleSpot : list) {
                        mGeofences.add(singleSpot.getObjectId());
                    }
                    geofencingRegisterer.removeGeofences(mGeofences);
                }
            }
        });
    }

    /**
     * Reports whether the system location setting is on. From KitKat it reads LOCATION_MODE;
     * before that it checks that the allowed-providers string is non-empty.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;
        boolean isAvailable;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                // If the setting is missing, locationMode stays 0, which is LOCATION_MODE_OFF, so
                // the result is false.
                e.printStackTrace();
            }

            isAvailable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

        }else{
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            isAvailable = !TextUtils.isEmpty(locationProviders);
        }
        return isAvailable;
    }

    /**
     * Fills mImage with the Parse user's photo. It tries getData first and falls back to a
     * background fetch when that yields no bytes. A missing photo or a failed fetch shows the
     * nophoto drawable; a ParseException from getData is only printed and leaves the view
     * unchanged.
     */
    public static void setImageView(ParseUser user, final CircleImageView mImage) {
        final ParseFile photo = user.getParseFile(Helper.USER_PHOTO);
        if(photo != null) {
            try {
                byte[] bytes = photo.getData();
                if(bytes != null && bytes.length > 0) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    mImage.setImageBitmap(bmp);
                } else {
                    photo.getDataInBackground(new GetDataCallback() {
                        @Override
                        public void done(byte[] bytes, ParseException e) {
                            if(Helper.checkParseQueryError(TAG, e) && bytes != null) {
                                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                mImage.setImageBitmap(bmp);
                            } else {
                                mImage.setImageResource(R.drawable.nophoto);
                            }
                        }
                    });
                }
            } catch (ParseException er) {
                er.printStackTrace();
            }
        } else {
            mImage.setImageResource(R.drawable.nophoto);
        }
    }

    /**
     * Loads the cached user's photo URL with Picasso, showing nophoto while loading and on error.
     */
    public static void setImageView(Context context, User user, CircleImageView image) {
        String url = user.getPhoto();
        Picasso.with(context).load(url).placeholder(R.drawable.nophoto).error(R.drawable.nophoto).into(image);
    }

/**
 * Copies a Parse user into the local User table and returns the stored row. An existing row gets
 * name, email, facebook id, spot fields and updatedAt refreshed. Its default spot fields and
 * createdAt are kept, and its photo URL is replaced only when the server has a photo, so a cached
 * URL survives a missing file.
 */
public static User getAndSaveUser(Context context, ParseUser parseUser) {

    String id = parseUser.getObjectId();
    String name = parseUser.getString(USER_NAME);
    String email = parseUser.getEmail();
    String facebookid = parseUser.getString(USER_FACEBOOKID);
    String spotname = parseUser.getString(USER_SPOTNAME);
    String spotstatus = parseUser.getString(USER_SPOTSTATUS);
    String defspotname = parseUser.getString(USER_DEFSPOTNAME);
    String defspotstatus = parseUser.getString(USER_DEFSPOTSTATUS);
    String spot = parseUser.getString(USER_SPOT);
    String photo = null;
    ParseFile file = parseUser.getParseFile(USER_PHOTO);
    if(file != null) {
        photo = file.getUrl();
    }
    Date createdAt = parseUser.getCreatedAt();
    Date updatedAt = parseUser.getUpdatedAt();

    User user = UserRepository.getUserForId(context, parseUser.getObjectId());

    if ( user != null) {
        user.setName(name);
        user.setEmail(email);
        user.setFacebookid(facebookid);
        user.setSpotname(spotname);
        user.setSpotstatus(spotstatus);
        user.setSpot(spot);
        if(photo != null) {
            user.setPhoto(photo);
        }
        user.setUpdatedAt(updatedAt);
    } else {
        // A new row takes every field, including the default spot name and status and a possibly
        // null photo URL.
        user = new User(id, name, email, facebookid, spotname, spotstatus, defspotname, defspotstatus, spot, photo, createdAt, updatedAt);
    }
    UserRepository.insertOrUpdate(context, user);
    return user;
}

    /**
     * Mirrors a Parse spot into the local Spot table. A new row gets the current user as owner and
     * the server type, while an existing row keeps its owner and type and only refreshes name,
     * status and its wifi or location data.
     */
    public static Spot getAndSaveSpot(SignInActivity context, ParseObject parseObject) {
        Spot spot = SpotRepository.getSpotForId(context, parseObject.getObjectId());

        if (spot == null) {
            spot = new Spot(parseObject.getObjectId());
            spot.setUserId(ParseUser.getCurrentUser().getObjectId());
            spot.setType(parseObject.getString(SPOT_TYPE));
            spot.setName(parseObject.getString(SPOT_NAME));
            spot.setStatus(parseObject.getString(SPOT_STATUS));
            // matches needs the whole string to equal "wifi". A wifi spot stores its SSID; any
            // other type stores its geo point as "latitude,longitude" and its radius.
            if(parseObject.getString(SPOT_TYPE).matches("wifi")) {
                spot.setWifi(parseObject.getString("wifi"));
            } else {
                // Location is stored as "latitude,longitude" text, for example 52.5 and 13.4
                // become "52.5,13.4".
                spot.setLocation(parseObject.getParseGeoPoint("location").getLatitude() + "," + parseObject.getParseGeoPoint("location").getLongitude());
                spot.setRadius(parseObject.getInt("radius"));
            }
        } else {
            spot.setName(parseObject.getString(SPOT_NAME));
            spot.setStatus(parseObject.getString(SPOT_STATUS));
            // The type is taken from the server object even for existing rows, so a row whose
            // cached type differs is updated by the server's type branch.
            if(parseObject.getString(SPOT_TYPE).matches("wifi")) {
                spot.setWifi(parseObject.getString("wifi"));
            } else {
                spot.setLocation(parseObject.getParseGeoPoint("location").getLatitude() + "," + parseObject.getParseGeoPoint("location").getLongitude());
                spot.setRadius(parseObject.getInt("radius"));
            }
        }
        SpotRepository.insertOrUpdate(context, spot);
        return spot;
    }

    /**
     * Mirrors a Parse follow into the local Follow table. The blacklist is stored as JSON text,
     * and an existing row only has its blacklist and forbidden flag refreshed.
     */
    public static Follow getAndSaveFollow(Context context, String toId, String fromId, ParseObject parseObject) {
        Follow follow = FollowRepository.getFollowForId(context, parseObject.getObjectId());
        // Each blacklisted object becomes {"id": objectId}; two entries with ids a and b give
        // [{"id":"a"},{"id":"b"}]. A null list gives "[]".
        List<ParseObject> blacklist = parseObject.getList("blacklist");
        JSONArray jsonArray = new JSONArray();
        if(blacklist !=null) {
            for(ParseObject black : blacklist) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", black.getObjectId());
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if(follow == null) {
            Log.d(TAG,"new follow from server");
            // toId and fromId come from the caller, not from parseObject, so the caller decides
            // the direction of the follow.
            follow = new Follow(parseObject.getObjectId(), toId, fromId, jsonArray.toString(), parseObject.getBoolean(Helper.FOLLOW_FORBIDDEN), parseObject.getCreatedAt(), parseObject.getUpdatedAt(), new Date(),0,false );
        } else {
            follow.setBlacklist(jsonArray.toString());
            follow.setForbidden(parseObject.getBoolean(Helper.FOLLOW_FORBIDDEN));
        }
        FollowRepository.insertOrUpdate(context, follow);
        return follow;
    }
}
