package com.obretor.commuter.models;

import org.json.JSONObject;

/**
 * A new instance reports success false, and message, code, token and payload are null until their
 * setters run. No constructor fills them.
 */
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

    /**
     * Returns the held JSONObject itself, so changes made through it show here.
     */
    public JSONObject getPayload() {
        return payload;
    }

    public boolean isSuccess() {
        return success;
    }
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

}
