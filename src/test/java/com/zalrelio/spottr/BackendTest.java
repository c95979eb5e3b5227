package com.zalrelio.spottr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.parse.ParseReset;
import com.parse.ParseUser;
import com.zalrelio.spottr.util.Helper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Runs the app under Robolectric against the local backend (stubs/backend/start.sh). */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    static final String BACKEND = "http://localhost:1337";

    @Before
    public void pointAtBackend() {
        Helper.GEOCODING_URL = BACKEND + "/maps/api/geocode/json";
        Helper.FACEBOOK_GRAPH_URL = BACKEND + "/graph/";
        FacebookSdk.setGraphApiUrl(BACKEND + "/graph/");
        AccessToken.setCurrentAccessToken(null);
    }

    @After
    public void resetParse() {
        // Lets posted work finish (ButterKnife's click debouncing re-enables clicks by a post).
        shadowOf(Looper.getMainLooper()).idle();
        ParseReset.reset();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** A REST call with the master key; answers the parsed JSON (an object, or an array wrapped as "list"). */
    static JSONObject rest(String method, String path, Object body) throws Exception {
        return rest(method, path, body, "X-Parse-Master-Key", "spottr-master-key");
    }

    static JSONObject rest(String method, String path, Object body, String keyHeader, String key) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BACKEND + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "spottr");
        c.setRequestProperty(keyHeader, key);
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) bytes.write(b);
        String text = bytes.toString("UTF-8").trim();
        return text.startsWith("[") ? new JSONObject().put("list", new JSONArray(text)) : new JSONObject(text);
    }

    static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    static JSONObject pointer(String className, String id) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
    }

    /** A server user with a name, e-mail and default spot; fields given as key, value pairs. */
    static JSONObject createUser(String name, Object... fields) throws Exception {
        JSONObject user = new JSONObject()
                .put("username", unique(name)).put("password", "pw").put("name", name)
                .put("email", unique(name.toLowerCase()) + "@example.org")
                .put("defspotname", "home").put("defspotstatus", "around")
                .put("spotname", "home").put("spotstatus", "around")
                .put("facebookId", unique("fb"));
        for (int i = 0; i < fields.length; i += 2) user.put((String) fields[i], fields[i + 1]);
        // Signed up as the app would, so the answer carries a session token.
        JSONObject created = rest("POST", "/parse/users", user, "X-Parse-Client-Key", "spottr-client-key");
        return user.put("objectId", created.getString("objectId")).put("sessionToken", created.getString("sessionToken"));
    }

    /** Makes the user the app's signed-in user. */
    static ParseUser signIn(JSONObject user) throws Exception {
        return ParseUser.become(user.getString("sessionToken"));
    }

    static JSONObject createObject(String className, JSONObject fields) throws Exception {
        return fields.put("objectId", rest("POST", "/parse/classes/" + className, fields).getString("objectId"));
    }

    /** A Facebook user on the Graph stand-in, made the device's current Facebook token. */
    static JSONObject facebookUser(String name, String email) throws Exception {
        JSONObject fb = rest("POST", "/graph/test-users", new JSONObject().put("name", name).put("email", email));
        AccessToken.setCurrentAccessToken(new AccessToken(fb.getString("access_token"), "spottr", fb.getString("id"), null));
        return fb;
    }

    /** Presses sign-in on the launcher and answers the activity it opens next. */
    static Intent signInThroughLauncher() throws Exception {
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.signin_button).performClick();
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(signIn).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    static JSONObject follow(JSONObject from, JSONObject to) throws Exception {
        return createObject("Follow", new JSONObject().put("from", pointer("_User", from.getString("objectId")))
                .put("to", pointer("_User", to.getString("objectId"))).put("forbidden", false));
    }

    /** Runs the main looper until the app's background work has gone quiet: nothing posted for a second. */
    static void settle() throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 1000) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    /** A spot of the user's on the server, pinned to the local datastore as sign-in pins it. */
    static String pinnedSpot(JSONObject user, JSONObject fields) throws Exception {
        String id = createObject("Spot", fields.put("user", pointer("_User", user.getString("objectId")))).getString("objectId");
        com.parse.ParseQuery.getQuery("Spot").get(id).pin();
        return id;
    }

    /** Every text shown in the activity's window. */
    static List<String> shownTexts(android.app.Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static MainActivity openMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The texts of one view in each row of a list, as the adapter makes them. */
    static List<String> rowTexts(ListView list, int viewId) {
        List<String> texts = new ArrayList<>();
        if (list.getAdapter() == null) return texts;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    static JSONArray pushes() throws Exception {
        return rest("GET", "/test/pushes", null).getJSONArray("list");
    }
}
