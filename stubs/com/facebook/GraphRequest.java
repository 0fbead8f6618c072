// Stand-in for the Facebook SDK's com.facebook.GraphRequest. Nothing is sent to Facebook: the
// request is kept in lastRequest, and executeAsync answers at once. A "me" request answers with the
// profile that the test gave with the login (LoginManager.setNextLogin); other requests answer
// with an empty response.
package com.facebook;

import android.os.Bundle;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(org.json.JSONObject object, GraphResponse response);
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public static GraphRequest lastRequest;

    public final AccessToken accessToken;
    public final String graphPath;
    public final HttpMethod httpMethod;
    public Bundle parameters;
    private final GraphJSONObjectCallback meCallback;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this(accessToken, graphPath, parameters, httpMethod, callback, null);
    }

    private GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                         HttpMethod httpMethod, Callback callback, GraphJSONObjectCallback meCallback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
        this.meCallback = meCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, null, null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        lastRequest = this;
        if (meCallback != null) {
            meCallback.onCompleted(accessToken == null ? null : accessToken.profile, new GraphResponse());
        } else if (callback != null) {
            callback.onCompleted(new GraphResponse());
        }
    }
}
