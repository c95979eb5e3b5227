// Stand-in for the Facebook SDK (a sign-in service): the Graph stand-in's answer to one request.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject json;
    private final String error;

    GraphResponse(JSONObject json, String error) {
        this.json = json;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    public String getError() {
        return error;
    }
}
