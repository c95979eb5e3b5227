/*
 * Checks rules that the screens depend on. These are which Parse errors count as success, how a
 * follow's blacklist is reduced to a JSON list of ids and read back by the feed adapter, how
 * refreshing a stored user keeps some local fields, and the bounds of the custom status hours.
 * Several tests write rows into the local greenDAO tables directly to reach cases such as a
 * blacklist that is not JSON.
 */
package com.zalrelio.spottr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.zalrelio.spottr.adapter.ChatAdapter;
import com.zalrelio.spottr.util.Helper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import greendao.Follow;
import greendao.FollowRepository;
import greendao.User;
import greendao.UserRepository;

/** The rules the jobs rest on, where a fault would hide. */
public class RulesTest extends BackendTest {

    @Test
    public void checkParseQueryErrorPassesOnlyNoError() {
        // Only a null exception passes; an expired session and a failed connection both return
        // false.
        assertTrue(Helper.checkParseQueryError("t", null));
        assertFalse(Helper.checkParseQueryError("t", new ParseException(ParseException.INVALID_SESSION_TOKEN, "expired")));
        assertFalse(Helper.checkParseQueryError("t", new ParseException(ParseException.CONNECTION_FAILED, "offline")));
    }

    @Test
    public void followBlacklistIsReducedToIdsAndReadBackByTheFeed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ParseObject follow = ParseObject.createWithoutData("Follow", "f1");
        follow.put("forbidden", false);
        // A follow with no blacklist field is stored as the empty JSON array, not as null.
        assertEquals("[]", Helper.getAndSaveFollow(app, "u1", "me", follow).getBlacklist());
        follow.put("blacklist", Arrays.asList(ParseObject.createWithoutData("Spot", "a1"), ParseObject.createWithoutData("Spot", "b2")));
        // Each Spot pointer is reduced to an object that holds only its id, in list order.
        assertEquals("[{\"id\":\"a1\"},{\"id\":\"b2\"}]", Helper.getAndSaveFollow(app, "u1", "me", follow).getBlacklist());

        signIn(createUser("Me"));
        MainActivity main = openMain();
        settle();
        ListView parent = new ListView(main);
        // Ann carries spot id b2 and the two names Cafe and Home. The assertions show that the
        // feed uses Home when b2 is on the follow's blacklist and Cafe otherwise.
        UserRepository.insertOrUpdate(app, new User("u2", "Ann", null, "fb", "Cafe", "coffee", "Home", "resting", "b2", null, new Date(), new Date()));
        Follow blacklisted = new Follow("f2", "u2", "me", "[{\"id\":\"b2\"}]", false, new Date(), new Date(), new Date(), 0, false);
        // A blacklist that is not JSON must not break the row, and the row falls back to Cafe, as
        // asserted below.
        Follow malformed = new Follow("f3", "u2", "me", "not json", false, new Date(), new Date(), new Date(), 0, false);
        FollowRepository.insertOrUpdate(app, blacklisted);
        FollowRepository.insertOrUpdate(app, malformed);
        Follow forbidden = new Follow("f4", "u2", "me", "[]", true, new Date(), new Date(), new Date(), 0, false);
        FollowRepository.insertOrUpdate(app, forbidden);
        ChatAdapter adapter = new ChatAdapter(main, Arrays.asList(blacklisted, malformed, forbidden));
        // The forbidden follow's hidden row, handed back for another follow, is shown again.
        TextView name = (TextView) adapter.getView(0, adapter.getView(2, null, parent), parent).findViewById(R.id.row_feed_spot);
        // The forbidden follow's row was built first, so this also checks that its text was
        // replaced.
        assertEquals("Ann@Home", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("Ann@Cafe", ((TextView) adapter.getView(1, null, parent).findViewById(R.id.row_feed_spot)).getText().toString());
    }

    @Test
    public void storedUserKeepsItsDefaultsAndPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server holds name Anna and spotname Bar, while the local row seeded below has
        // different values and a photo.
        String id = createUser("Anna", "defspotname", "Flat", "spotname", "Bar").getString("objectId");
        UserRepository.insertOrUpdate(app, new User(id, "Ann", "a@x", "fb", "Cafe", "coffee", "Home", "resting", null,
                "http://photo", new Date(0), new Date(0)));
        // The fetched user is merged into the stored row. Name and spotname come from the server,
        // while defspotname (Home, not Flat), photo and createdAt keep their local values.
        User stored = Helper.getAndSaveUser(app, ParseUser.getQuery().get(id));
        assertEquals("Anna", stored.getName());
        assertEquals("Bar", stored.getSpotname());
        assertEquals("Home", stored.getDefspotname());
        assertEquals("http://photo", stored.getPhoto());
        assertEquals(new Date(0), stored.getCreatedAt());
    }

    @Test
    public void customStatusHoursStayBetweenOneAndEight() throws Exception {
        signIn(createUser("Me"));
        MainActivity main = openMain();
        settle();
        main.findViewById(R.id.fragment_main_editstatus).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        TextView hours = (TextView) dialog.getCustomView().findViewById(R.id.dialog_editstatus_hoursnumber);
        TextView label = (TextView) dialog.getCustomView().findViewById(R.id.dialog_editstatus_hour);
        // One minus press leaves 1, so 1 is the floor. Ten plus presses stop at 8, and seven minus
        // presses then go from 8 down to 1, which switches the label from the plural string to the
        // singular one.
        dialog.getCustomView().findViewById(R.id.dialog_editstatus_minus).performClick();
        assertEquals("1", hours.getText().toString());
        for (int i = 0; i < 10; i++) dialog.getCustomView().findViewById(R.id.dialog_editstatus_plus).performClick();
        assertEquals("8", hours.getText().toString());
        assertEquals(main.getString(R.string.hours), label.getText().toString());
        for (int i = 0; i < 7; i++) dialog.getCustomView().findViewById(R.id.dialog_editstatus_minus).performClick();
        assertEquals("1", hours.getText().toString());
        assertEquals(main.getString(R.string.hour), label.getText().toString());
    }
}
