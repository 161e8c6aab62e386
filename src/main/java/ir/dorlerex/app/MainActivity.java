/*
 * Hosts the Capacitor web app, registers four custom plugins, and shows a red top banner when a
 * page load fails while offline. A web view error seen without connectivity sets `pageFailed`,
 * shows the banner and starts a one-second check loop on the main-thread handler. Each check
 * either reschedules itself or, once online, stops the loop, hides the banner and reloads a failed
 * page. The loop is stopped in `onPause` and restarted in `onResume` while a failure is pending.
 */
package ir.dorlerex.app;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    private static final long CONNECTIVITY_CHECK_INTERVAL_MS = 1000L;

    private LinearLayout offlineBanner;
    private final Handler connectivityHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards against posting `connectivityCheck` twice, which would run two overlapping check
     * chains.
     */
    private boolean pollingConnectivity = false;
    /**
     * Set only by a load error seen while offline, and cleared by an online page load or by the
     * reload.
     */
    private boolean pageFailed = false;

    /**
     * Reposts itself every interval until a check sees validated connectivity.
     */
    private final Runnable connectivityCheck = new Runnable() {
        @Override
        public void run() {
            if (isOnline()) {
                stopConnectivityPolling();
                hideOfflineBanner();
                if (pageFailed) {
                    pageFailed = false;
                    // بارگذاری مجدد صفحه پس از وصل شدن اینترنت
                    getBridge().reload();
                }
            } else {
                connectivityHandler.postDelayed(this, CONNECTIVITY_CHECK_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The splash screen must be installed before `super.onCreate`.
        SplashScreen.installSplashScreen(this);

        // Plugins are registered before `super.onCreate` so the bridge it builds includes them.
        registerPlugin(SmsUserConsentPlugin.class);
        registerPlugin(AppMinimizePlugin.class);
        registerPlugin(GallerySavePlugin.class);
        registerPlugin(SystemSharePlugin.class);
        super.onCreate(savedInstanceState);
        // The content draws behind the system bars, which is why the banner pads by the status bar
        // height.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        createOfflineBanner();

        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onReceivedError(WebView webView) {
                // Errors while online leave the banner hidden and start no polling.
                if (!isOnline()) {
                    pageFailed = true;
                    runOnUiThread(() -> {
                        showOfflineBanner();
                        startConnectivityPolling();
                    });
                }
            }

            @Override
            public void onPageLoaded(WebView webView) {
                runOnUiThread(() -> {
                    // A load that finishes while still offline keeps the banner shown.
                    if (isOnline()) {
                        pageFailed = false;
                        hideOfflineBanner();
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling stopped in onPause is restarted here if the failed load is still unresolved. If
        // the network came back meanwhile, the next check hides the banner and reloads.
        if (pageFailed) {
            showOfflineBanner();
            startConnectivityPolling();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopConnectivityPolling();
    }

    private void createOfflineBanner() {
        offlineBanner = new LinearLayout(this);
        offlineBanner.setOrientation(LinearLayout.HORIZONTAL);
        offlineBanner.setGravity(Gravity.CENTER);
        offlineBanner.setBackgroundColor(Color.parseColor("#C62828"));
        offlineBanner.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int hp = dp(16);
        int vp = dp(10);
        // Top padding is 10 dp plus the status bar height, so the text sits below the status bar
        // the window draws under.
        offlineBanner.setPadding(hp, vp + statusBarHeight(), hp, vp);
        offlineBanner.setElevation(dp(8));
        offlineBanner.setVisibility(View.GONE);

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_wifi_off);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(20), dp(20));
        ip.setMarginEnd(dp(8));
        offlineBanner.addView(icon, ip);

        TextView text = new TextView(this);
        text.setText(R.string.offline_banner_text);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        offlineBanner.addView(text);

        // Overlays the bridge content, pinned to the top edge at full width.
        addContentView(offlineBanner,
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP
            ));
    }

    private void showOfflineBanner() {
        if (offlineBanner != null && offlineBanner.getVisibility() != View.VISIBLE) {
            offlineBanner.setVisibility(View.VISIBLE);
        }
    }

    private void hideOfflineBanner() {
        if (offlineBanner != null && offlineBanner.getVisibility() != View.GONE) {
            offlineBanner.setVisibility(View.GONE);
        }
    }

    private void startConnectivityPolling() {
        // The first check runs one interval later, not immediately.
        if (pollingConnectivity) return;
        pollingConnectivity = true;
        connectivityHandler.postDelayed(connectivityCheck, CONNECTIVITY_CHECK_INTERVAL_MS);
    }

    private void stopConnectivityPolling() {
        pollingConnectivity = false;
        // Cancels any pending check and can be called when no loop is running.
        connectivityHandler.removeCallbacks(connectivityCheck);
    }

    private boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Both INTERNET and VALIDATED are required, so a connected network without verified
        // internet access counts as offline.
        return caps != null
            && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Converts dp to pixels rounded to the nearest integer. At density 2.0, dp(16) gives 32.
     */
    private int dp(int v) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    private int statusBarHeight() {
        // Looks up the system `status_bar_height` dimension and falls back to 0 when it is absent.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
    }
}
