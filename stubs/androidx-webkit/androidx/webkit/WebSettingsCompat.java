/*
 * Stand-in for androidx.webkit.WebSettingsCompat (stubs/, see README): the registry serves
 * androidx.webkit only as 1.4.0, which lacks setAlgorithmicDarkeningAllowed. Only the members the
 * app calls are here, each forwarding to the framework's WebSettings of that API level.
 */
package androidx.webkit;

import android.webkit.WebSettings;

public class WebSettingsCompat {

    public static final int FORCE_DARK_OFF = WebSettings.FORCE_DARK_OFF;
    public static final int FORCE_DARK_ON = WebSettings.FORCE_DARK_ON;

    @SuppressWarnings("deprecation")
    public static void setForceDark(WebSettings settings, int forceDarkMode) {
        settings.setForceDark(forceDarkMode);
    }

    public static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
        settings.setAlgorithmicDarkeningAllowed(allow);
    }
}
