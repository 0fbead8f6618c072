/*
 * An EditText that sets its typeface from a font file in the app assets, chosen by the
 * "customFont" layout attribute and falling back to Roboto Regular when the attribute is absent.
 */
package com.obretor.commuter.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.Locale;

public class CustomEditText extends EditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor preview the default typeface is kept and no asset is loaded.
        if (isInEditMode()) return;
        String typeface = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "customFont");
        if (typeface == null)
            setTypeface(EditTextFont.forName("roboto_regular").createTypeface(context));
        else
            setTypeface(EditTextFont.forName(typeface).createTypeface(context));
    }

    enum EditTextFont {
        ROBOTO_MEDIUM("fonts/roboto/Roboto-Medium.ttf"),
        ROBOTO_REGULAR("fonts/roboto/Roboto-Regular.ttf"),
        ROBOTO_BLACK("fonts/roboto/Roboto-Black.ttf"),
        ROBOTO_ITALIC("fonts/roboto/Roboto-Italic.ttf"),
        ROBOTO_LIGHT("fonts/roboto/Roboto-Light.ttf"),
        PROXIMA_NOVA_BOLD("fonts/proxima/proxima-nova-bold.ttf"),
        PROXIMA_NOVA_REGULAR("fonts/proxima/proxima-nova-regular.ttf"),
        PROXIMA_NOVA_SEMIBOLD("fonts/proxima/proxima-nova-semibold.ttf"),
        PROXIMA_NOVA_EXTRABOLD("fonts/proxima/proxima-nova-extrabold.ttf"),
        RALEWAY_REGULAR("fonts/raleway/Raleway-Regular.ttf");

        private final String fontPath;

        EditTextFont(String fontPath) {
            this.fontPath = fontPath;
        }

        /**
         * The name is upper-cased with Locale.US, so "roboto_medium" maps to ROBOTO_MEDIUM; a name
         * with no matching constant makes valueOf throw IllegalArgumentException.
         */
        static EditTextFont forName(String value) {
            return EditTextFont.valueOf(value.toUpperCase(Locale.US));
        }

        public Typeface createTypeface(Context context) {
            // The path is relative to the assets folder, and every call loads a new Typeface from
            // it.
            return Typeface.createFromAsset(context.getAssets(), fontPath);
        }
    }
}
