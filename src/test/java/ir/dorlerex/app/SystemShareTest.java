/*
 * Tests SystemShare.shareText through Page: a successful share starts a chooser wrapping a
 * text/plain ACTION_SEND, read back from the shadow activity's started activities. Text and title
 * are trimmed, a missing title leaves out the subject and gives the chooser a fixed default title,
 * and blank text is rejected with no activity started.
 */
package ir.dorlerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemShareTest {

    /**
     * Unwraps the send intent from the chooser, failing unless the chooser and send actions and
     * the text/plain type are there.
     */
    private static Intent sent(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send;
    }

    /**
     * Spaces around text and title are removed; the title becomes the subject, and dialogTitle
     * becomes the chooser's title unchanged.
     */
    @Test
    public void shareTextOpensChooserWithTrimmedTextSubjectAndTitle() throws Exception {
        Page page = new Page();

        String id = page.call("SystemShare", "shareText",
            "{\"text\":\"  hello  \",\"title\":\" Subject \",\"dialogTitle\":\"Share via\"}");

        assertTrue(page.reply(id).getBoolean("success"));
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = sent(chooser);
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void withoutTitlesNoSubjectAndDefaultChooserTitle() throws Exception {
        Page page = new Page();

        page.reply(page.call("SystemShare", "shareText", "{\"text\":\"hi\"}"));

        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        // Without dialogTitle the chooser gets this fixed default title.
        assertEquals("\u0627\u0634\u062a\u0631\u0627\u06a9\u200c\u06af\u0630\u0627\u0631\u06cc",
            chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertNull(sent(chooser).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Text that is only spaces is blank once trimmed, so the call is rejected and no chooser is
     * started.
     */
    @Test
    public void blankTextIsRejected() throws Exception {
        Page page = new Page();

        JSObject reply = page.reply(page.call("SystemShare", "shareText", "{\"text\":\"   \"}"));

        assertFalse(reply.getBoolean("success"));
        assertEquals("text is required", reply.getJSObject("error").getString("message"));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }
}
