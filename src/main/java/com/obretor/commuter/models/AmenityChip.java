package com.obretor.commuter.models;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.tylersuehr.chips.a_2;

/** An amenity shown as a chip: its name as the title and its icon loaded from the icon URL. */
public class AmenityChip extends a_2 {
    private String name;
    private String iconUrl;

    @Override
    public Drawable c() {
        return null;
    }

    /** The image source ChipImageLoader loads. */
    @Override
    public String d() {
        return iconUrl;
    }

    @Override
    public String f() {
        return null;
    }

    @NonNull
    @Override
    public String g() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
