package com.mivorio.dev455392.app803231;

import android.content.Context;

/**
 * The app's label, which the now-playing and share texts name (the %1$s of listening_to).
 */
final class AppInfo {
    private AppInfo() {
    }

    /**
     * The string resource of the app's label, kept by the screens as the label to name.
     */
    static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The id must be a valid string resource, such as the one getAppNameRes returned.
     */
    static String getAppName(Context context, int labelRes) {
        return context.getString(labelRes);
    }
}
