/*
 * Chooses the title for a screen by its index: index 0 reads the one screen's title string, and
 * every other index falls back to the application's label from the package manager.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.content.Context;

/**
 * Titles of the app's screens, by their index in R.array.activity_000_classes.
 */
public final class ActivityTitles {

    /**
     * Only static use is meant; the private constructor stops instances.
     */
    private ActivityTitles() {
    }

    /**
     * The app has one screen, Audio157998, at index 0, so index 0 gives its title. Any other
     * index (including -1, a screen not in the list) gives the app's name.
     *
     * @param context A context to read the strings from.
     * @param index The screen's index in R.array.activity_000_classes.
     * @return The title.
     */
    public static String getTitle(Context context, int index) {
        if (index == 0) {
            return context.getString(R.string.Audio157998_activity_title);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
