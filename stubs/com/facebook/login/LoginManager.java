// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (sign-in service, not rebuilt).
// A login ends at once with onCancel, unless a test called setNextLogin first: then that login
// (token and Graph "me" profile) succeeds once and becomes the current access token.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static AccessToken nextLogin;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Test hook: the next login succeeds with this token and "me" profile. */
    public static void setNextLogin(String token, JSONObject profile) {
        nextLogin = new AccessToken(token, profile);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logIn(Activity activity, Collection<String> permissions) {
        logInWithReadPermissions(activity, permissions);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        AccessToken token = nextLogin;
        nextLogin = null;
        if (token != null) {
            AccessToken.setCurrentAccessToken(token);
        }
        if (callback == null) {
            return;
        }
        if (token != null) {
            callback.onSuccess(new LoginResult(token));
        } else {
            callback.onCancel();
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
