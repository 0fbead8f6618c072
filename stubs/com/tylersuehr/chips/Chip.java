// Part of the chips-input stand-in (see ChipsInputLayout): one chip. Its avatar URI is kept as
// text, as the app gives it.
package com.tylersuehr.chips;

import android.graphics.drawable.Drawable;

public abstract class Chip {
    public abstract Drawable getAvatarDrawable();

    public abstract String getAvatarUri();

    public abstract String getSubtitle();

    public abstract String getTitle();
}
