package theme;

import android.app.Activity;

import de.dordefen.livestream.R;

/**
 * Sets the app's theme on an activity; called before its content view is set.
 */
public class ThemeSetup {
    public static void applyTo(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
