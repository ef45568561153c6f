package com.mivorio.dev455392.app803231;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the screen sets its layout through {@link #setContentView()}, the
 * base makes the layout's toolbar the action bar, offers up-navigation only to a parent screen
 * that exists, hands the toolbar's colour to the screen and calls {@link #onDelayedAdLoad()} a
 * moment after the screen has started.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * How long after the screen starts its ads are loaded, so they do not hold up the screen.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Made with no looper argument, so it runs delayedAdLoad on the thread that built the
     * activity, the main thread.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen has a parent screen to navigate up to.
     */
    static class ActivityHelper {
        /**
         * True when one of the screen's parent class names names an activity class that exists.
         * The style ("material" on every screen) names the look of the parent wanted; the app
         * has one look, so any existing parent fits.
         */
        boolean isParentReachable(Activity activity, String style) {
            return activity instanceof MivorioActivity
                    && findParentClass(((MivorioActivity) activity).getParentClassNamesArray()) != null;
        }
    }

    /**
     * The first of the names that is an activity class of the app, or null.
     */
    private static Class<?> findParentClass(String[] classNames) {
        for (String name : classNames) {
            try {
                // Needs a fully qualified name; loading the class also initialises it.
                Class<?> parent = Class.forName(name);
                // A class that exists but is not an activity is passed over like a missing one.
                if (Activity.class.isAssignableFrom(parent)) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // not part of this app: try the next name
            }
        }
        return null;
    }

    /**
     * Sets the screen's layout; called from onCreate before the screen looks up its views.
     */
    protected abstract void setContentView();

    /**
     * True for a screen that shows one item of a list screen.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True when the layout has a toolbar (id toolbar) to use as the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * True when the screen colours its window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * True when the up arrow may show, because a parent screen exists.
     */
    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Class names of the screens that may be this screen's parent, in order of preference.
     */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectionState.init(this);
        // The layout must be set before the toolbar is looked up, or findViewById finds no
        // toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // setSupportActionBar has just installed the toolbar, so the action bar is not null
            // here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Once the screen has built its views, hands it the toolbar's background colour as the
     * swatch (-1 when the toolbar has no plain colour).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            Drawable background = findViewById(R.id.toolbar).getBackground();
            // Only a ColorDrawable has one plain colour to hand on; the foreground colour is never
            // known here, so it is always -1.
            onToolbarSwatchReady(background instanceof ColorDrawable
                    ? ((ColorDrawable) background).getColor() : -1, -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted on every start, so the ads load again each time the screen comes back.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onStop() {
        // A screen stopped within the delay never loads its ads.
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    /**
     * The colours the toolbar is drawn in: bgColor for the screen's controls background and
     * fgColor for the icons and text over it; -1 means none. The screens apply them.
     */
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
    }

    /**
     * Called a moment after the screen has started; screens load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        // Without a toolbar there is no action bar, and only the window title is set.
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu: the icons of the menu the screen inflated are drawn in
     * the toolbar theme's text colour, and true shows the menu. The inflater and withBaseItems
     * would add menu items of the base's own, which the app has none of.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        // With no toolbar theme (0) the icons keep their own colours.
        if (toolbarTheme != 0) {
            int color = ThemeUtils.primaryTextColor(ThemeUtils.resolveThemeStyle(this, toolbarTheme));
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() keeps the tint off other drawables loaded from the same resource,
                    // which share their state.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up-navigation goes to the first parent screen that exists.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        Class<?> parent = findParentClass(getParentClassNamesArray());
        // null turns up-navigation off.
        return parent == null ? null : new Intent(this, parent);
    }
}
