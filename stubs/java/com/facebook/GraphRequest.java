// Stand-in for the Facebook SDK (a sign-in service): the /me and /me/friends Graph requests, sent to
// the Graph URL of FacebookSdk, answered on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken token;
    private final String path;
    private final GraphJSONObjectCallback objectCallback;
    private final GraphJSONArrayCallback arrayCallback;

    private GraphRequest(AccessToken token, String path, GraphJSONObjectCallback objectCallback, GraphJSONArrayCallback arrayCallback) {
        this.token = token;
        this.path = path;
        this.objectCallback = objectCallback;
        this.arrayCallback = arrayCallback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, "me", callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
        return new GraphRequest(token, "me/friends", null, callback);
    }

    /**
     * Returns nothing in this stub, unlike the Facebook SDK, whose executeAsync returns a
     * GraphRequestAsyncTask.
     */
    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                String error = null;
                try {
                    if (token == null) {
                        throw new IllegalStateException("no access token");
                    }
                    json = new JSONObject(get(FacebookSdk.getGraphApiUrl() + path + "?access_token="
                            + URLEncoder.encode(token.getToken(), "UTF-8")));
                    if (json.has("error")) {
                        error = json.getJSONObject("error").optString("message");
                    }
                } catch (Exception e) {
                    error = String.valueOf(e.getMessage());
                }
                final GraphResponse response = new GraphResponse(error == null ? json : null, error);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject body = response.getJSONObject();
                        if (objectCallback != null) {
                            objectCallback.onCompleted(body, response);
                        } else {
                            arrayCallback.onCompleted(body == null ? null : body.optJSONArray("data"), response);
                        }
                    }
                });
            }
        }).start();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
