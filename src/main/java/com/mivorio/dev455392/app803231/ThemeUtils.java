package com.mivorio.dev455392.app803231;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.SparseIntArray;
import android.util.TypedValue;

/**
 * Colours from the app theme. The screens follow one chain: the theme attribute toolbar_theme
 * gives the toolbar theme, resolveThemeStyle reads that style, and its primary and secondary text
 * colours are the active and inactive colours of the icons drawn over the toolbar's colour.
 */
final class ThemeUtils {
    /**
     * Read by position: index 0 is the primary colour and index 1 the secondary.
     */
    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    /** Text colours of the styles read by resolveThemeStyle, keyed by style. */
    private static final SparseIntArray primaryColors = new SparseIntArray();
    /**
     * Keyed by style resource id and filled only by resolveThemeStyle. Before that call,
     * primaryTextColor gives white and secondaryTextColor gives the active colour.
     */
    private static final SparseIntArray secondaryColors = new SparseIntArray();

    private ThemeUtils() {
    }

    /**
     * The colour a colour attribute of the context's theme has, 0 when it has none.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * The resource id of the theme a theme attribute names, 0 when the context's theme has none.
     */
    static int resolveToolbarTheme(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references, so resourceId is the final style and not an
        // attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Reads the text colours of the theme style and returns the style, for primaryTextColor and
     * secondaryTextColor.
     */
    static int resolveThemeStyle(Context context, int theme) {
        TypedArray values = context.obtainStyledAttributes(theme, TEXT_COLORS);
        // White when the style has no primary text colour.
        primaryColors.put(theme, values.getColor(0, Color.WHITE));
        // Without this check, a style with no secondary colour would store 0 instead of falling
        // back to the active colour.
        if (values.hasValue(1)) {
            secondaryColors.put(theme, values.getColor(1, 0));
        }
        values.recycle();
        return theme;
    }

    /**
     * The active colour: the style's primary text colour (white if it has none).
     */
    static int primaryTextColor(int style) {
        return primaryColors.get(style, Color.WHITE);
    }

    /**
     * The inactive colour: the style's secondary text colour, or the active colour when the style
     * has none.
     */
    static int secondaryTextColor(int style, int active) {
        return secondaryColors.get(style, active);
    }
}
