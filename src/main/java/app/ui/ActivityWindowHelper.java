/*
 * Static helpers that take an Activity; findRootView returns null and the other two return without
 * acting.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

public class ActivityWindowHelper {
    public static void setWindowFlag(Activity activity, boolean enabled) {
    }

    public static View findRootView(Activity activity) {
        return null;
    }

    public static void resetWindow(Activity activity) {
    }
}
