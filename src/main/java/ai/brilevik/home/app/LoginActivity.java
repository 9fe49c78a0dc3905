/*
 * Signs the user in with e-mail and password and reports the outcome to its caller as a result. A
 * successful request stores the token, the sign-in time and the encrypted credentials, then
 * finishes with SUCCESS true. onResume also finishes with success whenever a token is already
 * stored, and Back finishes with SUCCESS false. All three exits use RESULT_OK, so callers must
 * read the SUCCESS extra.
 */
package ai.brilevik.home.app;

import ai.brilevik.home.app.api.ApiClient;
import ai.brilevik.home.app.api.ResponseCallback;
import ai.brilevik.home.app.lighting.ForgotPasswordDialog;
import ai.brilevik.home.app.utils.AnalyticsManager;
import ai.brilevik.home.app.utils.AppPreferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import se.simbio.encryption.Encryption;

/**
 * Sign-in screen, started for a result by HomeActivity: RESULT_OK with SUCCESS true once signed
 * in, SUCCESS false when left with Back. The extras "username" and "password" fill the fields.
 */
public class LoginActivity extends BaseActivity {
    /**
     * Key, salt and iv of the encryptor keeping the stored e-mail and password; HomeActivity and
     * HeartBeatService decrypt them with the same.
     */
    public static String botKey = "brilevik-home-credentials";
    /**
     * The key, salt and byte values must stay exactly the same as those used to decrypt, or
     * credentials stored earlier can no longer be read back.
     */
    public static String botSalt = "brilevik-home-salt";
    public static byte[] botKeyBytes = {68, 47, 22, 41, 126, 110, 74, 45, 118, 92, 12, 33, 23, 64, 108, 6};

    private EditText emailInput;
    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the toolbar by hand instead of calling setUpScreen, so this screen has no title
        // override and no Up arrow.
        setContentView(R.layout.activity_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        emailInput = (EditText) findViewById(R.id.login_email_et);
        passwordInput = (EditText) findViewById(R.id.login_password_et);
        // A missing extra gives null, which leaves the field empty.
        emailInput.setText(getIntent().getStringExtra("username"));
        passwordInput.setText(getIntent().getStringExtra("password"));

        findViewById(R.id.login_sign_in_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read at tap time, so edits made after the screen opens are used.
                login(emailInput.getText().toString(), passwordInput.getText().toString());
            }
        });
        findViewById(R.id.login_forgot_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ForgotPasswordDialog().show(getSupportFragmentManager(), "ForgotPasswordDialog");
            }
        });
    }

    private void login(final String email, final String password) {
        // The spinner stays until the callback runs or building the request fails.
        showLoading();
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("email", email);
            jsonRequest.put("password", password);
            // A failure keeps the screen; ResponseCallback shows the server's error.
            ApiClient.getInstance(this).postJson(ApiClient.authenticateUrl, jsonRequest, new ResponseCallback(this) {
                @Override
                public void onResponse(ApiClient.ApiResponse response) {
                    hideLoading();
                    // Only code 100 signs in. Any other code keeps the screen open with the fields
                    // intact.
                    if (response.code == 100) {
                        try {
                            String token = new JSONObject(response.body).getString("token");
                            AppPreferences.getInstance().setLoginToken(token);
                            // Analytics gets the bare token, so "JWT abc" becomes "abc". The
                            // stored token keeps its prefix.
                            AnalyticsManager.getInstance().parseToken(token.replace("JWT ", ""));
                            // Stored in milliseconds since the epoch.
                            AppPreferences.getInstance().setLastLogin(System.currentTimeMillis());
                            Encryption encryptor = Encryption.getDefault(botKey, botSalt, botKeyBytes);
                            // encryptOrNull gives null instead of throwing, so a failed encryption
                            // stores null for that field.
                            AppPreferences.getInstance().setUsername(encryptor.encryptOrNull(email));
                            AppPreferences.getInstance().setPassword(encryptor.encryptOrNull(password));
                            // finish() follows at once, and onResume would also finish because the
                            // token is now stored.
                            setResult(RESULT_OK, new Intent().putExtra("SUCCESS", true));
                            finish();
                        } catch (JSONException e) {
                            // A body without "token" leaves the user on this screen with the
                            // spinner already hidden.
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // No request was sent, so no callback will hide the spinner.
            hideLoading();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A sign-in stored meanwhile (a login link's own sign-in screen) signs this caller in too.
        if (AppPreferences.getInstance().getLoginToken() != null) {
            setResult(RESULT_OK, new Intent().putExtra("SUCCESS", true));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is used here too, and only SUCCESS false tells the caller the user left.
        setResult(RESULT_OK, new Intent().putExtra("SUCCESS", false));
        finish();
    }
}
