/*
 * Holds an attachment's MIME type, names, caption, URLs, JSON metadata, file Uri and selected
 * flag, and a second set of accessors stores a signed-in user in those same fields. Because the
 * two roles share storage, one instance should serve only one role. Setting an email replaces the
 * MIME type, and several alias setters land on one field, where the last call wins.
 */
package com.obretor.commuter.models;

import android.net.Uri;

import org.json.JSONObject;

public class MediaAttachment {
    /**
     * Only caption has an explicit null initializer; mimeType and fileName get the same null by
     * default.
     */
    String mimeType, fileName, caption = null;

    String displayName, sourceId;
    String url,thumbnailUrl;
    JSONObject metadata;
    /**
     * fileUri is written by setFileUri and setPhotoUri but has no getter in this class.
     */
    Uri fileUri;

    public String getSourceId() {
        return sourceId;
    }

    boolean selected;
    public String getMimeType() {
        return mimeType;
    }
    public String getDisplayName() {
        return displayName;
    }
    public String getFileName() {
        return fileName;
    }
    public JSONObject getMetadata() {
        return metadata;
    }
    public String getCaption() {
        return caption;
    }

    public String getUrl() {
        return url;
    }
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
    public boolean isSelected() {
        return selected;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    public void setCaption(String caption) {
        this.caption = caption;
    }
    public void setFileUri(Uri uri) {
        this.fileUri = uri;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    // The signed-in Google user as the login screens name it: email in mimeType, the token in
    // fileName, the id in sourceId, the full, given and family names in thumbnailUrl,
    // displayName and url, the photo in caption/fileUri, the profile JSON in metadata, and a
    // completed social login in selected.
    public String getEmail() {
        return mimeType;
    }

    /**
     * Writes mimeType, so getMimeType and getEmail return the same string afterwards.
     */
    public void setEmail(String email) {
        this.mimeType = email;
    }

    public String getAccessToken() {
        return fileName;
    }

    public void setAccessToken(String accessToken) {
        this.fileName = accessToken;
    }

    /**
     * Shares fileName with setAccessToken: after setAccessToken("a") and then setIdToken("b"),
     * getAccessToken returns "b".
     */
    public void setIdToken(String idToken) {
        this.fileName = idToken;
    }

    public String getId() {
        return sourceId;
    }

    public void setId(String id) {
        this.sourceId = id;
    }

    /**
     * The full name can be read back only through getThumbnailUrl, since there is no name getter.
     */
    public void setName(String name) {
        this.thumbnailUrl = name;
    }

    public void setGivenName(String givenName) {
        this.displayName = givenName;
    }

    public void setFamilyName(String familyName) {
        this.url = familyName;
    }

    public void setPhotoUrl(String photoUrl) {
        this.caption = photoUrl;
    }

    public void setPhotoUri(Uri photoUri) {
        this.fileUri = photoUri;
    }

    /**
     * setPayload, setJson and setProfile all replace metadata; getMetadata returns whichever was
     * set last.
     */
    public void setPayload(JSONObject payload) {
        this.metadata = payload;
    }

    public void setJson(JSONObject json) {
        this.metadata = json;
    }

    public void setProfile(JSONObject profile) {
        this.metadata = profile;
    }

    public void setSocialLogin(boolean socialLogin) {
        this.selected = socialLogin;
    }

    /**
     * Shares selected with setSocialLogin and setSelected, so isSelected reports the most recent
     * of the three.
     */
    public void setSuccess(boolean success) {
        this.selected = success;
    }
}
