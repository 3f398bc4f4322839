/*
 * Static helpers that read values from a Context's theme. resolveAttribute returns the resource an
 * attribute refers to, and getColor reads a colour attribute with a fallback. wrapTheme yields a
 * Context whose theme lookups use another style.
 */
package uk.dralarix.donmoen;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes, so the player controls match the toolbar.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points to, or 0.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points to another attribute ends
        // at a resource id. resourceId is 0 when the value is inline rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getForegroundColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /**
     * The theme's colour for controls, else the given colour.
     */
    public static int getTintColor(Context context, int defaultColor) {
        return getColor(context, android.support.v7.appcompat.R.attr.colorControlNormal, defaultColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // The one-element array asks for only this attribute, hence index 0. recycle in finally
        // returns the TypedArray even if getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
