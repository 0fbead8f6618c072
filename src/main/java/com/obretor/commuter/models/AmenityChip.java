package com.obretor.commuter.models;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.tylersuehr.chips.Chip;

/** An amenity shown as a chip: its name as the title and its icon loaded from the icon URL. */
public class AmenityChip extends Chip {
    private String name;
    private String iconUrl;

    @Override
    public Drawable getAvatarDrawable() {
        return null;
    }

    /** The image source ChipImageLoader loads. */
    @Override
    public String getAvatarUri() {
        return iconUrl;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @NonNull
    @Override
    public String getTitle() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
