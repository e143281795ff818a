/*
 * Gives the app's screens one shared lifecycle. onCreate calls the subclass's setContentView() and
 * then sets up the support action bar from isToolbarEnabled and isParentReachable. onPostCreate
 * resolves colorPrimary, may tint the status bar, passes the colour to onToolbarSwatchReady and
 * posts onDelayedAdLoad one second later on a Handler. Up goes from onOptionsItemSelected to
 * navigateUp, which uses findParent to pick the first name from getParentClassNamesArray that
 * resolves to an activity of this app. onDestroy removes the posted ad load, so it cannot fire on
 * a finished screen.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every audio screen. onCreate lays out the screen through setContentView(), below
 * the theme's action bar, and shows Up when a parent from getParentClassNamesArray can be reached.
 * After the screen's own onCreate, onToolbarSwatchReady passes the toolbar colour, and
 * onDelayedAdLoad follows a little later.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * One second, in milliseconds, between onPostCreate and the delayed ad load.
     */
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * A Handler built with no arguments binds to the thread that constructs the activity, which is
     * the main thread, so delayedAdLoad runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Kept as a single instance so that onDestroy removes the same callback that onPostCreate
     * posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Answers whether an activity's Up button can reach one of its parents.
     */
    public static class ActivityHelper {
        /**
         * True when style is "material", the action bar style that draws Up, and one of the
         * parent classes is an activity of this app.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // The style is compared first, so for any style other than "material" the package
            // manager is never asked.
            return "material".equals(style) && findParent(activity) != null;
        }
    }

    /**
     * The first parent class that is an activity declared by this app, or null.
     */
    static String findParent(AndromoActivity activity) {
        // A null array means there is no parent, and an empty array also falls through to null
        // below.
        String[] names = activity.getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                // setClassName with a Context targets that context's own package, so only
                // activities of this app can match.
                Intent intent = new Intent().setClassName(activity, name);
                // resolveActivityInfo returns null when no activity with this class name exists,
                // so that name is skipped and the next one is tried in array order.
                if (intent.resolveActivityInfo(activity.getPackageManager(), 0) != null) {
                    return name;
                }
            }
        }
        return null;
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen wants the status bar tinted with the toolbar colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The class names Up may go to, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    /** True for a screen opened from another screen's item: Up then goes back to that screen. */
    protected abstract boolean isDetailActivity();

    /**
     * Decides whether onCreate shows the Up arrow on the action bar.
     */
    protected abstract boolean isParentReachable();

    /**
     * False makes onCreate hide the whole action bar instead of configuring Up.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar colours are known. toolbarColor is the toolbar's colour. textColor
     * is -1, so the screens take the text colours from their toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass lays out its content before the action bar is fetched and configured below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow appears only when isParentReachable answers true; otherwise it is
                // turned off explicitly.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The theme's colorPrimary is the toolbar colour that is passed on below.
        int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        // Window.setStatusBarColor exists only from API 21, so older devices keep the default
        // status bar even when the screen asks for a tint.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        // The text colour is always passed as -1, so each screen takes its text colours from its
        // toolbar theme.
        onToolbarSwatchReady(toolbarColor, -1);
        // The ad load waits one second after creation, and onDestroy removes it if the screen goes
        // first.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /** Loads the ads again once the screen has settled. The screens add their own loads. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes the screen's options menu. hideMenu true keeps the menu from showing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // The menu shows only when the superclass accepts it and hideMenu is false.
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives its Up button.
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A detail screen goes back to the screen that opened it. Any other screen opens its parent
     * on top of the task, clearing what lies above it.
     */
    private void navigateUp() {
        // Detail screens skip the parent lookup, so they only finish and uncover the screen that
        // opened them.
        String parent = isDetailActivity() ? null : findParent(this);
        if (parent != null) {
            Intent intent = new Intent().setClassName(this, parent);
            // CLEAR_TOP with SINGLE_TOP brings an existing parent in the task to the front and
            // removes the screens above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        // finish runs in both branches, so Up always closes this screen, even when no parent
        // resolves.
        finish();
    }

    @Override
    protected void onDestroy() {
        // The pending ad load is removed before super.onDestroy, so it cannot run on a destroyed
        // screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }
}
