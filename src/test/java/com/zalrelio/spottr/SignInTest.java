/*
 * Runs the launcher's Facebook sign-in against the backend for a new user, a returning user and a
 * launch with no Facebook token. A new user is created with default spot values and is sent to the
 * profile fragment, whose tutorial fetches the Facebook photo. A returning user's spots are pinned
 * in the Parse local datastore and copied into the greenDAO spot table before the feed opens.
 */
package com.zalrelio.spottr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.zalrelio.spottr.util.Helper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import greendao.SpotRepository;

public class SignInTest extends BackendTest {

    @Test
    public void newUserGetsDefaultsAndTheProfileTutorial() throws Exception {
        // A unique address keeps this account apart from other test accounts.
        String email = unique("new") + "@example.org";
        JSONObject fb = facebookUser("Nora New", email);
        // The intent the launcher starts after sign-in is kept so that MainActivity can be built
        // from it below.
        Intent next = signInThroughLauncher();

        ParseUser user = ParseUser.getCurrentUser();
        JSONObject stored = rest("GET", "/parse/users/" + user.getObjectId(), null);
        assertEquals("Nora New", stored.getString("name"));
        assertEquals(email, stored.getString("email"));
        assertEquals(fb.getString("id"), stored.getString("facebookId"));
        // A new user gets unterwegs as both the default and the current spot name, with on the
        // road as the status.
        assertEquals("unterwegs", stored.getString("defspotname"));
        assertEquals("unterwegs", stored.getString("spotname"));
        assertEquals("on the road", stored.getString("spotstatus"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.profileFragment.isAdded());
        // The tutorial starts by taking the Facebook photo.
        waitFor(() -> rest("GET", "/parse/users/" + user.getObjectId(), null).has("photo")
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void returningUserHasSpotsPinnedAndSeesTheFeed() throws Exception {
        JSONObject fb = facebookUser("Rita Return", unique("ret") + "@example.org");
        JSONObject auth = new JSONObject().put("facebook", new JSONObject()
                .put("id", fb.getString("id")).put("access_token", fb.getString("access_token")));
        // The returning user is created directly over REST with the same Facebook authData and the
        // client key header, so the launcher's sign-in finds an existing account.
        String userId = rest("POST", "/parse/users", new JSONObject().put("authData", auth)
                .put("name", "Rita").put("spotname", "home").put("spotstatus", "around"),
                "X-Parse-Client-Key", "spottr-client-key").getString("objectId");
        // Two Wi-Fi spots and one location spot, three in all, are stored on the server for this
        // user.
        for (String name : new String[]{"Office", "Gym"}) {
            createObject("Spot", new JSONObject().put("user", pointer("_User", userId)).put("type", "wifi")
                    .put("wifi", "\"" + name + "\"").put("name", name).put("status", "busy"));
        }
        String parkId = createObject("Spot", new JSONObject().put("user", pointer("_User", userId)).put("type", "location")
                .put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", 52.5).put("longitude", 13.25))
                .put("radius", 200).put("name", "Park").put("status", "walking")).getString("objectId");

        Intent next = signInThroughLauncher();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ParseQuery<ParseObject> pinned = new ParseQuery<>(Helper.PARSEOBJ_SPOT);
        pinned.fromLocalDatastore();
        // Both the Parse local datastore and the greenDAO spot table must hold all three spots.
        assertEquals(3, pinned.count());
        assertEquals(3, SpotRepository.getAllSpots(RuntimeEnvironment.getApplication()).size());
        // The local spot keeps its GeoPoint as a latitude,longitude string.
        assertEquals("52.5,13.25", SpotRepository.getSpotForId(RuntimeEnvironment.getApplication(), parkId).getLocation());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.mainFragment.isAdded());
    }

    @Test
    public void withoutFacebookTokenTheLauncherStays() throws Exception {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.signin_button).performClick();
        // The toast is awaited because the failure is reported after the click returns; after it,
        // no activity has started and no user is signed in.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sign-in failed"));
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertNull(ParseUser.getCurrentUser());
    }
}
