/*
 * Gives every screen the same lifecycle: onCreate takes the subclass's layout, shows Up when a
 * parent screen can be found, logs the screen's type and title, and posts onDelayedAdLoad to the
 * main looper, which onDestroy cancels. Up navigation and ParentChecker both use parentClassName,
 * which keeps the first listed parent name that resolves to an activity declared in this app.
 */
package us.belberen.salvadormaps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout, shows Up when the screen's parent is reachable,
 * and loads the ads again once the default delay has passed.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Milliseconds from onCreate to onDelayedAdLoad.
     */
    public static final long DEFAULT_AD_LOAD_DELAY = 5000;

    private static final String TAG = "AndromoActivity";

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One Runnable instance is kept so onDestroy can remove exactly the callback onCreate posted
     * to the main-looper handler, since removeCallbacks matches by instance.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout goes in first; getSupportActionBar gives null when there is no
        // action bar, so a screen reporting a reachable parent must have one.
        setContentView();
        if (isParentReachable()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Analytics is an outside service; the screen is only written to the log.
        Log.i(TAG, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
        // Posted once per onCreate, so the callback runs 5000 ms after creation unless onDestroy
        // removes it first.
        handler.postDelayed(delayedAdLoad, DEFAULT_AD_LOAD_DELAY);
    }

    @Override
    protected void onDestroy() {
        // Cancels a still-pending ad reload so onDelayedAdLoad does not run on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is shown only when the parent is reachable.
        if (item.getItemId() == android.R.id.home) {
            // Starts the parent by class name in this package; CLEAR_TOP drops screens above an
            // existing copy of the parent, and finish ends this screen either way.
            startActivity(new Intent().setClassName(this, parentClassName(this))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleId) {
        if (isToolbarEnabled()) {
            getSupportActionBar().setTitle(titleId);
        }
    }

    /**
     * Invoked after the default delay has passed. Can be used to load additional non-essential resources.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Order matters: parentClassName takes the first usable entry, and entries must be fully
     * qualified to match getClass().getName().
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Returns the first class in the activity's parent names, other than the activity itself,
     * that is an activity of this app, or null when there is none.
     */
    static String parentClassName(AndromoActivity activity) {
        // Example: for names {own class, A, B} with only B declared, the own name is skipped, A
        // throws NameNotFoundException, and B is returned; the ActivityInfo itself is discarded.
        for (String name : activity.getParentClassNamesArray()) {
            if (!name.equals(activity.getClass().getName())) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app.
                }
            }
        }
        return null;
    }

    /**
     * Tells whether a screen's parent is reachable. One checker is shared by all instances of a
     * screen, so the answer is found once and kept.
     */
    public static class ParentChecker {

        /**
         * Null until the first isReachable call; after that the cached answer is returned whatever
         * activity is passed in.
         */
        private Boolean reachable;

        public boolean isReachable(AndromoActivity activity, String style) {
            if (reachable == null) {
                reachable = parentClassName(activity) != null;
            }
            return reachable;
        }
    }
}
