/*
 * Exercises the chat screen and the app's handling of incoming pushes against the local backend.
 * Before each test, two server users are created, the first following the second, and the first is
 * signed in. The same follow and followed user are also written into the local greenDAO store, so
 * screens find them without syncing. Tests then drive ChatActivity or MainActivity and deliver
 * pushes as broadcasts whose JSON payload rides in the "com.parse.Data" extra. They run the main
 * looper before checking list adapters, the local repositories, the backend's recorded pushes,
 * notifications and shared preferences.
 */
package com.zalrelio.spottr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrelio.spottr.util.Helper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import greendao.Follow;
import greendao.FollowRepository;
import greendao.Message;
import greendao.MessageRepository;
import greendao.User;
import greendao.UserRepository;

/** Chat (job 6) and the pushes the app receives (job 12). */
public class ChatTest extends BackendTest {
    /**
     * The Robolectric application, used in every test as the Context for repositories, broadcasts,
     * preferences and system services.
     */
    private Application app;
    private JSONObject me;
    private JSONObject ann;
    /**
     * Server objectId of the me-to-Ann Follow; it is also the local Follow's id, the chat's "id"
     * extra and the prefix of the per-conversation preference keys.
     */
    private String followId;

    @Before
    public void meFollowingAnn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        me = createUser("Me");
        // The field pairs give Ann a spot name and status of her own, overriding the
        // "home"/"around" defaults that createUser sets.
        ann = createUser("Ann", "spotname", "Cafe", "spotstatus", "coffee");
        followId = follow(me, ann).getString("objectId");
        // Makes me the app's current Parse user through the session token that createUser kept.
        signIn(me);
        // The local copies of Ann and of the follow use the server ids, so a chat opened with
        // followId and Ann's id finds both rows without a sync.
        UserRepository.insertOrUpdate(app, new User(ann.getString("objectId"), "Ann", null, "fb1", "Cafe", "coffee",
                "home", "around", null, null, new Date(), new Date()));
        FollowRepository.insertOrUpdate(app, new Follow(followId, ann.getString("objectId"), me.getString("objectId"),
                "[]", false, new Date(), new Date(), new Date(), 0, false));
    }

    /**
     * Builds the chat with the follow id as "id" and Ann's id as "userid". setup() takes it
     * through create, start and resume, and the controller is returned so tests can drive later
     * lifecycle steps.
     */
    private ActivityController<ChatActivity> openChat() throws Exception {
        Intent intent = new Intent(app, ChatActivity.class).putExtra("id", followId).putExtra("userid", ann.getString("objectId"));
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    private void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_edittext)).setText(text);
        chat.findViewById(R.id.chat_send).performClick();
        // Sending posts work to the main looper; idling it lets the list and the store reflect the
        // send before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent pushedMessage(String text) throws Exception {
        // A text message from Ann as a push payload; "datelong" is the current time in
        // milliseconds, while "date" is a fixed string.
        JSONObject data = new JSONObject().put("type", Helper.PUSH_NEW_MESSAGE).put("from", ann.getString("objectId"))
                .put("name", "Ann").put("message_type", "type_text").put("message", text)
                .put("date", "2026-01-02 10:00:00").put("datelong", System.currentTimeMillis());
        // Wrapped the way the receiver reads a push: the JSON, as a string, under "com.parse.Data"
        // on the app's PUSH action.
        return new Intent("com.zalrelio.spottr.PUSH").putExtra("com.parse.Data", data.toString());
    }

    @Test
    public void sendAndReceiveMessages() throws Exception {
        // Clears the backend's push log so the counts below see only this test's sends.
        rest("DELETE", "/test/pushes", null);
        ChatActivity chat = openChat().get();
        ListView list = (ListView) chat.findViewById(R.id.chat_listview);

        // An empty text is not sent, so the list stays at zero rows.
        send(chat, "");
        assertEquals(0, list.getAdapter().getCount());
        send(chat, "Hello");
        send(chat, "Second");
        // Each send reaches the backend in the background. Waiting for both recorded pushes lets
        // the two rows and the two stored messages be checked together.
        waitFor(() -> pushes().length() == 2);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, MessageRepository.getAllMessages(app).size());
        // Index 1 is the later send, so its message is "Second". It goes to Ann's channel
        // "user_<annId>" and carries the follow id, with my id as sender.
        JSONObject push = pushes().getJSONObject(1);
        assertEquals("[\"user_" + ann.getString("objectId") + "\"]", push.getJSONArray("channels").toString());
        JSONObject data = push.getJSONObject("data");
        assertEquals(Helper.PUSH_NEW_MESSAGE, data.getString("type"));
        assertEquals("Second", data.getString("message"));
        assertEquals(followId, data.getString("followid"));
        assertEquals(me.getString("objectId"), data.getString("from"));

        // An incoming push from Ann lands in the open chat as the third row and the third stored
        // message.
        app.sendBroadcast(pushedMessage("Hi there"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(3, MessageRepository.getAllMessages(app).size());
        // The message is handed on inside the app only.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts with the chat action are checked, and each must name the app's own
            // package.
            if (ChatActivity.NEW_CHAT_MESSAGE.equals(sent.getAction())) assertEquals(app.getPackageName(), sent.getPackage());
        }
    }

    @Test
    public void notificationSwitchesTheOpenChatToTheOtherConversation() throws Exception {
        String myId = me.getString("objectId");
        UserRepository.insertOrUpdate(app, new User("fay1", "Fay", null, "fb2", "Park", "walking",
                "home", "around", null, null, new Date(), new Date()));
        FollowRepository.insertOrUpdate(app, new Follow("fayFollow", "fay1", myId, "[]", false, new Date(), new Date(), new Date(), 0, false));
        MessageRepository.insertOrUpdate(app, new Message(myId, "fay1", "type_text", "from Fay", new Date(1000)));
        MessageRepository.insertOrUpdate(app, new Message(myId, ann.getString("objectId"), "type_text", "from Ann", new Date(2000)));
        // The two stored messages have different partners: Fay at time 1000 and Ann at 2000. The
        // chat first opens on Ann's conversation.
        ActivityController<ChatActivity> chat = openChat();

        // A single-top chat gets the notification's intent while it is paused.
        chat.pause().newIntent(new Intent(app, ChatActivity.class).putExtra("id", "fayFollow").putExtra("userid", "fay1")).resume();
        // After the new intent the list holds only Fay's message. The screen reloaded for the new
        // follow and user rather than adding to Ann's rows.
        ListView list = (ListView) chat.get().findViewById(R.id.chat_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("from Fay", ((Message) list.getAdapter().getItem(0)).getText());
    }

    @Test
    public void pushedMessageRaisesTheFeedCountOrNotifies() throws Exception {
        // The feed loads in the background; settle() lets it finish so the push lands on a loaded
        // list.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // The first pushed message raises the unread count in Ann's feed row to 1.
        app.sendBroadcast(pushedMessage("First"));
        settle();
        ListView feed = (ListView) main.get().findViewById(R.id.fragment_main_listview);
        assertEquals("1", rowTexts(feed, R.id.row_feed_count).get(0));

        // With no screen open, the receiver's own re-broadcast of the message reaches the receiver
        // itself. (Robolectric keeps one instance of a manifest receiver, so the push and its nested
        // ordered broadcast cannot both go through that instance; the re-broadcast is sent here.)
        main.pause().stop();
        app.sendOrderedBroadcast(new Intent(ChatActivity.NEW_CHAT_MESSAGE).putExtra("id", followId)
                .putExtra("userid", ann.getString("objectId")).putExtra("name", "Ann").putExtra("text", "Second"), null);
        shadowOf(Looper.getMainLooper()).idle();
        // The re-broadcast raises the stored count from the 1 set by the first push to 2. With no
        // screen resumed, it also posts exactly one notification.
        assertEquals(2, (int) FollowRepository.getFollowForId(app, followId).getMessageCount());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void emojiButtonShowsThePopupAndAPickedEmojiLandsInTheField() throws Exception {
        ChatActivity chat = openChat().get();
        chat.findViewById(R.id.chat_emojibutton).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Child 1 of the popup's content is taken as the emoji grid. Clicking position 0 should
        // put that item's string into the empty text field, making it the field's whole text.
        GridView grid = (GridView) ((ViewGroup) popup.getContentView()).getChildAt(1);
        grid.performItemClick(null, 0, 0);
        String emoji = (String) grid.getAdapter().getItem(0);
        assertEquals(emoji, ((EditText) chat.findViewById(R.id.chat_edittext)).getText().toString());
    }

    @Test
    public void notificationSettingsAreStoredPerConversation() throws Exception {
        ChatActivity chat = openChat().get();
        chat.findViewById(R.id.chat_settings_image).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Checks both options. The positive button stores each one as a boolean keyed by the
        // follow id plus a suffix; reading them with false as the default means true proves a
        // write.
        dialog.setSelectedIndices(new Integer[]{0, 1});
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        SharedPreferences prefs = app.getSharedPreferences(Helper.SHAREDPREFS, 0);
        assertTrue(prefs.getBoolean(followId + Helper.SHAREDPREFSNOTIFICATION, false));
        assertTrue(prefs.getBoolean(followId + Helper.SHAREDPREFSCHATNOTIFICATION, false));
    }

    @Test
    public void pushedStatusUpdatesTheUserAndTheFeed() throws Exception {
        // Notifications are turned on for this follow first, so the status push below is expected
        // to notify.
        app.getSharedPreferences(Helper.SHAREDPREFS, 0).edit().putBoolean(followId + Helper.SHAREDPREFSNOTIFICATION, true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // A status push from Ann carrying a spot id, a spot name and a status.
        JSONObject data = new JSONObject().put("type", Helper.PUSH_NEW_STATUS).put("from", ann.getString("objectId"))
                .put("name", "Ann").put("spot", "park1").put("spotname", "Park").put("spotstatus", "walking");
        app.sendBroadcast(new Intent("com.zalrelio.spottr.PUSH").putExtra("com.parse.Data", data.toString()));
        settle();

        // The push updates Ann's local row, and her feed row reads name@spotname.
        User stored = UserRepository.getUserForId(app, ann.getString("objectId"));
        assertEquals("Park", stored.getSpotname());
        assertEquals("park1", stored.getSpot());
        ListView feed = (ListView) main.findViewById(R.id.fragment_main_listview);
        assertEquals("Ann@Park", rowTexts(feed, R.id.row_feed_spot).get(0));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // A custom status comes without a spot, and leaves Ann with none.
        data.remove("spot");
        // The same payload, without "spot" and with a new name, leaves Ann's stored spot null.
        app.sendBroadcast(new Intent("com.zalrelio.spottr.PUSH").putExtra("com.parse.Data", data.put("spotname", "Concert").toString()));
        settle();
        assertEquals(null, UserRepository.getUserForId(app, ann.getString("objectId")).getSpot());

        // A stored user that is not followed, and a user not stored at all, are no crash.
        UserRepository.insertOrUpdate(app, new User("zoe1", "Zoe", null, "fb3", "Home", "around",
                "home", "around", null, null, new Date(), new Date()));
        // put("from", ...) overwrites the sender in the same payload on each pass: first a user
        // who is stored but not followed, then an id with no stored row.
        for (String from : new String[]{"zoe1", "nobody"}) {
            app.sendBroadcast(new Intent("com.zalrelio.spottr.PUSH").putExtra("com.parse.Data", data.put("from", from).toString()));
            settle();
        }
        // Zoe's stored row still takes the pushed spot name, even though no follow links to her.
        assertEquals("Concert", UserRepository.getUserForId(app, "zoe1").getSpotname());
    }

    @Test
    public void pushedPrivacyChangeMapsTheBlacklist() throws Exception {
        // A privacy push for the follow: forbidden is true, and the blacklist holds spot objects
        // in server shape.
        JSONObject data = new JSONObject().put("type", Helper.PUSH_NEW_FOLLOW_PRIVACY).put("followId", followId)
                .put("forbidden", true).put("blacklist", "[{\"objectId\":\"s1\"},{\"objectId\":\"s2\"}]");
        app.sendBroadcast(new Intent("com.zalrelio.spottr.PUSH").putExtra("com.parse.Data", data.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        Follow follow = FollowRepository.getFollowForId(app, followId);
        assertTrue(follow.getForbidden());
        // The stored blacklist keeps the spots' order but renames each "objectId" key to "id".
        assertEquals("[{\"id\":\"s1\"},{\"id\":\"s2\"}]", follow.getBlacklist());
    }
}
