/*
 * Bridges Android's SMS User Consent flow to JavaScript. startWatch registers a receiver for the
 * retrieval broadcast, asks the Play services client to begin listening, and keeps its call
 * pending. When a matching SMS arrives, the receiver launches the consent screen tied to that
 * call, and onConsentResult resolves it with the message text or a cancelled flag while also
 * emitting an event. Timeouts, errors, stopWatch and destruction all pass through
 * stopWatchInternal, which unregisters the receiver and settles any call still pending.
 * pendingCall and smsReceiver are the shared state, so only one watch is live at a time.
 */
package ir.dorlerex.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

@CapacitorPlugin(name = "SmsUserConsent")
public class SmsUserConsentPlugin extends Plugin {

    private static final String ACTION_SMS_RETRIEVED = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    private static final String SMS_SENDER_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND";

    private BroadcastReceiver smsReceiver;
    /**
     * Held open from startWatch until consent, timeout, error or stop settles it; each path clears
     * it when settling, so none of them settles the same call twice.
     */
    private PluginCall pendingCall;

    @PluginMethod
    public void startWatch(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity not available");
            return;
        }

        // 因持有單次 PluginCall，每次 startWatch 先清理舊 receiver / pending call。
        stopWatchInternal();
        // Assigned only after stopWatchInternal, so the previous watch's call, not this one,
        // receives the stopped result.
        pendingCall = call;

        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!ACTION_SMS_RETRIEVED.equals(intent.getAction())) {
                    return;
                }
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    notifyError("Missing SMS extras");
                    return;
                }
                Status smsStatus;
                // API 33 and later use the typed getParcelable; older versions need the deprecated
                // untyped form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    smsStatus = extras.getParcelable("com.google.android.gms.auth.api.phone.EXTRA_STATUS", Status.class);
                } else {
                    smsStatus = extras.getParcelable("com.google.android.gms.auth.api.phone.EXTRA_STATUS");
                }
                if (smsStatus == null) {
                    notifyError("Missing SMS status");
                    return;
                }
                // SUCCESS opens the consent screen, TIMEOUT resolves with a timeout flag, and any
                // other code rejects with the numeric code in the message.
                switch (smsStatus.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        Intent consentIntent;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            consentIntent = extras.getParcelable("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT", Intent.class);
                        } else {
                            consentIntent = extras.getParcelable("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT");
                        }
                        if (consentIntent == null) {
                            notifyError("Missing consent intent");
                            break;
                        }
                        // If the call was already settled there is nothing to deliver the activity
                        // result to, so the consent screen is not shown.
                        if (pendingCall != null) {
                            try {
                                // The receiver stays registered here; onConsentResult unregisters
                                // it once the screen returns.
                                startActivityForResult(pendingCall, consentIntent, "onConsentResult");
                            } catch (Exception e) {
                                notifyError(e.getMessage() != null ? e.getMessage() : "Failed to show consent dialog");
                            }
                        }
                        break;
                    case CommonStatusCodes.TIMEOUT:
                        notifyTimeout();
                        break;
                    default:
                        notifyError("SMS consent status: " + smsStatus.getStatusCode());
                        break;
                }
            }
        };

        // Only broadcasters holding the Play services send permission are accepted; on API 33 and
        // later the exported flag must be passed explicitly because the broadcast comes from
        // another app.
        IntentFilter filter = new IntentFilter(ACTION_SMS_RETRIEVED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(
                smsReceiver,
                filter,
                SMS_SENDER_PERMISSION,
                null,
                Context.RECEIVER_EXPORTED
            );
        } else {
            activity.registerReceiver(smsReceiver, filter, SMS_SENDER_PERMISSION, null);
        }

        SmsRetrieverClient client = SmsRetriever.getClient(activity);
        // The receiver is registered before listening starts so an early broadcast is not missed;
        // a null sender means any sender's message qualifies, and a start failure rejects the
        // pending call and tears the watch down.
        client
            .startSmsUserConsent(null)
            .addOnSuccessListener(v -> { /* started */ })
            .addOnFailureListener(e -> notifyError(e.getMessage() != null ? e.getMessage() : "Failed to start SMS user consent"));
    }

    @PluginMethod
    public void stopWatch(PluginCall call) {
        // Any watch still pending resolves with stopped true, and this call resolves the same way.
        stopWatchInternal();
        JSObject ret = new JSObject();
        ret.put("stopped", true);
        call.resolve(ret);
    }

    @ActivityCallback
    private void onConsentResult(PluginCall call, ActivityResult result) {
        stopReceiverOnly();
        // 已由 Capacitor 交付完 activity result，釋放對 PluginCall 的引用。
        pendingCall = null;
        // Only RESULT_OK with data counts as consent; a denial or back press yields cancelled, and
        // a missing message extra is sent as an empty string.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            String message = result.getData().getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
            JSObject ret = new JSObject();
            ret.put("message", message != null ? message : "");
            notifyListeners("smsReceived", ret);
            if (call != null) {
                call.resolve(ret);
            }
        } else {
            JSObject ret = new JSObject();
            ret.put("cancelled", true);
            notifyListeners("smsConsentCancelled", ret);
            if (call != null) {
                call.resolve(ret);
            }
        }
    }

    /**
     * A timeout resolves rather than rejects, and the call is cleared first so the following
     * stopWatchInternal only unregisters the receiver.
     */
    private void notifyTimeout() {
        JSObject ret = new JSObject();
        ret.put("timeout", true);
        notifyListeners("smsTimeout", ret);
        if (pendingCall != null) {
            pendingCall.resolve(ret);
            pendingCall = null;
        }
        stopWatchInternal();
    }

    /**
     * Rejects the pending call and emits smsError, then clears the call so stopWatchInternal does
     * not also resolve it.
     */
    private void notifyError(String message) {
        notifyListeners("smsError", new JSObject().put("message", message));
        if (pendingCall != null) {
            pendingCall.reject(message);
            pendingCall = null;
        }
        stopWatchInternal();
    }

    private void stopWatchInternal() {
        stopReceiverOnly();
        if (pendingCall != null) {
            // Cleared before resolving, so a re-entrant stop cannot settle the same call twice.
            PluginCall c = pendingCall;
            pendingCall = null;
            JSObject ret = new JSObject();
            ret.put("stopped", true);
            c.resolve(ret);
        }
    }

    private void stopReceiverOnly() {
        Activity activity = getActivity();
        if (smsReceiver != null && activity != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; ignoring it makes repeated stops harmless, and the field is nulled even
            // when no activity exists.
            try {
                activity.unregisterReceiver(smsReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        smsReceiver = null;
    }

    @Override
    protected void handleOnDestroy() {
        // Releases the receiver and settles any pending call before the plugin is torn down.
        stopWatchInternal();
        super.handleOnDestroy();
    }
}
