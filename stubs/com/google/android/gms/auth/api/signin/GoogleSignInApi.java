// Stand-in for Play services auth's GoogleSignInApi (sign-in service, not rebuilt). The sign-in
// screen is never shown: the result read back from its intent is a failure, unless a test called
// setNextAccount first; then that account signs in once.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private static GoogleSignInAccount nextAccount;

    /** Test hook: the account that the next sign-in returns. */
    public static void setNextAccount(GoogleSignInAccount account) {
        nextAccount = account;
    }

    /**
     * Test hook: the next sign-in returns an account with these fields (keys id, tokenId, email,
     * displayName, givenName, familyName, photoUrl). The real account class has no public
     * constructor; it is built with its JSON reader.
     */
    public static void setNextAccount(JSONObject fields) throws JSONException {
        JSONObject json = new JSONObject(fields.toString());
        if (!json.has("expirationTime")) {
            json.put("expirationTime", String.valueOf(Long.MAX_VALUE / 1000));
        }
        if (!json.has("grantedScopes")) {
            json.put("grantedScopes", new JSONArray());
        }
        if (!json.has("obfuscatedIdentifier")) {
            json.put("obfuscatedIdentifier", json.optString("id", "local"));
        }
        nextAccount = GoogleSignInAccount.zaa(json.toString());
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        GoogleSignInAccount account = nextAccount;
        nextAccount = null;
        return new GoogleSignInResult(account);
    }

    public void signOut(GoogleApiClient client) {
    }
}
