/*
 * Receives FCM token refreshes and replaces the locally stored token row with the new value marked
 * unsent, leaving the upload to TokenUploader, which sends a row whose sent flag is false.
 */
package ai.brilevik.home.app.firebase;

import ai.brilevik.home.app.models.FirebaseToken;
import ai.brilevik.home.app.utils.AppLogger;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseTokenService extends FirebaseInstanceIdService {
    public FirebaseTokenService() {
    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AppLogger.debug("Firebase Refreshed token: " + refreshedToken);

        // Cache the new token, marked as not sent yet
        FirebaseToken.deleteAll(FirebaseToken.class);
        FirebaseToken tokenEntry = new FirebaseToken();
        tokenEntry.setToken(refreshedToken);
        tokenEntry.setSent(false);
        tokenEntry.save();
    }
}
