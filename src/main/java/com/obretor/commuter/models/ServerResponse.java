/*
 * Holds a server reply's message, code, token, success flag, JSON payload and redirect URL, and a
 * second group of accessors reuses those fields for a signed-in user. Because storage is shared,
 * an instance should serve only one role; for example, setting an email replaces the token.
 */
package com.obretor.commuter.models;

import org.json.JSONObject;

public class ServerResponse {
    String message, code, token;
    boolean success;
    JSONObject payload;


    public String getToken() {
        return token;
    }

    public String getMessage() {
        return message;
    }
    public String getCode() {
        return code;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public boolean isSuccess() {
        return success;
    }
    /**
     * redirectUrl has a setter but no getter in this class.
     */
    String redirectUrl;

    public void setToken(String token) {
        this.token = token;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public void setCode(String code) {
        this.code = code;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    // The signed-in Facebook user as the login screens name it: email in token, the access token
    // in message, the id in code, the profile JSON in payload and a completed social login in
    // success.
    String name;

    public String getEmail() {
        return token;
    }

    public void setEmail(String email) {
        this.token = email;
    }

    public String getAccessToken() {
        return message;
    }

    public void setAccessToken(String accessToken) {
        this.message = accessToken;
    }

    public String getId() {
        return code;
    }

    public void setId(String id) {
        this.code = id;
    }

    /**
     * Unlike the other aliases, this writes its own name field, which nothing here reads.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * setJson, setProfile and setPayload all replace payload; getPayload returns the last one set.
     */
    public void setJson(JSONObject json) {
        this.payload = json;
    }

    public void setProfile(JSONObject profile) {
        this.payload = profile;
    }

    /**
     * Shares success with setSuccess, so isSuccess reports whichever was set last.
     */
    public void setSocialLogin(boolean socialLogin) {
        this.success = socialLogin;
    }
}
