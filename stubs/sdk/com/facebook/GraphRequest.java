// Stand-in for the Facebook SDK's GraphRequest: the "me" request answers, on the main looper, with the test user in stubs/sdk/facebook-profile.json (under user.dir), cut down to the requested "fields".
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GraphRequest {
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // Reads the profile file here on the calling thread, and a read or parse failure throws
        // FacebookException, whereas the real SDK requests in the background and reports failures
        // through the GraphResponse.
        final JSONObject me = readMe();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }

    private JSONObject readMe() {
        try {
            JSONObject profile = new JSONObject(new String(Files.readAllBytes(
                    Paths.get(System.getProperty("user.dir"), "stubs", "sdk", "facebook-profile.json")), StandardCharsets.UTF_8));
            String fields = parameters.getString("fields");
            if (fields == null) {
                return profile;
            }
            JSONObject me = new JSONObject();
            for (String field : fields.split(",")) {
                if (profile.has(field.trim())) {
                    me.put(field.trim(), profile.get(field.trim()));
                }
            }
            return me;
        } catch (IOException | JSONException e) {
            throw new FacebookException("cannot read the stand-in profile", e);
        }
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
