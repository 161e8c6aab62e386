/*
 * Stand-in for the Android System WebView, which Robolectric does not have: a Robolectric shadow
 * of WebView that reports an installed WebView package recent enough for Capacitor and full
 * progress for the page, and keeps every script that the app runs in the page, so that a test or
 * the start can read what the bridge sent the page.
 * Registered in src/test/resources/robolectric.properties.
 */
package webview;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class ShadowSystemWebView extends ShadowWebView {

    /** Every script evaluated in a page, oldest first; whoever launches the app clears it. */
    public static final List<String> scripts = new ArrayList<>();

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        // Reports this fixed package and version whatever is installed, where the platform gives
        // the current WebView provider's package.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0.6099.230";
        return info;
    }

    /** No page loads over time here: a page is always fully loaded, as when its load finished. */
    @Implementation
    protected int getProgress() {
        return 100;
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Records the script, then runs the usual shadow behaviour.
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
