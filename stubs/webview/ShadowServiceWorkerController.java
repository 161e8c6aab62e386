/*
 * Stand-in for the System WebView's service worker controller, which Robolectric does not have
 * (ServiceWorkerController.getInstance() throws there). No service workers run under Robolectric,
 * so the client that Capacitor sets is dropped.
 * Registered in src/test/resources/robolectric.properties.
 */
package webview;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Gives null here, where the platform's controller returns a settings object.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
