// Part of the chips-input stand-in (see ChipsInputLayout): one chip, under the minified names the
// app uses (Chip: c = avatar drawable, d = avatar URI text, f = subtitle, g = title).
package com.tylersuehr.chips;

import android.graphics.drawable.Drawable;

public abstract class a_2 {
    public abstract Drawable c();

    public abstract String d();

    public abstract String f();

    public abstract String g();
}
