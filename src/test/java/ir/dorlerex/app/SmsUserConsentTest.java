/*
 * Tests the SmsUserConsent plugin by playing Play services' part: granting the sender's
 * permission, sending the SMS_RETRIEVED broadcast and returning the consent screen's result. Each
 * test begins with a pending startWatch whose callback id is in watch. Once a watch is settled it
 * is not answered again, so tests that go on start a new one and store its id. Listeners added
 * with addListener receive event messages under their own callback ids.
 */
package ir.dorlerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsUserConsentTest {

    private Page page;
    /**
     * Callback id of the startWatch call that is currently pending.
     */
    private String watch;

    @Before
    public void startWatch() throws Exception {
        page = new Page();
        // Play services, the broadcast's sender, holds this permission.
        shadowOf(page.activity.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        watch = page.call("SmsUserConsent", "startWatch", "{}");
    }

    /**
     * Returns the listener's callback id, under which the event's data arrive.
     */
    private String listen(String eventName) {
        return page.call("SmsUserConsent", "addListener", "{\"eventName\":\"" + eventName + "\"}");
    }

    /** What Play services broadcasts once an SMS arrives or the wait ends. */
    private void broadcast(Bundle extras) {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Null extras leave the intent with no extras at all, the case the plugin rejects as
        // missing extras.
        if (extras != null) intent.putExtras(extras);
        page.activity.sendBroadcast(intent);
        page.idle();
    }

    private static Bundle status(int code) {
        Bundle extras = new Bundle();
        extras.putParcelable(SmsRetriever.EXTRA_STATUS, new Status(code));
        return extras;
    }

    /** An SMS arrives: returns the consent screen that the app opened. */
    private Intent smsArrives() {
        Bundle extras = status(CommonStatusCodes.SUCCESS);
        // The action "consent" marks the intent, so the test can tell the screen the app started.
        extras.putParcelable(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("consent"));
        broadcast(extras);
        // The plugin must start the consent intent for a result, or this finds nothing.
        return shadowOf(page.activity).getNextStartedActivityForResult().intent;
    }

    private void consent(Intent screen, int resultCode, Intent data) {
        // Delivers the result to the activity as if the consent screen had closed with it.
        shadowOf(page.activity).receiveResult(screen, resultCode, data);
        page.idle();
    }

    private JSObject data(String callbackId) throws Exception {
        JSObject reply = page.reply(callbackId);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSObject("data");
    }

    /**
     * Consent with RESULT_OK and the SMS text resolves the watch with the message and sends the
     * same message to the smsReceived listener.
     */
    @Test
    public void allowedSmsResolvesWithMessageAndFiresSmsReceived() throws Exception {
        String listener = listen("smsReceived");

        Intent screen = smsArrives();
        assertEquals("consent", screen.getAction());
        consent(screen, Activity.RESULT_OK, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "code 1234"));

        assertEquals("code 1234", data(watch).getString("message"));
        assertEquals("code 1234", data(listener).getString("message"));
    }

    /**
     * RESULT_CANCELED with no data resolves with cancelled true; a TIMEOUT status in a new watch
     * resolves with timeout true instead of rejecting.
     */
    @Test
    public void deniedConsentResolvesCancelledAndTimeoutResolvesTimeout() throws Exception {
        consent(smsArrives(), Activity.RESULT_CANCELED, null);
        assertTrue(data(watch).getBoolean("cancelled"));

        watch = page.call("SmsUserConsent", "startWatch", "{}");
        broadcast(status(CommonStatusCodes.TIMEOUT));
        assertTrue(data(watch).getBoolean("timeout"));
    }

    /**
     * Each bad broadcast rejects the pending watch and sends the same message to the smsError
     * listener; the message for an error status carries its numeric code.
     */
    @Test
    public void badBroadcastsRejectAndFireSmsError() throws Exception {
        String listener = listen("smsError");
        Object[][] cases = {
            { null, "Missing SMS extras" },
            { new Bundle(), "Missing SMS status" },
            { status(CommonStatusCodes.ERROR), "SMS consent status: " + CommonStatusCodes.ERROR },
        };
        for (Object[] c : cases) {
            broadcast((Bundle) c[0]);
            JSObject reply = page.reply(watch);
            assertFalse(reply.getBoolean("success"));
            assertEquals(c[1], reply.getJSObject("error").getString("message"));
            assertEquals(c[1], data(listener).getString("message"));
            // The rejection settled the watch, so the next case needs a new one.
            watch = page.call("SmsUserConsent", "startWatch", "{}");
        }
    }

    /**
     * A second startWatch settles the first with stopped; stopWatch settles the pending second and
     * resolves its own call with stopped as well.
     */
    @Test
    public void newWatchAndStopWatchSettleThePendingWatchAsStopped() throws Exception {
        String second = page.call("SmsUserConsent", "startWatch", "{}");
        assertTrue(data(watch).getBoolean("stopped"));

        String stop = page.call("SmsUserConsent", "stopWatch", "{}");
        assertTrue(data(second).getBoolean("stopped"));
        assertTrue(data(stop).getBoolean("stopped"));
    }
}
