package app.resources;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/** Resolves theme attributes to their values. */
public class ResourceResolver {

    /** Null when the theme does not define the attribute. */
    public static TypedValue resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
    }

    /** Throws IllegalArgumentException naming the attribute when the theme does not define it. */
    public static TypedValue resolveNamed(Context context, int attr, String name) {
        TypedValue value = resolve(context, attr);
        if (value == null) {
            throw new IllegalArgumentException("The theme does not define " + name);
        }
        return value;
    }

    public static TypedValue resolveForView(View view, int attr) {
        return resolveNamed(view.getContext(), attr, view.getResources().getResourceName(attr));
    }
}
