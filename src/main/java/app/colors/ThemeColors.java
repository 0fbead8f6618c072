/*
 * Static helpers that turn theme attributes into color ints or ColorStateLists via
 * ResourceResolver, and that combine colors by alpha. A resolved value is read as a color resource
 * when resourceId is set, otherwise as its inline data.
 */
package app.colors;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import app.resources.ResourceResolver;

/**
 * Utility methods for resolving themed colors and compositing colors.
 */
public class ThemeColors {

    public static int withAlpha(int color, int alpha) {
        // Multiplies the existing alpha by alpha/255 instead of replacing it, with integer
        // truncation. For example, alpha 128 on a color whose alpha is 128 gives 128*128/255 = 64.
        int scaledAlpha = (Color.alpha(color) * alpha) / 255;
        return ColorUtils.setAlphaComponent(color, scaledAlpha);
    }

    public static int getThemeColorOr(@NonNull Context context, int attrRes, int fallback) {
        Integer colorInt = resolveThemeColor(context, attrRes);
        // A null from resolveThemeColor means the attribute did not resolve, and fallback covers
        // that case.
        return colorInt != null ? colorInt : fallback;
    }

    public static int getNamedColor(Context context, int attrColor, String namedColor) {
        TypedValue namedValue = ResourceResolver.resolveNamed(context, attrColor, namedColor);
        return resolveTypedColor(context, namedValue);
    }

    public static int getViewColor(@NonNull View view, int attrRes) {
        TypedValue colorValue = ResourceResolver.resolveForView(view, attrRes);
        return resolveTypedColor(view.getContext(), colorValue);
    }

    public static int getViewColorOr(@NonNull View view, int attrRes, int fallback) {
        // Resolves through the view's context the same way as getThemeColorOr, not through
        // resolveForView as getViewColor does.
        return getThemeColorOr(view.getContext(), attrRes, fallback);
    }

    public static Integer resolveThemeColor(@NonNull Context context, int attrRes) {
        TypedValue colorValue = ResourceResolver.resolve(context, attrRes);
        if (colorValue == null) {
            return null;
        }
        return resolveTypedColor(context, colorValue);
    }

    public static ColorStateList resolveColorStateList(@NonNull Context context, int attrRes) {
        TypedValue colorValue = ResourceResolver.resolve(context, attrRes);
        if (colorValue == null) {
            return null;
        }

        // A resource id takes priority, so selector resources keep their states. An inline data
        // value of 0 is treated as unresolved and gives null.
        if (colorValue.resourceId != 0) {
            return ContextCompat.getColorStateList(context, colorValue.resourceId);
        }

        if (colorValue.data != 0) {
            return ColorStateList.valueOf(colorValue.data);
        }

        return null;
    }

    public static boolean isLightColor(int color) {
        // 0 is fully transparent black and counts as not light without computing luminance.
        // Otherwise luminance above 0.5 counts as light: white (1.0) is light, while mid grey
        // 0x808080 (about 0.22) is not.
        if (color == 0) {
            return false;
        }
        return ColorUtils.calculateLuminance(color) > 0.5d;
    }

    public static int blendColor(int backgroundColor, int overlayColor) {
        // compositeColors takes the foreground first, so overlayColor is drawn over
        // backgroundColor.
        return ColorUtils.compositeColors(overlayColor, backgroundColor);
    }

    public static int blendColorWithRatio(int baseColor, int overlayColor, float ratio) {
        // Scales the overlay's alpha by ratio before compositing; for example, alpha 255 with
        // ratio 0.2 rounds to 51. A ratio between 0 and 1 keeps alpha within the 0–255 range that
        // setAlphaComponent accepts.
        int alpha = Math.round((Color.alpha(overlayColor)) * ratio);
        int overlayWithRatio = ColorUtils.setAlphaComponent(overlayColor, alpha);
        return blendColor(baseColor, overlayWithRatio);
    }

    public static int blendViewColors(@NonNull View view,
                                      int backgroundAttr,
                                      int overlayAttr,
                                      float ratio) {
        int backgroundColor = getViewColor(view, backgroundAttr);
        int overlayColor = getViewColor(view, overlayAttr);
        return blendColorWithRatio(backgroundColor, overlayColor, ratio);
    }

    private static int resolveTypedColor(@NonNull Context context, @NonNull TypedValue colorValue) {
        // A nonzero resourceId means the attribute points at a color resource, which is looked up;
        // otherwise data holds the color itself.
        if (colorValue.resourceId != 0) {
            return ContextCompat.getColor(context, colorValue.resourceId);
        }
        return colorValue.data;
    }
}
