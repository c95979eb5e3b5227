// Stand-in for Parse's Facebook utilities (a sign-in service): logs in to Parse with the device's
// current Facebook token, which the backend's Facebook auth adapter checks against its Graph stand-in.
package com.parse;

import android.app.Activity;
import android.content.Context;

import com.facebook.AccessToken;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import bolts.Continuation;
import bolts.Task;

public final class ParseFacebookUtils {
    private ParseFacebookUtils() {
    }

    public static void initialize(Context context) {
        // The stand-in needs no set-up: the token comes from AccessToken.getCurrentAccessToken().
    }

    /**
     * The activity and permissions are ignored and no Facebook login screen opens, unlike the
     * Parse SDK, which runs Facebook's login flow with these permissions.
     */
    public static Task<ParseUser> logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions, final LogInCallback callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        Task<ParseUser> task;
        if (token == null) {
            task = Task.forError(new ParseException(ParseException.OTHER_CAUSE, "No Facebook access token on this device"));
        } else {
            Map<String, String> authData = new HashMap<>();
            authData.put("id", token.getUserId());
            authData.put("access_token", token.getToken());
            if (token.getExpires() != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                authData.put("expiration_date", format.format(token.getExpires()));
            }
            task = ParseUser.logInWithInBackground("facebook", authData);
        }
        return task.continueWith(new Continuation<ParseUser, ParseUser>() {
            @Override
            public ParseUser then(Task<ParseUser> t) throws Exception {
                Exception error = t.getError();
                ParseException e = error == null ? null : error instanceof ParseException
                        ? (ParseException) error : new ParseException(error);
                callback.done(t.getResult(), e);
                return t.getResult();
            }
        }, Task.UI_THREAD_EXECUTOR);
    }
}
