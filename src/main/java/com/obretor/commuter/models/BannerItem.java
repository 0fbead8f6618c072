/*
 * Banner fields of which only the text has a getter; the type, heading and image URL stay private.
 */
package com.obretor.commuter.models;

public class BannerItem {
    private String type;
    private String text;
    private String heading;
    private String imageUrl;

    public String getText() {
        return text;
    }
}
