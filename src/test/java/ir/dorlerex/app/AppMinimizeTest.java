/*
 * Posts a minimize call through Page as the page's JavaScript would, then checks that the bridge
 * answered with success and that Robolectric recorded the activity's task as moved to the back.
 */
package ir.dorlerex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppMinimizeTest {

    @Test
    public void minimizeMovesTaskToBack() throws Exception {
        Page page = new Page();

        String id = page.call("AppMinimize", "minimize", "{}");

        assertTrue(page.reply(id).getBoolean("success"));
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
    }
}
