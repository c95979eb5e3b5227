/*
 * Drives the feed screen of MainActivity against the local backend. Each test creates server
 * users, spots and follows over REST, signs one user in and opens MainActivity. It then acts as
 * the user would: refreshing, adding a friend, editing the status, flipping the incognito switch
 * or picking drawer entries. Because syncing runs in the background, tests settle the looper or
 * wait on a condition before checking feed rows, the server's stored user, recorded pushes,
 * scheduled alarms, preferences, toasts and dialog titles.
 */
package com.zalrelio.spottr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseUser;
import com.zalrelio.spottr.util.Helper;
import com.zalrelio.spottr.util.MyCustomStatusAlarmReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

import greendao.Follow;
import greendao.FollowRepository;
import greendao.Message;
import greendao.MessageRepository;
import greendao.User;
import greendao.UserRepository;

public class FeedTest extends BackendTest {

    /**
     * The feed's list view. Callers that have not settled must guard its adapter against null.
     */
    private static ListView feed(MainActivity main) {
        return (ListView) main.findViewById(R.id.fragment_main_listview);
    }

    @Test
    public void pullToRefreshListsFollowsWithBlacklistAndUnreadCount() throws Exception {
        JSONObject me = createUser("Me");
        JSONObject ann = createUser("Ann", "spotname", "Cafe", "spotstatus", "coffee");
        JSONObject bob = createUser("Bob", "spotname", "Bar", "spotstatus", "beer");
        // Bob's "Bar" spot is created on the server and set as his current spot; my follow of him
        // blacklists it below.
        JSONObject bar = createObject("Spot", new JSONObject().put("name", "Bar").put("status", "beer")
                .put("type", "location").put("user", pointer("_User", bob.getString("objectId"))));
        rest("PUT", "/parse/users/" + bob.getString("objectId"), new JSONObject().put("spot", bar.getString("objectId")));
        signIn(me);
        final MainActivity main = openMain();
        settle();
        // Before any follow exists, the synced feed is empty.
        assertEquals(0, feed(main).getAdapter().getCount());

        follow(me, ann);
        // The follow to Bob lists his Bar spot in its blacklist, so his row shows his default spot
        // instead: "Bob@home", while Ann's row reads "Ann@Cafe".
        createObject("Follow", new JSONObject().put("from", pointer("_User", me.getString("objectId")))
                .put("to", pointer("_User", bob.getString("objectId"))).put("forbidden", false)
                .put("blacklist", new JSONArray().put(pointer("Spot", bar.getString("objectId")))));
        // Calls the refresh handler directly, as a pull-to-refresh gesture would.
        main.mainFragment.onRefresh();
        waitFor(() -> feed(main).getAdapter() != null && feed(main).getAdapter().getCount() == 2);
        // The rows are sorted so the check does not depend on the feed's order.
        assertEquals(Arrays.asList("Ann@Cafe", "Bob@home"), sortedRows(main));

        Follow annFollow = FollowRepository.getFollowWithToUser(main, ann.getString("objectId"));
        // One unread message longer than twenty characters. The status row shows its first 20
        // characters, "a message longer tha", followed by "...".
        MessageRepository.insertOrUpdate(main, new Message(me.getString("objectId"), ann.getString("objectId"),
                "type_text", "a message longer than twenty characters", new Date()));
        annFollow.setMessageCount(1);
        FollowRepository.insertOrUpdate(main, annFollow);
        // Tells the feed that a message arrived, so it redraws the row with the count and the
        // preview.
        main.mainFragment.newMessage();
        waitFor(() -> rowTexts(feed(main), R.id.row_feed_status).contains("a message longer tha..."));
    }

    private static java.util.List<String> sortedRows(MainActivity main) {
        // rowTexts builds a new list on each call, so sorting it in place leaves the adapter
        // untouched.
        java.util.List<String> rows = rowTexts(feed(main), R.id.row_feed_spot);
        java.util.Collections.sort(rows);
        return rows;
    }

    @Test
    public void facebookFriendWithAnAccountIsFollowedBothWays() throws Exception {
        JSONObject fbMe = facebookUser("Me", unique("me") + "@example.org");
        JSONObject fbFriend = rest("POST", "/graph/test-users", new JSONObject().put("name", "Fay").put("email", "f@x"));
        rest("POST", "/graph/friends", new JSONObject().put("a", fbMe.getString("id")).put("b", fbFriend.getString("id")));
        // Each server user carries the matching Graph id as facebookId, which ties a Facebook
        // friend to an account.
        JSONObject me = createUser("Me", "facebookId", fbMe.getString("id"));
        JSONObject fay = createUser("Fay", "facebookId", fbFriend.getString("id"));
        signIn(me);
        // The first sync of an empty feed also looks for Facebook friends.
        final MainActivity main = openMain();
        // A where clause matching a Follow in either direction between me and Fay; two results
        // mean one follow each way.
        final String both = "{\"$or\":[{\"from\":" + pointer("_User", me.getString("objectId"))
                + ",\"to\":" + pointer("_User", fay.getString("objectId")) + "},{\"from\":"
                + pointer("_User", fay.getString("objectId")) + ",\"to\":" + pointer("_User", me.getString("objectId")) + "}]}";
        // The clause goes URL-encoded in the query string, and the answer's "results" array holds
        // the matches.
        waitFor(() -> rest("GET", "/parse/classes/Follow?where=" + java.net.URLEncoder.encode(both, "UTF-8"), null)
                .getJSONArray("results").length() == 2);
        waitFor(() -> rowTexts(feed(main), R.id.row_feed_spot).contains("Fay@home"));
    }

    private static MaterialDialog addFriend(MainActivity main, String email) {
        // Idles first so work posted by an earlier click has run and the button takes the next
        // click.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.fragment_main_fab_addFriend).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.dialog_addbyemail_email)).setText(email);
        // The dialog is returned, but callers read the outcome from toasts and feed rows.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void addFriendByEmail() throws Exception {
        JSONObject me = createUser("Me");
        JSONObject cleo = createUser("Cleo");
        signIn(me);
        final MainActivity main = openMain();
        settle();

        // An empty e-mail produces no toast at all.
        addFriend(main, "");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // A random address that no user has produces the not-found toast.
        addFriend(main, "nobody-" + unique("x") + "@example.org");
        waitFor(() -> "No user with such email found".equals(ShadowToast.getTextOfLatestToast()));

        // Cleo's real e-mail adds her. Her row shows "home", the spot createUser gives every user
        // by default.
        addFriend(main, cleo.getString("email"));
        waitFor(() -> rowTexts(feed(main), R.id.row_feed_spot).contains("Cleo@home"));
    }

    @Test
    public void customStatusForThreeHoursThenDeleted() throws Exception {
        final JSONObject me = createUser("Me");
        signIn(me);
        final MainActivity main = openMain();
        settle();
        rest("DELETE", "/test/pushes", null);

        main.findViewById(R.id.fragment_main_editstatus).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.dialog_editstatus_spotname)).setText("Dentist");
        ((EditText) dialog.getCustomView().findViewById(R.id.dialog_editstatus_spotstatus)).setText("ouch");
        // Two presses of plus leave the hours at 3.
        dialog.getCustomView().findViewById(R.id.dialog_editstatus_plus).performClick();
        dialog.getCustomView().findViewById(R.id.dialog_editstatus_plus).performClick();
        assertEquals("3", ((TextView) dialog.getCustomView().findViewById(R.id.dialog_editstatus_hoursnumber)).getText().toString());
        // Taken just before confirming, so the alarm's delay is measured from no later than the
        // confirmation.
        long before = System.currentTimeMillis();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        final String id = me.getString("objectId");
        // Confirming stores the custom status on the server with no spot and sends one push, to my
        // channel "feed_<id>".
        waitFor(() -> pushes().length() == 1);
        JSONObject stored = rest("GET", "/parse/users/" + id, null);
        assertEquals("Dentist", stored.getString("spotname"));
        assertEquals("ouch", stored.getString("spotstatus"));
        assertTrue(stored.isNull("spot"));
        assertEquals("[\"feed_" + id + "\"]", pushes().getJSONObject(0).getJSONArray("channels").toString());
        // Both the screen's spot label and the header show the custom name.
        assertEquals("@Dentist", main.mSpotName.getText().toString());
        assertEquals("Me@Dentist", ((TextView) main.findViewById(R.id.fragment_main_myspotname)).getText().toString());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        long due = 0;
        // Finds the alarm whose pending intent targets the custom-status receiver and keeps its
        // delay counted from before.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    .equals(MyCustomStatusAlarmReceiver.class.getName())) {
                due = alarm.triggerAtTime - before;
            }
        }
        // Three hours is 3 × 3,600,000 = 10,800,000 ms; the one-minute margin covers the time
        // between before and scheduling.
        assertTrue(due >= 3 * 3600000L && due < 3 * 3600000L + 60000L);

        SharedPreferences prefs = main.getSharedPreferences(Helper.SHAREDPREFS, 0);
        // Reopening the dialog and pressing negative ends the custom status. The active flag, read
        // with true as the default, comes back false.
        main.findViewById(R.id.fragment_main_editstatus).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(!prefs.getBoolean(Helper.SHAREDPREFS_CUSTOMSTATUS_ACTIVE, true));

        // The flag is raised again by hand, and the alarm's receiver clears it when its delivery
        // is simulated with an empty intent.
        prefs.edit().putBoolean(Helper.SHAREDPREFS_CUSTOMSTATUS_ACTIVE, true).commit();
        new MyCustomStatusAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        assertTrue(!prefs.getBoolean(Helper.SHAREDPREFS_CUSTOMSTATUS_ACTIVE, true));
    }

    @Test
    public void incognitoOnAndOff() throws Exception {
        // My own spot is Gym; incognito is expected to replace it.
        JSONObject me = createUser("Me", "spotname", "Gym", "spotstatus", "lifting");
        signIn(me);
        MainActivity main = openMain();
        settle();
        SharedPreferences prefs = main.getSharedPreferences(Helper.SHAREDPREFS, 0);
        // Both automatic status sources are on before incognito starts.
        prefs.edit().putBoolean(Helper.IS_WIFI_STATUS_ENABLED, true).putBoolean(Helper.IS_LOCATION_STATUS_ENABLED, true).commit();

        // Turning incognito on puts the server user back on "home"/"around", the defaults
        // createUser set. It also turns both automatic sources off and shows the incognito-on
        // dialog.
        main.incognitoSwitch.setChecked(true);
        final String id = me.getString("objectId");
        waitFor(() -> "home".equals(rest("GET", "/parse/users/" + id, null).getString("spotname")));
        assertEquals("around", rest("GET", "/parse/users/" + id, null).getString("spotstatus"));
        assertTrue(!prefs.getBoolean(Helper.IS_WIFI_STATUS_ENABLED, true));
        assertTrue(!prefs.getBoolean(Helper.IS_LOCATION_STATUS_ENABLED, true));
        assertEquals(main.getString(R.string.incognitoOn_title), dialogTitle());

        // While incognito is on, no custom status can be set.
        main.findViewById(R.id.fragment_main_editstatus).performClick();
        // The edit-status button shows a dialog saying incognito is active, in place of the
        // editor.
        assertEquals(main.getString(R.string.incognitoIsActive), dialogTitle());

        main.incognitoSwitch.setChecked(false);
        assertEquals(main.getString(R.string.incognitoOff_title), dialogTitle());
    }

    @Test
    public void offlineFeedAndFollowersSayThereIsNoInternet() throws Exception {
        // With no active network, the first open of an empty feed shows the no-internet text
        // somewhere in the window.
        String myId = signIn(createUser("Me")).getObjectId();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final MainActivity main = openMain();
        final String noInternet = main.getString(R.string.no_internet);
        waitFor(() -> shownTexts(main).contains(noInternet));

        // A feed with a stored row says nothing; the empty followers list does.
        UserRepository.insertOrUpdate(app, new User("u1", "Ann", null, "fb", "Cafe", "coffee", "home", "around", null, null, new Date(), new Date()));
        FollowRepository.insertOrUpdate(app, new Follow("f1", "u1", myId, "[]", false, new Date(), new Date(), new Date(), 0, false));
        // The second open finds a stored follow row, so the feed says nothing. Drawer position 1,
        // the followers list, is empty and shows the text.
        final MainActivity again = openMain();
        settle();
        assertFalse(shownTexts(again).contains(noInternet));
        ListView drawer = (ListView) again.findViewById(R.id.left_drawer_list);
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        waitFor(() -> shownTexts(again).contains(noInternet));
    }

    private static String dialogTitle() {
        // The most recent dialog, which must be a MaterialDialog.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        return dialog.getTitleView().getText().toString();
    }

    @Test
    public void inviteOpensTheShareChooser() throws Exception {
        signIn(createUser("Me"));
        MainActivity main = openMain();
        main.findViewById(R.id.main_invite_box).performClick();
        // The invite box starts a chooser that wraps a share intent whose text begins with the
        // invite text.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.invite_text)));
    }

    @Test
    public void drawerShowsEachScreenWithItsTitle() throws Exception {
        signIn(createUser("Me"));
        MainActivity main = openMain();
        settle();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer_list);
        // Drawer order: feed, followers, spots, profile.
        int[] titles = {R.string.drawer_followers, R.string.drawer_spots, R.string.drawer_profile, R.string.drawer_feed};
        // The title index is (position + 3) % 4. Position 1 gives 0, followers; 2 gives 1, spots;
        // 3 gives 2, profile; 0 comes last and gives 3, the feed.
        for (int position : new int[]{1, 2, 3, 0}) {
            drawer.performItemClick(drawer.getChildAt(position), position, position);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Only the followers screen is also settled, letting its background work go quiet
            // before the title is read.
            if (position == 1) settle();
            assertEquals(main.getString(titles[(position + 3) % 4]), main.getSupportActionBar().getTitle().toString());
        }
        // Each visited screen's fragment now exists, and the feed fragment is attached again.
        assertTrue(main.followerFragment != null && main.myspotsFragment != null && main.profileFragment != null);
        assertTrue(main.mainFragment.isAdded());
    }
}
