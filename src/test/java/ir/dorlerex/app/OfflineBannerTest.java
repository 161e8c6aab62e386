/*
 * Tests the offline banner and the reload that follows recovery, by faking the active network's
 * capabilities and a failed main-page load. Robolectric's main looper is advanced by hand with
 * seconds(), so any periodic check runs only as far as the test lets time pass. After a failure
 * the test points the WebView at ELSEWHERE, so that a reload of the app URL shows up in loaded().
 * Each test starts offline, as launch sets it.
 */
package ir.dorlerex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OfflineBannerTest {

    /**
     * A URL that the app never loads by itself, so loaded() only returns the app URL after a
     * reload.
     */
    private static final String ELSEWHERE = "about:blank";

    private Page page;
    private Bridge bridge;
    private WebView webView;

    @Before
    public void launch() throws Exception {
        page = new Page();
        bridge = page.activity.getBridge();
        webView = bridge.getWebView();
        online(false);
    }

    /**
     * Online means the active network has both INTERNET and VALIDATED; offline gives it empty
     * capabilities.
     */
    private void online(boolean online) {
        ConnectivityManager cm = page.activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The WebView reports that the main page failed to load, as it does when a host can't be reached. */
    private void failLoad() {
        // The proxy answers getUrl with the app URL and every boolean method, isForMainFrame among
        // them, with true, so the error reads as a main-frame failure of the app page; all other
        // methods give null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { WebResourceRequest.class },
            (proxy, method, args) -> method.getReturnType() == Uri.class ? Uri.parse(bridge.getAppUrl())
                : method.getReturnType() == boolean.class ? Boolean.TRUE : null);
        bridge.getWebViewClient().onReceivedError(webView, request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_INTERNET_DISCONNECTED";
            }
        });
    }

    /**
     * Advances the main looper's clock, running every task that falls due within n seconds.
     */
    private void seconds(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    private int banner() {
        return page.banner().getVisibility();
    }

    /** The URL last loaded in the WebView, after the test pointed it elsewhere. */
    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Offline, three seconds pass with the banner shown and no reload; once online, one second is
     * enough to hide the banner and load the app URL once; three more seconds after pointing
     * elsewhere bring no second reload.
     */
    @Test
    public void failedLoadOfflineShowsBannerUntilOnlineThenReloadsOnce() {
        failLoad();
        assertEquals(View.VISIBLE, banner());
        webView.loadUrl(ELSEWHERE);

        seconds(3);
        assertEquals(View.VISIBLE, banner());
        assertEquals(ELSEWHERE, loaded());

        online(true);
        seconds(1);
        assertEquals(View.GONE, banner());
        assertEquals(bridge.getAppUrl(), loaded());

        webView.loadUrl(ELSEWHERE);
        seconds(3);
        assertEquals(ELSEWHERE, loaded());
    }

    /**
     * A failure while online leaves the banner hidden; offline, a failure shows it and a finished
     * page load does not hide it; online, a finished app-page load hides it.
     */
    @Test
    public void onlineFailedLoadLeavesBannerHiddenAndOnlinePageLoadHidesIt() {
        online(true);
        failLoad();
        assertEquals(View.GONE, banner());

        online(false);
        failLoad();
        bridge.getWebViewClient().onPageFinished(webView, bridge.getAppUrl());
        assertEquals(View.VISIBLE, banner());

        online(true);
        bridge.getWebViewClient().onPageFinished(webView, bridge.getAppUrl());
        assertEquals(View.GONE, banner());
    }

    /**
     * While paused, three online seconds bring neither a reload nor a hidden banner; after resume,
     * one second does both, since the load is still marked as failed.
     */
    @Test
    public void pauseStopsChecksAndResumeRestartsThemWhileLoadFailedEvenOnceOnline() {
        failLoad();
        page.controller.pause();
        webView.loadUrl(ELSEWHERE);

        online(true);
        seconds(3);
        assertEquals(View.VISIBLE, banner());
        assertEquals(ELSEWHERE, loaded());

        page.controller.resume();
        seconds(1);
        assertEquals(View.GONE, banner());
        assertEquals(bridge.getAppUrl(), loaded());
    }
}
