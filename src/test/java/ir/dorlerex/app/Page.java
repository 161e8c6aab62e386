/*
 * Launches the app under Robolectric and talks to the Capacitor bridge the way the page would.
 * call builds a bridge message with a fresh callback id and posts it through the WebView's
 * androidBridge interface, and post then runs the loopers. sent and reply read the bridge's
 * answers from the scripts that ShadowSystemWebView records, so every Page must clear that shared
 * list first. The controller is kept for tests that pause and resume the activity.
 */
package ir.dorlerex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import webview.ShadowSystemWebView;

/**
 * The page's part, for the tests and the start: launches the app as Android's launcher does,
 * posts calls to the bridge as the page's JavaScript does, and reads what the bridge sends back.
 */
class Page {

    /**
     * Every answer from the bridge is a script of this form, a call with one JSON argument.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /**
     * Incremented before use, so the first call's id is "1".
     */
    private int callbackIds = 0;

    Page() throws Exception {
        // The list is static and outlives a test, so it must be cleared before a new launch, or
        // sent() would find earlier tests' answers under the same ids.
        ShadowSystemWebView.scripts.clear();
        Context context = RuntimeEnvironment.getApplication();
        // The launcher activity is taken from the manifest, as the home screen would; the cast to
        // MainActivity holds only while the manifest names it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        @SuppressWarnings("unchecked")
        ActivityController<MainActivity> c =
            (ActivityController<MainActivity>) Robolectric.buildActivity(launcher, launch);
        // setup runs the activity through create, start, resume and visible, so the bridge and its
        // WebView exist afterwards.
        controller = c.setup();
        activity = controller.get();
    }

    /** The offline banner: the view over the content that holds the offline text. */
    View banner() {
        // Returns the first direct child of the content view that contains a view with the offline
        // text, or null if none does.
        ViewGroup content = activity.findViewById(android.R.id.content);
        String offline = activity.getString(R.string.offline_banner_text);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            ArrayList<View> found = new ArrayList<>();
            child.findViewsWithText(found, offline, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return child;
        }
        return null;
    }

    /** Posts a call as the page does, and returns its callback id. */
    String call(String pluginId, String methodName, String options) {
        String id = String.valueOf(++callbackIds);
        // options goes into the message as is, so it must be a JSON object literal.
        post("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
            + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        return id;
    }

    void post(String message) {
        // The bridge's message handler is found as the JavaScript interface registered on its
        // WebView under this name.
        MessageHandler bridge = (MessageHandler)
            shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(message);
        idle();
    }

    /** Runs every looper until none has work left. */
    void idle() {
        // Repeats until a full pass finds every looper idle, because work run on one looper may
        // post more to another.
        for (boolean busy = true; busy; ) {
            busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
        }
    }

    /** Everything that the bridge sent the page for this callback id, oldest first. */
    List<JSObject> sent(String callbackId) throws Exception {
        List<JSObject> out = new ArrayList<>();
        for (String script : ShadowSystemWebView.scripts) {
            if (script.startsWith(FROM_NATIVE)) {
                // Cuts the prefix and the closing parenthesis to leave the JSON message.
                JSObject message = new JSObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
                if (callbackId.equals(message.getString("callbackId"))) {
                    out.add(message);
                }
            }
        }
        return out;
    }

    /** The last message for this callback id, waiting up to five seconds for work off the loopers. */
    JSObject reply(String callbackId) throws Exception {
        // Polls every 10 ms, running the loopers each time, so replies from plugin threads get
        // picked up; gives null after about five seconds with no message for the id.
        long end = System.currentTimeMillis() + 5000;
        for (;;) {
            idle();
            List<JSObject> sent = sent(callbackId);
            if (!sent.isEmpty()) return sent.get(sent.size() - 1);
            if (System.currentTimeMillis() > end) return null;
            Thread.sleep(10);
        }
    }
}
