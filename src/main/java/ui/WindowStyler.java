/*
 * Wraps one Window and sets its status and navigation bar colours, plus whether each bar's icons
 * are drawn for a light background.
 */
package ui;

import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/** Colours of the status and navigation bars, and light or dark bar icons. */
public class WindowStyler {
    private final Window window;

    public WindowStyler(Window window) {
        this.window = window;
    }

    /** A null colour keeps the bar's current one. */
    public void applyBarStyle(Integer statusColor, boolean lightStatus, Integer navigationColor, boolean lightNavigation) {
        if (statusColor != null) {
            window.setStatusBarColor(statusColor);
        }
        if (navigationColor != null) {
            window.setNavigationBarColor(navigationColor);
        }
        // Icon appearance goes through the compat insets controller taken from the decor view.
        // Both appearance flags are always applied, even when neither colour is given.
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(lightStatus);
        controller.setAppearanceLightNavigationBars(lightNavigation);
    }
}
