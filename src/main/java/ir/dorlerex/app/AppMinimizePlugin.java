/*
 * Exposes a minimize call to the page through the Capacitor bridge, which sends the app's task to
 * the back, or rejects the call when the plugin has no activity.
 */
package ir.dorlerex.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppMinimize")
public class AppMinimizePlugin extends Plugin {

    @PluginMethod
    public void minimize(PluginCall call) {
        if (getActivity() == null) {
            call.reject("Activity not available");
            return;
        }
        // The task goes to the back as with the home button. The activity is kept, not finished.
        getActivity().moveTaskToBack(true);
        call.resolve();
    }
}
