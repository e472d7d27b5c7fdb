// Stand-in for the Facebook SDK's GraphRequest: the "me" request answers from the token itself
// (its user id and email), limited to the fields asked for.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken,
            GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    public void executeAsync() {
        if (callback == null) {
            return;
        }
        callback.onCompleted(buildMe(), new GraphResponse());
    }

    private JSONObject buildMe() {
        if (accessToken == null) {
            return null;
        }
        String fieldsParameter = parameters.getString("fields");
        Set<String> fields = null;
        if (fieldsParameter != null) {
            fields = new HashSet<>();
            for (String field : fieldsParameter.split(",")) {
                fields.add(field.trim());
            }
        }
        JSONObject object = new JSONObject();
        try {
            if (fields == null || fields.contains("id")) {
                object.put("id", accessToken.getUserId());
            }
            if (fields == null || fields.contains("email")) {
                object.put("email", accessToken.email);
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return object;
    }

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }
}
