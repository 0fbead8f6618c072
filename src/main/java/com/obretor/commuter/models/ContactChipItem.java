/*
 * Adapts a contact to the chips library's Chip, which asks this object for its title, subtitle and
 * avatar. setTitle and setSubtitle fill the fields before the chip is shown, and the overrides
 * read them back.
 */
package com.obretor.commuter.models;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.tylersuehr.chips.Chip;

public class ContactChipItem extends Chip {
    private String category;
    private String detail;
    private String subtitle ;
    private String title ;
    private Drawable avatar ;

    @Override
    public Drawable getAvatarDrawable(){
        return this.avatar;
    }

    @Override
    public String getAvatarUri(){
        return this.subtitle;
    }

    @Override
    public String getSubtitle(){
        // Both parts must be present; for example, category "Work" and detail "Desk 4" give "Work:
        // Desk 4", and a null in either gives null.
        if(category != null && detail != null){
            return this.category+": "+this.detail;
        } else {
            return null;
        }
    }

    @NonNull
    @Override
    public String getTitle(){
        return this.title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
