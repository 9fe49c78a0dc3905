/*
 * Background service that, every five minutes while it exists, either calls the heartbeat endpoint
 * or logs in again to save a fresh token. The Handler is made in onCreate, so runs happen on the
 * main thread. The Runnable posts itself again after each run, and onDestroy removes it. The
 * stored last-login time picks the branch; a successful re-login updates that time and the token,
 * which sends later runs back to the heartbeat branch.
 */
package ai.brilevik.home.app.utils;

import ai.brilevik.home.app.LoginActivity;
import ai.brilevik.home.app.api.ApiClient;
import ai.brilevik.home.app.api.ResponseCallback;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import se.simbio.encryption.Encryption;

public class HeartBeatService extends Service {
    private Handler  heartbeatHandler;
    private Runnable heartbeatRunnable;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.debug("HeartBeat service Start");

        heartbeatHandler = new Handler();
        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                runHeartbeat();
                // 60 * 5 * 1000 is 300,000 ms; posting again after each run keeps the cycle going
                // until onDestroy.
                heartbeatHandler.postDelayed(heartbeatRunnable, 60 * 5 * 1000);
            }
        };
        // The first run comes five minutes after creation, not at once.
        heartbeatHandler.postDelayed(heartbeatRunnable, 60 * 5 * 1000);
    }

    private void runHeartbeat() {
        // The 20-day window is 1,728,000,000 ms. A stored last login of 0, the default when none
        // was saved, always takes the re-login branch.
        AppLogger.log("HeartBeatServiceHEART BEAT");
        // Re-authenticate once the last login is older than 20 days
        if (System.currentTimeMillis() - AppPreferences.getInstance().getLastLogin() < (1000L * 3600 * 24 * 20)) {
            ApiClient.getInstance(HeartBeatService.this).postJson(
                    ApiClient.baseUrl + "/heartbeat", new JSONObject(), new ResponseCallback(HeartBeatService.this) {
                        @Override
                        public void onResponse(ApiClient.ApiResponse response) {
                            AppLogger.log("HeartBeatServiceresponse" + response.body);
                        }
                    });
        } else {
            // The stored username and password are decrypted with LoginActivity's key, salt and
            // bytes. A failed decryption yields null, and JSONObject.put with a null value leaves
            // that key out.
            Encryption cryptor = Encryption.getDefault(LoginActivity.botKey, LoginActivity.botSalt, LoginActivity.botKeyBytes);
            String username = cryptor.decryptOrNull(AppPreferences.getInstance().getUsername());
            String password = cryptor.decryptOrNull(AppPreferences.getInstance().getPassword());
            try {
                JSONObject params = new JSONObject();
                params.put("email", username);
                params.put("password", password);
                AppLogger.debug("username : " + username);

                ApiClient.getInstance(this).postJson(ApiClient.authenticateUrl, params, new ResponseCallback(HeartBeatService.this) {
                    @Override
                    public void onResponse(ApiClient.ApiResponse response) {
                        if (response != null) {
                            AppLogger.debug("Login Response:");
                            AppLogger.debug(response.body);
                        } else {
                            AppLogger.log("Login Response: null");
                        }
                        // The token and login time are saved only for code 100 with "success" true
                        // in the body, which restarts the 20-day window.
                        if (response != null && response.code == 100) {
                            AppLogger.log("Login Response: Success");
                            try {
                                JSONObject info = new JSONObject(response.body);
                                if (info.has("success") && info.getBoolean("success")) {
                                    AppPreferences.getInstance().setLoginToken(info.getString("token"));
                                    AppPreferences.getInstance().setLastLogin(System.currentTimeMillis());
                                }
                            } catch (JSONException e) {
                                AppLogger.log(e.getMessage());
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                AppLogger.log(e.getMessage());
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY, the system does not recreate the service after killing its
        // process until it is started again.
        return Service.START_NOT_STICKY;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.log("HeartBeatServiceonDestroy");
        heartbeatHandler.removeCallbacks(heartbeatRunnable);
    }
}
