/*
 * Works as the launcher. If Parse already holds a user, the feed opens at once. Otherwise a
 * Facebook login runs in the background and its result splits three ways. A failure shows a toast.
 * A first sign-in fills the user from a Graph "me" request, saves it and sets the tutorial flag. A
 * returning user has their spots fetched from the server, pinned and stored. Every path except
 * failure ends in openMain, which also finishes this activity.
 */
package com.zalrelio.spottr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.zalrelio.spottr.util.Helper;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The launcher. A signed-in user goes straight to the feed; otherwise the Facebook sign-in sets up
 * a new user with its defaults and the profile tutorial, or brings a returning user's spots to the
 * device.
 */
public class SignInActivity extends AppCompatActivity {
    private static final String TAG = "SignInActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A cached user skips Facebook setup and the layout. The return keeps setContentView from
        // running on an activity that openMain has already finished.
        if (ParseUser.getCurrentUser() != null) {
            openMain();
            return;
        }
        ParseFacebookUtils.initialize(getApplicationContext());
        setContentView(R.layout.activity_signin);
        findViewById(R.id.signin_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    private void signIn() {
        List<String> permissions = Arrays.asList("public_profile", "email", "user_friends");
        // The callback gets exactly one outcome: a null user (failure or cancel), a new user or a
        // returning user.
        ParseFacebookUtils.logInWithReadPermissionsInBackground(this, permissions, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (user == null) {
                    // When the exception is null as well, showFailure gets null and shows the bare
                    // failure text.
                    showFailure(e == null ? null : e.getMessage());
                } else if (user.isNew()) {
                    setUpNewUser(user);
                } else {
                    fetchSpots(user);
                }
            }
        });
    }

    private void setUpNewUser(final ParseUser user) {
        // The request uses the token the login has just stored. Its callback does all the field
        // writes and the single save, so nothing is saved before Facebook answers.
        GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject me, GraphResponse response) {
                if (me == null) {
                    showFailure(response.getError());
                    return;
                }
                // optString does not throw when a field is absent, so a profile without an email
                // still gets saved.
                user.put(Helper.USER_NAME, me.optString("name"));
                user.setEmail(me.optString("email"));
                user.put(Helper.USER_FACEBOOKID, me.optString("id"));
                // The default spot fields and the current spot fields start from the same two
                // string resources, so a new user's current spot equals their default.
                user.put(Helper.USER_DEFSPOTNAME, getString(R.string.defspotname));
                user.put(Helper.USER_DEFSPOTSTATUS, getString(R.string.defspotstatus));
                user.put(Helper.USER_SPOTNAME, getString(R.string.defspotname));
                user.put(Helper.USER_SPOTSTATUS, getString(R.string.defspotstatus));
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (Helper.checkParseQueryError(TAG, e)) {
                            // The tutorial flag is written only after the user is saved. commit
                            // writes synchronously, so the flag is stored before MainActivity
                            // starts.
                            SharedPreferences.Editor editor = getSharedPreferences(Helper.SHAREDPREFS, MODE_PRIVATE).edit();
                            editor.putBoolean("tutorialActive", true);
                            editor.commit();
                            openMain();
                        } else {
                            showFailure(e.getMessage());
                        }
                    }
                });
            }
        }).executeAsync();
    }

    /**
     * Every spot query of the app reads the local datastore, so the user's spots are pinned there
     * and stored in the local Spot table before the feed opens.
     */
    private void fetchSpots(ParseUser user) {
        ParseQuery<ParseObject> query = new ParseQuery<>(Helper.PARSEOBJ_SPOT);
        query.whereEqualTo("user", user);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> spots, ParseException e) {
                // A query error still opens the feed, just without the user's spots on the device.
                if (!Helper.checkParseQueryError(TAG, e)) {
                    openMain();
                    return;
                }
                // The pin result is not checked. The loop and openMain run however the pin ends.
                ParseObject.pinAllInBackground(spots, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        for (ParseObject spot : spots) {
                            Helper.getAndSaveSpot(SignInActivity.this, spot);
                        }
                        openMain();
                    }
                });
            }
        });
    }

    private void showFailure(String message) {
        String text = getString(R.string.signin_failed);
        // With a message such as "timeout", the toast reads the signin_failed text followed by ":
        // timeout".
        Toast.makeText(this, message == null ? text : text + ": " + message, Toast.LENGTH_LONG).show();
    }

    private void openMain() {
        // Finishing removes sign-in from the back stack, so Back from the feed does not return
        // here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
