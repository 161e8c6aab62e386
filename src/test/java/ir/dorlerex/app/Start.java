/*
 * Posts the calls one by one and, after each, runs the loopers for about a second before printing.
 * printed counts the scripts shown so far, so each call prints only the bridge's new messages, and
 * started activities are drained from the shadow activity, so each one is printed once.
 */
package ir.dorlerex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import webview.ShadowSystemWebView;

/**
 * Starts the app under Robolectric as Android's launcher does and plays the page's part: each line
 * of the file named by -Dcalls is one call, posted to the bridge as the page posts it. Prints what
 * the bridge sends the page and each activity that the app starts. Run by the README's start
 * command; the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Page page = new Page();
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Blank lines in the calls file are skipped, not posted.
            if (line.isBlank()) continue;
            System.out.println("page -> " + line);
            page.post(line);
            // Some plugins answer from a thread of their own: give them a moment.
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
                page.idle();
                Thread.sleep(10);
            }
            for (; printed < ShadowSystemWebView.scripts.size(); printed++) {
                System.out.println("page <- " + ShadowSystemWebView.scripts.get(printed));
            }
            // A chooser carries the intent it wraps as EXTRA_INTENT, printed below the chooser
            // itself.
            for (Intent started; (started = shadowOf(page.activity).getNextStartedActivity()) != null; ) {
                System.out.println("started " + started.toUri(Intent.URI_INTENT_SCHEME));
                Intent wrapped = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                if (wrapped != null) System.out.println("  wrapping " + wrapped.toUri(Intent.URI_INTENT_SCHEME));
            }
        }
    }
}
