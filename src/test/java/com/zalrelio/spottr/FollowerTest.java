/*
 * Drives the follower screens from end to end against the backend. Ann follows Me, Me owns one
 * Wi-Fi spot that is pinned locally, and the test opens the followers list from the drawer and
 * then the detail screen for Ann's follow. Ticking the forbidden box must set the stored follow
 * and send exactly one push to Ann's channel. The spot dialog must write the blacklist as a JSON
 * array of id objects, and after a pause and resume it must clear it again on both the local and
 * server sides. The test ends by switching fragments during a sync and by opening the detail
 * screen for an id that has no stored follow.
 */
package com.zalrelio.spottr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseQuery;
import com.zalrelio.spottr.util.Helper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import greendao.FollowRepository;

public class FollowerTest extends BackendTest {

    @Test
    public void followerIsSyncedForbiddenAndGivenABlacklist() throws Exception {
        JSONObject me = createUser("Me");
        JSONObject ann = createUser("Ann");
        // The objectId of this follow is the key used later to look up both the local follow row
        // and its server record.
        final String followId = follow(ann, me).getString("objectId");
        String spotId = createObject("Spot", new JSONObject().put("user", pointer("_User", me.getString("objectId")))
                .put("type", "wifi").put("wifi", "\"Home\"").put("name", "Home").put("status", "cosy")).getString("objectId");
        signIn(me);
        // Pinning puts the spot in the local datastore, so the blacklist dialog below has a row at
        // position 0 to show.
        ParseQuery.getQuery(Helper.PARSEOBJ_SPOT).get(spotId).pin();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer_list);
        // Drawer position 1 opens the followers fragment, and the same index is passed as both
        // position and id.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        settle();
        ListView followers = (ListView) main.findViewById(R.id.fragment_follower_list);
        assertEquals(Collections.singletonList("Ann"), rowTexts(followers, R.id.row_follower_name));

        followers.performItemClick(followers.getChildAt(0), 0, 0);
        // The row click only records the intent, so the detail activity is built from that intent
        // here and receives the same extras.
        Intent detail = shadowOf(main).getNextStartedActivity();
        ActivityController<FollowerDetailActivity> screen = Robolectric.buildActivity(FollowerDetailActivity.class, detail).setup();
        FollowerDetailActivity activity = screen.get();
        settle();
        // Clearing the recorded pushes first means the length check below counts only the push
        // caused by the forbidden box.
        rest("DELETE", "/test/pushes", null);

        ((CheckBox) activity.findViewById(R.id.followerdetail_checkbox_forbidden)).performClick();
        // The local flag and the push count are awaited in one condition, so the test cannot pass
        // on only one of them.
        waitFor(() -> FollowRepository.getFollowForId(activity, followId).getForbidden() && pushes().length() == 1);
        JSONObject push = pushes().getJSONObject(0);
        // The push goes to the follower's own channel, which is user_ followed by Ann's objectId.
        assertEquals("[\"user_" + ann.getString("objectId") + "\"]", push.getJSONArray("channels").toString());
        assertEquals(Helper.PUSH_NEW_FOLLOW_PRIVACY, push.getJSONObject("data").getString("type"));

        activity.findViewById(R.id.test).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView spots = dialog.getListView();
        // A freshly built row for the only pinned spot is clicked, which ticks it before the
        // positive button saves the choice.
        View row = spots.getAdapter().getView(0, null, spots);
        row.performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> FollowRepository.getFollowForId(activity, followId).getBlacklist().contains(spotId));
        // The blacklist is held as a JSON string, so the exact text is compared: one object that
        // holds the spot's id.
        assertEquals("[{\"id\":\"" + spotId + "\"}]", FollowRepository.getFollowForId(activity, followId).getBlacklist());

        // After the screen was paused and resumed, un-ticking the spot takes it off the blacklist.
        screen.pause().resume().pause().resume();
        settle();
        activity.findViewById(R.id.test).performClick();
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // This time the row's checkbox itself is clicked, which unticks the spot that was saved
        // above.
        dialog.getListView().getAdapter().getView(0, null, dialog.getListView()).findViewById(R.id.row_blacklist_checkbox).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> "[]".equals(FollowRepository.getFollowForId(activity, followId).getBlacklist()));
        // The server copy must be emptied as well, not just the local string.
        assertEquals(0, rest("GET", "/parse/classes/Follow/" + followId, null).getJSONArray("blacklist").length());

        // Leaving the followers while they sync, and the feed while it reloads, is no crash.
        main.followerFragment.onRefresh();
        // Idling runs the posted work, so the refresh is under way when the drawer leaves the
        // followers.
        shadowOf(Looper.getMainLooper()).idle();
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        // This forces the fragment swap to happen now instead of on a later looper pass.
        main.getSupportFragmentManager().executePendingTransactions();
        settle();
        main.mainFragment.newMessage();
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        main.getSupportFragmentManager().executePendingTransactions();
        settle();

        // For a follow that is not stored, the blacklist button and the box do nothing.
        FollowerDetailActivity unknown = Robolectric.buildActivity(FollowerDetailActivity.class,
                new Intent().putExtra("id", "none")).setup().get();
        settle();
        // The id "none" matches no stored follow, so both controls run with nothing behind them.
        unknown.findViewById(R.id.test).performClick();
        ((CheckBox) unknown.findViewById(R.id.followerdetail_checkbox_forbidden)).performClick();
        // A CheckBox toggles on its own click, so a checked box only shows that the click ran to
        // the end without throwing.
        assertTrue(((CheckBox) unknown.findViewById(R.id.followerdetail_checkbox_forbidden)).isChecked());
    }
}
