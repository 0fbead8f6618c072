package com.obretor.commuter.models;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.tylersuehr.chips.a_2;

public class ContactChipItem extends a_2 {
    private String category;
    private String detail;
    private String subtitle ;
    private String title ;
    private Drawable avatar ;

    @Override
    public Drawable c(){
        return this.avatar;
    }

    @Override
    public String d(){
        return this.subtitle;
    }

    /**
     * Joins category and detail as "category: detail"; for example, "Email" and "primary" give
     * "Email: primary". Returns null if either part is null.
     */
    @Override
    public String f(){
        if(category != null && detail != null){
            return this.category+": "+this.detail;
        } else {
            return null;
        }
    }

    @NonNull
    @Override
    public String g(){
        return this.title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
