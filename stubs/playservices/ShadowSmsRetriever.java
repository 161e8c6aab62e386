/*
 * Stand-in for the Google Play services app, which Robolectric does not have: a Robolectric shadow
 * of SmsRetriever.getClient(Activity) that returns a real SmsRetrieverClient whose requests are
 * accepted, as the device's service does. The SMS_RETRIEVED broadcast and the consent screen's
 * result, which the device would send later, come from the tests.
 * Registered in src/test/resources/robolectric.properties.
 */
package playservices;

import android.app.Activity;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SmsRetriever.class)
public class ShadowSmsRetriever {

    @Implementation
    protected static SmsRetrieverClient getClient(Activity activity) {
        return new SmsRetrieverClient(activity) {
            @Override
            public Task<Void> startSmsRetriever() {
                // The task is done at once and succeeds here, unlike the real client, whose task
                // completes only once Play services answers.
                return Tasks.forResult(null);
            }

            @Override
            public Task<Void> startSmsUserConsent(String senderPhoneNumber) {
                return Tasks.forResult(null);
            }
        };
    }
}
