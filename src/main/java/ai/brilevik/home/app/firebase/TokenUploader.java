/*
 * Keeps the server's copy of this device's FCM token in step with the single locally stored
 * FirebaseToken row. uploadToken posts ANDROID_ID and the stored token to the register endpoint
 * and marks the row sent, so later calls are skipped unless forced. unregister deletes the device
 * on the server, clears the sent flag and drops the login token. Both retry by calling themselves
 * with one fewer retry until the count reaches zero.
 */
package ai.brilevik.home.app.firebase;

import ai.brilevik.home.app.api.ApiClient;
import ai.brilevik.home.app.api.ResponseCallback;
import ai.brilevik.home.app.models.FirebaseToken;
import ai.brilevik.home.app.utils.AppLogger;
import ai.brilevik.home.app.utils.AppPreferences;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenUploader {

    private Context context;

    public TokenUploader(Context context) {
        this.context = context;
    }

    /**
     * retries is the number of attempts left, so unregister(3) makes at most three requests. At
     * zero the login token is cleared anyway, logging the user out even without server
     * confirmation.
     */
    public void unregister(final int retries) {
        if (retries == 0) {
            AppLogger.log("Reaching retry limit, unable to unregister device");
            AppPreferences.getInstance().setLoginToken(null);
            return;
        }

        String url = ApiClient.baseUrl + "/device/unregister/" + getDeviceId();
        ApiClient.getInstance(this.context).sendRequest(url,
                null, ApiClient.METHOD_DELETE,
                new ResponseCallback(this.context) {
                    @Override
                    public void onResponse(ApiClient.ApiResponse response) {
                        if (response != null && response.code == 100) {
                            try {
                                // If the body is not JSON, the exception skips both resets below
                                // and no retry follows.
                                JSONObject resp = new JSONObject(response.body);

                                AppLogger.log("Firebase Token has been successfully deleted, response:" + resp);

                                // Reset sent flag
                                setTokenSent(false);
                                AppPreferences.getInstance().setLoginToken(null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            AppLogger.log("Could not upload Firebase token, try again");
                            unregister(retries - 1);
                        }
                    }
                });
    }

    /**
     * force sends even when the row is already marked sent; retries counts attempts left, so
     * uploadToken(false, 3) makes at most three requests and returns at once if the token was
     * already sent.
     */
    public void uploadToken(final boolean force, final int retries) {
        if (isTokenSent() && !force) {
            return;
        }

        if (retries == 0) {
            AppLogger.log("Reaching retry limit, unable to upload Firebase token");
            return;
        }

        try {
            JSONObject jsonPost = new JSONObject();
            jsonPost.put("device_id", getDeviceId());
            // JSONObject.put with a null value leaves the key absent, which the has check below
            // relies on.
            jsonPost.put("token", getStoredToken());
            // No token yet: the refresh callback stores it unsent, and a later upload sends it
            if (!jsonPost.has("token")) {
                return;
            }

            ApiClient.getInstance(this.context).postJson(
                    ApiClient.baseUrl + "/device/register",
                    jsonPost,
                    new ResponseCallback(this.context) {
                        // Empty, so this upload replaces whatever the base callback does for
                        // errors with nothing.
                        @Override
                        public void showErrors(ApiClient.ApiResponse response) {
                            return;
                        }
                        @Override
                        public void onResponse(ApiClient.ApiResponse response) {
                            if (response != null && response.code == 100) {
                                try {
                                    // Marked before parsing, so the flag is set even if the body
                                    // is not valid JSON.
                                    setTokenSent(true);
                                    JSONObject resp = new JSONObject(response.body);
                                    AppLogger.log("Firebase Token has been successfully uploaded, response:" + resp);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                AppLogger.log("Could not upload Firebase token, try again");
                                uploadToken(force, retries - 1);
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null only when no row exists and FirebaseInstanceId has no token yet; otherwise it
     * returns the first row's token, creating that row unsent first if needed.
     */
    private String getStoredToken() {
        if (FirebaseToken.listAll(FirebaseToken.class).size() == 0) {
            // No token stored yet (the refresh callback may never have run), so request one now
            String firebaseToken = FirebaseInstanceId.getInstance().getToken();
            AppLogger.debug("No Firebase Token found, requesting a new Firebase Token: " + firebaseToken);
            if (firebaseToken == null) {
                return null;
            }

            FirebaseToken tokenEntry = new FirebaseToken();
            tokenEntry.setSent(false);
            tokenEntry.setToken(firebaseToken);
            tokenEntry.save();
        }

        return FirebaseToken.listAll(FirebaseToken.class).get(0).getToken();
    }

    /**
     * The same ANDROID_ID goes into the register payload and the unregister URL, so both calls
     * name the same device.
     */
    private String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * With no row the token counts as unsent, so uploadToken goes on and tries to create one.
     */
    private boolean isTokenSent() {
        if (FirebaseToken.listAll(FirebaseToken.class).size() == 0) {
            return false;
        }
        return FirebaseToken.listAll(FirebaseToken.class).get(0).getSent();
    }

    /**
     * Only the first row is updated, which matches the single row FirebaseTokenService keeps.
     */
    private void setTokenSent(boolean status) {
        if (FirebaseToken.listAll(FirebaseToken.class).size() == 0) {
            Log.w("FirebaseUtil", "Could not set sending status of Firebase Token");
        } else {
            FirebaseToken tokenEntry = FirebaseToken.listAll(FirebaseToken.class).get(0);
            tokenEntry.setSent(status);
            tokenEntry.save();
        }
    }
}
