/*
 * Resolves theme attributes to resource ids and colours. getThemeContext wraps a context in
 * another theme so the colour methods read from it. Each colour lookup has a fallback, so a theme
 * that lacks an attribute, or holds a non-colour value for it, still yields a usable colour.
 */
package com.quavenor.kuwaitia.aghani;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme. */
public final class ThemeUtils {

    private static final int DEFAULT_ACCENT = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue tv = new TypedValue();
        // Returns 0 when the theme does not define the attribute; with resolveRefs true a
        // reference is followed to its final resource.
        return context.getTheme().resolveAttribute(attr, tv, true) ? tv.resourceId : 0;
    }

    public static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getAccentColor(Context themed) {
        // The accent is read from the theme's primary text colour.
        return getColor(themed, android.R.attr.textColorPrimary, DEFAULT_ACCENT);
    }

    public static int getInactiveColor(Context themed, int active) {
        // The fallback keeps the active colour's red, green and blue and halves its alpha, e.g.
        // alpha 255 becomes 127.
        int half = Color.argb(Color.alpha(active) / 2, Color.red(active), Color.green(active), Color.blue(active));
        return getColor(themed, android.R.attr.textColorSecondary, half);
    }

    public static int getColor(Context context, int attr) {
        return getColor(context, attr, Color.BLACK);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // A one-attribute array, so index 0 below is that attribute.
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, fallback);
        } catch (RuntimeException e) {
            return fallback;
        } finally {
            // Recycled in finally, so the array goes back to the pool on every path.
            array.recycle();
        }
    }
}
