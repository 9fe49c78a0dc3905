/*
 * Covers sign-in, the forgot-password dialog and the login and wellness links, running real
 * activities under Robolectric against StandInServer. A home without a session starts
 * LoginActivity for result with request code 1009. Tests start that intent, fill it through
 * signInWith and pass the login's result back to the home, then check that HeartBeatService
 * starts, modes load and one device is registered. Session data is read through AppPreferences and
 * server calls through StandInServer's request log.
 */
package ai.brilevik.home.app;

import ai.brilevik.home.app.lighting.ForgotPasswordDialog;
import ai.brilevik.home.app.utils.AnalyticsManager;
import ai.brilevik.home.app.utils.AppPreferences;
import ai.brilevik.home.app.utils.HeartBeatService;
import ai.brilevik.home.standin.StandInServer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import se.simbio.encryption.Encryption;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, forgot password and the login / wellness deep links. */
public class LoginTest extends AppTestBase {

    /**
     * Fills both fields and taps sign-in; the reply comes asynchronously, so callers wait for its
     * effect.
     */
    private void signInWith(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email_et)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_et)).setText(password);
        login.findViewById(R.id.login_sign_in_bt).performClick();
    }

    @Test
    public void signInFromHomeStoresSessionAndLoadsHome() throws Exception {
        // started as the README's start does: the manifest's launcher activity
        HomeActivity home = start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // Without a stored session, the home starts LoginActivity for result at once.
        ShadowActivity.IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), forResult.intent.getComponent().getClassName());
        assertEquals(1009, forResult.requestCode);

        LoginActivity login = start(forResult.intent);
        signInWith(login, EMAIL, PASSWORD);
        // A successful sign-in finishes the login screen with RESULT_OK and a SUCCESS extra.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Intent result = shadowOf(login).getResultIntent();
        assertTrue(result.getBooleanExtra("SUCCESS", false));
        AppPreferences prefs = AppPreferences.getInstance();
        assertTrue(prefs.getLoginToken().startsWith("JWT "));
        // lastLogin is set at sign-in, within the last minute.
        assertTrue(System.currentTimeMillis() - prefs.getLastLogin() < 60000);
        // the credentials are kept encrypted, as HomeActivity and HeartBeatService read them
        Encryption encryptor = Encryption.getDefault(LoginActivity.botKey, LoginActivity.botSalt, LoginActivity.botKeyBytes);
        // The stored username is not the plain email but its encrypted form, which decrypts back
        // to it.
        assertNotEquals(EMAIL, prefs.getUsername());
        assertEquals(EMAIL, encryptor.decryptOrNull(prefs.getUsername()));
        assertEquals(PASSWORD, encryptor.decryptOrNull(prefs.getPassword()));

        // Passing the login's result back to the home starts HeartBeatService, loads the modes and
        // registers one device at the server.
        shadowOf(home).receiveResult(forResult.intent, Activity.RESULT_OK, result);
        assertEquals(HeartBeatService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
        waitFor(() -> shownText(home).contains("Reading"));
        waitFor(() -> StandInServer.state().optJSONObject("devices").length() == 1);
    }

    @Test
    public void wrongCredentialsShowServerErrorAndKeepScreen() {
        LoginActivity login = start(LoginActivity.class);
        signInWith(login, EMAIL, "wrong");
        // The toast shows the server's error text; the screen stays open and no token is stored.
        waitFor(() -> "Invalid email or password".equals(lastToast()));
        assertFalse(login.isFinishing());
        assertNull(AppPreferences.getInstance().getLoginToken());
    }

    @Test
    public void backOutOfSignInClosesTheApp() throws Exception {
        HomeActivity home = start(HomeActivity.class);
        ShadowActivity.IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();
        LoginActivity login = start(forResult.intent);
        login.onBackPressed();
        // Back press gives the home the login's own result code and intent, and the home then
        // finishes.
        shadowOf(home).receiveResult(forResult.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertTrue(home.isFinishing());
    }

    @Test
    public void forgotPasswordChecksInputAndSendsEmailOrPhone() {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.login_forgot_tv).performClick();
        idle();
        View dialog = ((ForgotPasswordDialog) login.getFragmentManager().findFragmentByTag("ForgotPasswordDialog")).getView();
        EditText input = dialog.findViewById(R.id.forgot_password_input);
        TextView result = dialog.findViewById(R.id.forgot_password_result);
        View submit = dialog.findViewById(R.id.forgot_password_submit);

        // These three inputs are refused on the device with the same message, and none of them
        // reaches the server.
        for (String bad : new String[] {"resident@example", "555123456", "555-123-4567"}) {
            input.setText(bad);
            submit.performClick();
            assertEquals("Please check your Phone number / Email", result.getText().toString());
        }
        assertFalse(StandInServer.requests().contains("POST /forgot"));

        // An unknown email is sent, and its failure message leaves submit enabled for another try.
        input.setText("nobody@example.com");
        submit.performClick();
        waitFor(() -> login.getString(R.string.forgot_failure).equals(result.getText().toString()));
        assertTrue(submit.isEnabled());

        // A ten-digit number succeeds and hides submit, and it makes the second POST /forgot after
        // the failed email.
        input.setText("5551234567");
        submit.performClick();
        waitFor(() -> result.getText().toString().startsWith("Please check your SMS / Email"));
        assertEquals(View.INVISIBLE, submit.getVisibility());
        assertEquals(2, StandInServer.requests().stream().filter("POST /forgot"::equals).count());
    }

    @Test
    public void forgotPasswordDismissedBeforeTheReplyLeavesSignInOpen() {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.login_forgot_tv).performClick();
        idle();
        ForgotPasswordDialog forgot = (ForgotPasswordDialog) login.getFragmentManager().findFragmentByTag("ForgotPasswordDialog");
        ((EditText) forgot.getView().findViewById(R.id.forgot_password_input)).setText("nobody@example.com");
        forgot.getView().findViewById(R.id.forgot_password_submit).performClick();
        // The dialog is cancelled before the reply arrives; settle then lets the reply come in
        // without closing sign-in.
        forgot.getDialog().cancel();
        idle();
        assertNull(login.getFragmentManager().findFragmentByTag("ForgotPasswordDialog"));
        // the reply arrives once the dialog is gone
        settle();
        assertTrue(StandInServer.requests().contains("POST /forgot"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginLinkOpensFilledSignInWhoseSignInLoadsTheHome() throws Exception {
        // Clearing the singleton makes the apartment id come from this test's sign-in.
        AnalyticsManager.instance = null;
        HomeActivity home = start(link("https://homeapp.example/link?action=login&username=" + EMAIL + "&password=" + PASSWORD));
        ShadowActivity.IntentForResult forResult;
        // Starts recorded for other request codes are skipped until the home's sign-in request,
        // 1009.
        do {
            forResult = shadowOf(home).getNextStartedActivityForResult();
        } while (forResult.requestCode != 1009);
        // The home's sign-in screen is created and then paused, as if covered by the screen the
        // link opens.
        ActivityController<LoginActivity> homeLogin = setUp(Robolectric.buildActivity(LoginActivity.class, forResult.intent));
        homeLogin.pause();
        idle();
        Intent opened;
        // Skips started intents until the one with a username extra, the prefilled sign-in the
        // link opens.
        do {
            opened = shadowOf(home).getNextStartedActivity();
        } while (opened != null && !opened.hasExtra("username"));
        LoginActivity linkLogin = start(opened);
        assertEquals(EMAIL, ((EditText) linkLogin.findViewById(R.id.login_email_et)).getText().toString());
        assertEquals(PASSWORD, ((EditText) linkLogin.findViewById(R.id.login_password_et)).getText().toString());
        linkLogin.findViewById(R.id.login_sign_in_bt).performClick();
        waitFor(linkLogin::isFinishing);

        // back on the sign-in screen the home opened: it hands the stored sign-in to the home
        homeLogin.resume();
        assertTrue(homeLogin.get().isFinishing());
        // The home's sign-in result is delivered through onActivityResult, so the home stays open.
        shadowOf(home).callOnActivityResult(forResult.requestCode, shadowOf(homeLogin.get()).getResultCode(), shadowOf(homeLogin.get()).getResultIntent());
        assertFalse(home.isFinishing());
        assertEquals(HeartBeatService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
        waitFor(() -> StandInServer.state().optJSONObject("devices").length() == 1);
        // The analytics apartment id matches the apartment of the server's signed-in user.
        assertEquals(StandInServer.state().getJSONObject("user").getString("apartment"), AnalyticsManager.getInstance().getApartmentId());
    }

    @Test
    public void wellnessLinkOpensWellness() throws Exception {
        signIn();
        // With a session already stored, the wellness link makes the home start WellnessActivity.
        HomeActivity home = start(link("https://homeapp.example/link?action=wellness"));
        idle();
        assertEquals(WellnessActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
