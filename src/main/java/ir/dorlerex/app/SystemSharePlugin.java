/*
 * Opens the Android share chooser for plain text from JavaScript, resolving as soon as the chooser
 * is launched rather than when the user picks a target.
 */
package ir.dorlerex.app;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SystemShare")
public class SystemSharePlugin extends Plugin {

    @PluginMethod
    public void shareText(PluginCall call) {
        String text = call.getString("text");
        String title = call.getString("title", "");
        // dialogTitle falls back to the built-in default when the caller omits it.
        String dialogTitle = call.getString("dialogTitle", "\u0627\u0634\u062a\u0631\u0627\u06a9\u200c\u06af\u0630\u0627\u0631\u06cc");
        // Whitespace-only text is rejected like missing text, and accepted text is sent trimmed.
        if (text == null || text.trim().isEmpty()) {
            call.reject("text is required");
            return;
        }
        if (getActivity() == null) {
            call.reject("Activity not available");
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text.trim());
        // A title is attached as the subject only when it is not blank.
        if (title != null && !title.trim().isEmpty()) {
            send.putExtra(Intent.EXTRA_SUBJECT, title.trim());
        }
        Intent chooser = Intent.createChooser(send, dialogTitle);
        getActivity().startActivity(chooser);
        call.resolve();
    }
}
