/*
 * Resolves theme attributes to resource ids or colours and chooses foreground colours by the
 * background's brightness. getBackgroundColor finds a theme's background colour. That colour goes
 * to getForegroundColor for text and to getInactiveColor for icons that are switched off. Both ask
 * isLight, so one background always gets matching choices.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme and picks readable colours for a
 * background.
 */
public final class ThemeUtils {

    /**
     * The background assumed when a theme names none.
     */
    private static final int DEFAULT_BACKGROUND = 0xFFFAFAFA;

    /**
     * Foreground colours start at 0xDF alpha (about 87%), like the activity's own colours.
     */
    private static final int DARK_FOREGROUND = 0xDF000000;
    private static final int LIGHT_FOREGROUND = 0xDFFFFFFF;

    /**
     * Inactive icons: 0x61 (38%) black on a light background, 0x8A (54%) white on a dark one,
     * which stays visible against a coloured toolbar.
     */
    private static final int INACTIVE_ALPHA_ON_LIGHT = 0x61;
    private static final int INACTIVE_ALPHA_ON_DARK = 0x8A;

    private ThemeUtils() {
    }

    /**
     * @return The resource the theme attribute points at (for example a style), or 0 if the
     * theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references through to the final value, so an attribute that points
        // at another attribute still gives its resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return The colour the theme attribute names, or 0 (transparent) if the theme does not set
     * it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            // The finally block runs after the colour has been read into the return value, so
            // recycling cannot affect the result.
            array.recycle();
        }
    }

    /**
     * The theme's android:background when that is a colour, else its android:colorBackground,
     * else an off-white.
     *
     * @param themeResId A theme or theme overlay, such as the toolbar theme.
     */
    public static int getBackgroundColor(Context context, int themeResId) {
        // obtainStyledAttributes needs the attributes in ascending id order.
        int[] attrs = {android.R.attr.colorBackground, android.R.attr.background};
        TypedArray array = context.obtainStyledAttributes(themeResId, attrs);
        try {
            // android:background may also be a drawable, which gives no single colour.
            TypedValue background = array.peekValue(1);
            // Index 1 is android:background because attrs lists it second. An inline colour such
            // as #FF3F51B5 has a colour type and is returned as it is.
            if ((background != null) && (background.type >= TypedValue.TYPE_FIRST_COLOR_INT)
                    && (background.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
                return background.data;
            }
            // Reached for a drawable background or none. Index 0 is android:colorBackground.
            return array.getColor(0, DEFAULT_BACKGROUND);
        } finally {
            array.recycle();
        }
    }

    /**
     * @return Black on a light background, white on a dark one, both at 0xDF alpha.
     */
    public static int getForegroundColor(int bgColor) {
        return isLight(bgColor) ? DARK_FOREGROUND : LIGHT_FOREGROUND;
    }

    /**
     * @return The active colour with the lower alpha used for icons that are switched off.
     */
    public static int getInactiveColor(int bgColor, int activeColor) {
        int alpha = isLight(bgColor) ? INACTIVE_ALPHA_ON_LIGHT : INACTIVE_ALPHA_ON_DARK;
        // Keeps the RGB and swaps only the alpha: 0xDF000000 on a light background becomes
        // 0x61000000, and 0xDFFFFFFF on a dark one becomes 0x8AFFFFFF.
        return (activeColor & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * Perceived brightness (0.299 R + 0.587 G + 0.114 B) of at least half counts as light.
     */
    private static boolean isLight(int color) {
        // Integer weights in thousandths avoid floating point, and alpha is ignored. 0xFAFAFA
        // gives 250 and counts as light, while pure blue 0x0000FF gives 29 and counts as dark.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587
                + Color.blue(color) * 114) / 1000;
        return brightness >= 128;
    }
}
