/*
 * A TextInputLayout that swaps its EditText's background between a normal and an error drawable,
 * chosen by whether error display is enabled, and applies the choice again after every drawable
 * state change and every setError call.
 */
package com.obretor.commuter.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

public class CustomTextInputlayout extends TextInputLayout {

    private Drawable normalBackground;
    private Drawable errorBackground;

    public CustomTextInputlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void applyBackground() {
        // Set the appropriate background on the EditText
        EditText editText = getEditText();

        if (editText!= null){
            // A drawable whose setter was never called is null here, which leaves the EditText
            // with no background.
            editText.setBackground(isErrorEnabled() ? errorBackground : normalBackground);

            // Clear any color filter left on the new background
            Drawable background = editText.getBackground();
            if (background != null) {
                // Clearing the filter lets the drawable show its own colors.
                background.clearColorFilter();
            }
        }

    }

    public void setDrawable1(Drawable normalBg) {
        this.normalBackground = normalBg;
    }

    public void setDrawable2(Drawable errorBg) {
        this.errorBackground = errorBg;
    }

    /**
     * Runs on state changes such as focus or press, so the chosen background is put back each
     * time.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyBackground();
    }

    @Override
    public void setError(CharSequence error) {
        // super runs first so that isErrorEnabled reflects this call before the background is
        // picked.
        super.setError(error);
        applyBackground();
    }
}
