// Stand-in for the Facebook SDK (a sign-in service): where its Graph calls go. The default is
// Facebook's host; the start example and the tests point it at the backend's Graph stand-in.
package com.facebook;

public final class FacebookSdk {
    private static String graphApiUrl = "https://graph.facebook.com/";

    private FacebookSdk() {
    }

    public static String getGraphApiUrl() {
        return graphApiUrl;
    }

    public static void setGraphApiUrl(String url) {
        graphApiUrl = url.endsWith("/") ? url : url + "/";
    }
}
