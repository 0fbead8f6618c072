/*
 * A text view that takes its typeface from an asset font file named by the "customFont" layout
 * attribute, or from Roboto Regular when the attribute is not set. The name is upper-cased and
 * matched against the enum constants, whose paths point under the assets folder, and each view
 * creates its own Typeface from the file.
 */
package com.obretor.commuter.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor preview skips font loading and keeps the default typeface.
        if (isInEditMode()) return;
        String typeface = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "customFont");
        if (typeface == null)
            setTypeface(TextViewFont.forName("roboto_regular").createTypeface(context));
        else
            setTypeface(TextViewFont.forName(typeface).createTypeface(context));
    }

    /**
     * Each constant names an asset path; case in the file names varies (e.g.
     * "Montserrat-black.ttf" beside "Montserrat-Bold.ttf") and must match the files exactly.
     */
    enum TextViewFont {
        ROBOTO_BOLD("fonts/roboto/Roboto-Bold.ttf"),
        ROBOTO_LIGHT("fonts/roboto/Roboto-Light.ttf"),
        ROBOTO_MEDIUM("fonts/roboto/Roboto-Medium.ttf"),
        ROBOTO_REGULAR("fonts/roboto/Roboto-Regular.ttf"),
        ROBOTO_ITALIC("fonts/roboto/Roboto-Italic.ttf"),
        RUBIK_MEDIUM("fonts/rubik/Rubik-Medium.ttf"),
        RUBIK_REGULAR("fonts/rubik/Rubik-Regular.ttf"),
        RUBIK_BOLD("fonts/rubik/Rubik-Bold.ttf"),
        RUBIK_LIGHT("fonts/rubik/Rubik-Light.ttf"),
        PROXIMA_NOVA_BOLD("fonts/proxima/proxima-nova-bold.ttf"),
        PROXIMA_NOVA_REGULAR("fonts/proxima/proxima-nova-regular.ttf"),
        PROXIMA_NOVA_SEMIBOLD("fonts/proxima/proxima-nova-semibold.ttf"),
        PROXIMA_NOVA_EXTRABOLD("fonts/proxima/proxima-nova-extrabold.ttf"),
        RALEWAY_REGULAR("fonts/raleway/Raleway-Regular.ttf"),
        RALEWAY_MEDIUM("fonts/raleway/Raleway-Medium.ttf"),
        RALEWAY_BOLD("fonts/raleway/Raleway-Bold.ttf"),
        MONTSERRAT_BLACK("fonts/montserrat/Montserrat-black.ttf"),
        MONTSERRAT_SEMI_BOLD("fonts/montserrat/Montserrat-semibold.ttf"),
        MONTSERRAT_REGULAR("fonts/montserrat/Montserrat-Regular.ttf"),
        MONTSERRAT_BOLD("fonts/montserrat/Montserrat-Bold.ttf"),
        MONTSERRAT_ITALIC("fonts/montserrat/Montserrat-Italic.ttf"),
        MONTSERRAT_MEDIUM("fonts/montserrat/Montserrat-medium.ttf");

        private final String fontPath;

        TextViewFont(String fontPath) {
            this.fontPath = fontPath;
        }

        /**
         * Matching goes by constant name, so "montserrat_semi_bold" resolves to
         * MONTSERRAT_SEMI_BOLD while "montserrat_semibold" makes valueOf throw
         * IllegalArgumentException and the view fails to inflate.
         */
        static TextViewFont forName(String value) {
            return TextViewFont.valueOf(value.toUpperCase(Locale.US));
        }

        public Typeface createTypeface(Context context) {
            // Loads a fresh Typeface from assets on each call, with no caching.
            return Typeface.createFromAsset(context.getAssets(), fontPath);
        }
    }
}
