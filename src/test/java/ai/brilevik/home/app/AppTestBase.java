/*
 * Gives every test a fresh app state and the helpers it uses to drive screens. Before each test
 * the app's singletons are dropped, and StandInServer is started once and reset. setUp and the
 * start methods create activities and record their controllers, which pauseScreens pauses after
 * the test. waitFor and settle run the main looper so that results posted by background work are
 * delivered, and shownText reads what a screen shows as newline-separated text.
 */
package ai.brilevik.home.app;

import ai.brilevik.home.app.api.ApiClient;
import ai.brilevik.home.app.utils.AppPreferences;
import ai.brilevik.home.app.utils.SceneManager;
import ai.brilevik.home.app.views.images.ImageLoader;
import ai.brilevik.home.standin.StandInServer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: each test runs against the stand-in server, reset to its seed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String EMAIL = "resident@example.com";
    public static final String PASSWORD = "Secret123";

    /**
     * A new list for each test, since JUnit creates a fresh test-class instance for every test
     * method.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void resetServer() {
        // Dropped so that their next getInstance call builds them against this test's application
        // rather than an earlier one.
        SceneManager.instance = null;
        ImageLoader.instance = null;
        StandInServer.ensureStarted();
        StandInServer.reset();
        ApiClient.instance = null;
        // ApiClient is rebuilt the same way, against this test's application.
        ApiClient.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Pauses the screens a test started: their refresh timers run on real threads. */
    @After
    public void pauseScreens() {
        for (ActivityController<?> screen : screens) {
            // Only resumed screens are paused, so a screen the test already paused is skipped.
            if (screen.get().isResumed()) {
                screen.pause();
            }
        }
    }

    /** Signs in at the stand-in and stores the token and the login time, as LoginActivity does. */
    public String signIn() throws Exception {
        // The server address comes from the brilevik.server system property, and this request goes
        // to it directly, outside the app's own client.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("brilevik.server") + "/api/authenticate").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("email", EMAIL).put("password", PASSWORD).toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body; a non-2xx reply makes getInputStream throw, which fails the test.
            String token = new JSONObject(scanner.useDelimiter("\\A").next()).getString("token");
            AppPreferences.getInstance().setLoginToken(token);
            AppPreferences.getInstance().setLastLogin(System.currentTimeMillis());
            return token;
        }
    }

    /** A server of the test's own on 127.0.0.1 answering every request with body; it adds each request's query to queries. */
    public HttpServer answering(String body, List<String> queries) throws IOException {
        // Port 0 lets the system choose a free port, which callers read back through getAddress; a
        // backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getRawQuery is null for a request without a query string, so the list can hold null
            // entries.
            queries.add(exchange.getRequestURI().getRawQuery());
            byte[] out = body.getBytes("UTF-8");
            // Every path gets status 200, with the exact body length sent as the content length.
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return server;
    }

    /** Runs the main looper until the condition holds; fails after twenty seconds. */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idles before each check so that results posted to the main looper by background
            // threads are delivered, and sleeps 20 ms between checks to give those threads time; a
            // condition that is already true returns after a single idle.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the wait goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met within 20 s");
    }

    /** Requests run one after another: once a marker task has run, every queued request has answered. */
    public void settle() {
        AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this marker runs only
        // after every task queued before it; tasks on THREAD_POOL_EXECUTOR, such as ImageLoader's,
        // are not waited for.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        // The last request's completion callback may have been posted just before the marker ran,
        // and this idle delivers it.
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public <T extends Activity> ActivityController<T> setUp(ActivityController<T> screen) {
        // setup() takes the activity through create, start, post-create and resume and makes it
        // visible; the controller is recorded so pauseScreens can pause it later.
        screens.add(screen.setup());
        return screen;
    }

    public <T extends Activity> T start(Class<T> activityClass) {
        return setUp(Robolectric.buildActivity(activityClass)).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        // Needs an Intent that names its class; one without a component throws here, which is why
        // link sets the class explicitly.
        return setUp(Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)).get();
    }

    /** A link as a browser hands it on: the Intent names no class, the manifest picks the activity. */
    public Intent link(String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // MATCH_DEFAULT_ONLY keeps only activities whose filter has the DEFAULT category; for a
        // link that nothing resolves, resolveActivity returns null.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        return view.setClassName(target.packageName, target.name);
    }

    /** The texts of all TextViews shown in the activity's window, one a line. */
    public String shownText(Activity activity) {
        return shownText(activity.getWindow().getDecorView());
    }

    public String shownText(View view) {
        StringBuilder text = new StringBuilder();
        collectText(view, text);
        return text.toString();
    }

    private void collectText(View view, StringBuilder text) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts add no line; buttons, check boxes and edit fields are TextViews too, so
        // their labels and contents appear, each parent before its children, depth first in child
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    public String lastToast() {
        // Null when no toast has been shown since the last reset.
        return ShadowToast.getTextOfLatestToast();
    }
}
