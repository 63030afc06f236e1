/*
 * Stand-in for androidx.webkit.WebViewFeature (stubs/, see README): the registry serves
 * androidx.webkit only as 1.4.0, which lacks ALGORITHMIC_DARKENING. Only the members the app calls
 * are here; a feature is supported where the framework's WebSettings has its call.
 */
package androidx.webkit;

import android.os.Build;

public class WebViewFeature {

    public static final String FORCE_DARK = "FORCE_DARK";
    public static final String ALGORITHMIC_DARKENING = "ALGORITHMIC_DARKENING";

    /**
     * SDK level only; androidx also queries the installed WebView.
     */
    public static boolean isFeatureSupported(String feature) {
        if (FORCE_DARK.equals(feature)) {
            return Build.VERSION.SDK_INT >= 29;
        }
        if (ALGORITHMIC_DARKENING.equals(feature)) {
            return Build.VERSION.SDK_INT >= 33;
        }
        return false;
    }
}
