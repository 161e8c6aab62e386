/*
 * Launches the app through Page and checks that the bridge holds the four plugins under their
 * names and that the offline banner exists but starts hidden.
 */
package ir.dorlerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsBridgeWithPluginsAndHiddenBanner() throws Exception {
        Page page = new Page();

        for (String plugin : new String[] { "SmsUserConsent", "AppMinimize", "GallerySave", "SystemShare" }) {
            assertNotNull(plugin, page.activity.getBridge().getPlugin(plugin));
        }
        View banner = page.banner();
        assertNotNull(banner);
        assertEquals(View.GONE, banner.getVisibility());
    }
}
