/*
 * A Material TextInputEditText that loads its typeface from an asset font named by the
 * "customFont" layout attribute, using Roboto Regular when the attribute is missing.
 */
package com.obretor.commuter.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Locale;

public class CustomTextInputEditText extends TextInputEditText {

    public CustomTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) return;
        String typeface = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "customFont");
        if (typeface == null)
            setTypeface(InputEditTextFont.forName("roboto_regular").createTypeface(context));
        else
            setTypeface(InputEditTextFont.forName(typeface).createTypeface(context));
    }

    /**
     * There is no Raleway entry here, so a layout giving "raleway_regular" to this class throws,
     * though CustomEditText accepts it.
     */
    enum InputEditTextFont {
        ROBOTO_MEDIUM("fonts/roboto/Roboto-Medium.ttf"),
        ROBOTO_REGULAR("fonts/roboto/Roboto-Regular.ttf"),
        ROBOTO_BLACK("fonts/roboto/Roboto-Black.ttf"),
        ROBOTO_ITALIC("fonts/roboto/Roboto-Italic.ttf"),
        ROBOTO_LIGHT("fonts/roboto/Roboto-Light.ttf"),
        PROXIMA_NOVA_BOLD("fonts/proxima/proxima-nova-bold.ttf"),
        PROXIMA_NOVA_REGULAR("fonts/proxima/proxima-nova-regular.ttf"),
        PROXIMA_NOVA_SEMIBOLD("fonts/proxima/proxima-nova-semibold.ttf"),
        PROXIMA_NOVA_EXTRABOLD("fonts/proxima/proxima-nova-extrabold.ttf");

        private final String fontPath;

        InputEditTextFont(String fontPath) {
            this.fontPath = fontPath;
        }

        /**
         * Upper-cases with Locale.US before the lookup, so "proxima_nova_bold" maps to
         * PROXIMA_NOVA_BOLD; an unknown name throws IllegalArgumentException from valueOf.
         */
        static CustomTextInputEditText.InputEditTextFont forName(String value) {
            return InputEditTextFont.valueOf(value.toUpperCase(Locale.US));
        }

        public Typeface createTypeface(Context context) {
            // Creates a new Typeface from the assets path on every call.
            return Typeface.createFromAsset(context.getAssets(), fontPath);
        }
    }
}
