/*
 * Reads the theme resource id the package manager reports for the activity's own component, giving
 * 0 when that component cannot be found.
 */
package us.belberen.salvadormaps;

import android.app.Activity;
import android.content.pm.PackageManager;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Returns the activity's theme resource id, as its manifest entry or the application gives it.
     */
    public static int getThemeId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
