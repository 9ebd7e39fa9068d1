/*
 * Gives every screen one startup order in onCreate: the connectivity checker gets the application
 * context, the subclass sets its layout, and the layout's toolbar becomes the action bar, with Up
 * shown only when isParentReachable says so. Subclasses answer the abstract hooks that onCreate
 * and other callers ask, and may call setToolbarTitle once the toolbar is set. NavigationHelper is
 * a separate helper that decides Up from the list of screen class names a subclass returns.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base class of the app's screens. It sets up the layout the subclass names, makes the layout's
 * toolbar the action bar and declares the hooks the subclass answers.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * {@inheritDoc}
     * <p/>
     * The connectivity checker gets the application context first, so the subclass can ask it
     * from its own onCreate. Then the subclass sets its layout, and the layout's toolbar becomes
     * the action bar when the subclass enables it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConnectivityChecker.setContext(getApplicationContext());

        // The layout must be set before the toolbar lookup below; run earlier, findViewById would
        // find no toolbar and the action bar would never be set.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout with no view of id toolbar is not an error: the toolbar setup is skipped
            // and nothing else changes.
            if (toolbar != null) {
                // After setSupportActionBar, getSupportActionBar returns the toolbar-backed bar,
                // which is why the Up setting is read just after it.
                setSupportActionBar(toolbar);

                // Up is shown only when there is another screen to go up to.
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Sets the title shown in the action bar. Without an action bar the activity's own title is
     * set.
     *
     * @param resId The string resource of the title.
     */
    protected void setToolbarTitle(int resId) {
        // getSupportActionBar is null when onCreate set no toolbar and the window has no action
        // bar of its own.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Ends the subclass's onCreateOptionsMenu, after it has inflated and set up its own items.
     * <p/>
     * The inflater and the flag are not used: the subclass inflates its menu itself, and nothing
     * in the app says what the flag (always false) would switch, so it is ignored.
     *
     * @return The result of the framework's onCreateOptionsMenu, true to show the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when a delayed ad may be loaded. The subclass loads its ad after calling this.
     */
    public void onDelayedAdLoad() {
        // The base class has no ad of its own to load.
    }

    /**
     * Sets the activity's layout. Called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * @return True for a screen that shows one item in detail.
     */
    protected abstract boolean isDetailActivity();

    /**
     * @return True when the screen colours its window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return True when a parent screen can be reached, so Up is shown.
     */
    protected abstract boolean isParentReachable();

    /**
     * @return The class names (relative to the package) of the app's screens.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * @return The kind of screen, as named for analytics.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * @return The screen's title, as named for analytics.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * @return True when the layout's toolbar should become the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the toolbar's colours once they are known. -1 stands for a colour that is not
     * known.
     *
     * @param backgroundColor The toolbar's background colour.
     * @param foregroundColor The colour of text and icons on the toolbar.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /**
     * Decides whether an activity has a parent screen to go up to.
     */
    public static class NavigationHelper {

        /**
         * A parent is reachable when the activity's list of screens names a class other than the
         * activity's own. With only one screen in the app there is no parent.
         * <p/>
         * The style name (for example "material") does not change the answer.
         *
         * @param activity The activity asking.
         * @param style The navigation style of the app.
         * @return True if another screen can be reached.
         */
        public boolean isParentReachable(Activity activity, String style) {
            // Only an AndromoActivity has a list of screens to look in, so any other activity has
            // no parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }

            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            if (classNames == null) {
                return false;
            }

            // The names are relative to the package, as in activity_000_classes.
            String ownName = activity.getClass().getName();
            // With the trailing dot, package "com.bellaro.Guinea.Pig.Sounds" and list entry
            // "Audio157998" make "com.bellaro.Guinea.Pig.Sounds.Audio157998", which is compared
            // with the activity's full class name.
            String packageName = activity.getPackageName() + ".";
            // The first name that is not the activity's own ends the loop with true; a list
            // holding only the activity's own name, or an empty list, ends with false. So when
            // Audio157998 is the only entry, Audio157998 gets false.
            for (String className : classNames) {
                if (!ownName.equals(packageName + className)) {
                    return true;
                }
            }
            return false;
        }
    }
}
