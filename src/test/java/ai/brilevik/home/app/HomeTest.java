/*
 * Drives the home screen, the mode list, the navigation drawer, session renewal and analytics
 * under Robolectric against StandInServer, whose JSON state a test edits before or while an
 * activity runs and whose request log it checks afterwards. The private helpers read a tile's
 * label and selected background, the server's current mode id and the next started activity.
 * signedInHome signs in, starts HomeActivity and waits for the fifth tile to read Reading, so
 * later assertions see loaded modes. Screens load over the network and keep refreshing while
 * shown, so every check goes through waitFor, idle or explicit looper steps.
 */
package ai.brilevik.home.app;

import ai.brilevik.home.app.models.Scene;
import ai.brilevik.home.app.utils.AnalyticsManager;
import ai.brilevik.home.app.utils.AppPreferences;
import ai.brilevik.home.app.utils.HeartBeatService;
import ai.brilevik.home.standin.StandInServer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.simbio.encryption.Encryption;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Home screen, bottom bar, modes, drawer, session upkeep and analytics. */
public class HomeTest extends AppTestBase {
    /**
     * Milliseconds in a day: 24 × 3600 × 1000 = 86,400,000. The last factor is a long, so the
     * product is computed as a long; login ages below are written as multiples of it.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Each mode tile contains its own home_scene_tv, so the label is looked up inside the given
     * tile rather than by id on the whole activity.
     */
    private String tileText(HomeActivity home, int tile) {
        return ((TextView) home.findViewById(tile).findViewById(R.id.home_scene_tv)).getText().toString();
    }

    /**
     * A tile counts as highlighted only when its icon's background was inflated from
     * home_mode_selected_bg, which the drawable's shadow reports as its source resource.
     */
    private boolean highlighted(HomeActivity home, int tile) {
        View icon = home.findViewById(tile).findViewById(R.id.home_scene_iv);
        return shadowOf(icon.getBackground()).getCreatedFromResId() == R.drawable.home_mode_selected_bg;
    }

    /**
     * Reads modes.current from the server's JSON; optInt gives 0 when the field is absent.
     */
    private int current() {
        return StandInServer.state().optJSONObject("modes").optInt("current");
    }

    /**
     * Takes the next recorded startActivity intent, so each call consumes one and a second call
     * sees the next.
     */
    private String started(HomeActivity home) {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Waiting for the fifth tile's label means the homescreen reply has been drawn, so callers
     * start from the initial state with the first tile current.
     */
    private HomeActivity signedInHome() throws Exception {
        signIn();
        HomeActivity home = start(HomeActivity.class);
        waitFor(() -> "Reading".equals(tileText(home, R.id.home_mode_5)));
        return home;
    }

    @Test
    public void homeShowsModesAndBadgesAndMakesTappedTileCurrent() throws Exception {
        HomeActivity home = signedInHome();
        String[] names = {"Home", "Away", "Relax", "Sleep", "Reading"};
        int[] tiles = {R.id.home_mode_1, R.id.home_mode_2, R.id.home_mode_3, R.id.home_mode_4, R.id.home_mode_5};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], tileText(home, tiles[i]));
            // At the start only the first tile, Home, is highlighted.
            assertEquals(i == 0, highlighted(home, tiles[i]));
        }
        // With five modes, tile 6 is left INVISIBLE and tile 8 is the fixed More entry.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.home_mode_6).getVisibility());
        assertEquals("More", tileText(home, R.id.home_mode_8));
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_ai_badge_view).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_control_badge_view).getVisibility());
        // icons come through ImageLoader, which keeps them in the image_cache folder
        File cache = home.getDir("image_cache", Context.MODE_PRIVATE);
        // getDir creates the folder, so list() is not null; waiting for a file shows that at least
        // one icon was downloaded.
        waitFor(() -> cache.list().length > 0);

        // A tap sends the new mode to the server, so the wait covers both the server's current
        // field and the redrawn highlight.
        home.findViewById(R.id.home_mode_2).performClick();
        waitFor(() -> current() == 2 && highlighted(home, R.id.home_mode_2));
        assertFalse(highlighted(home, R.id.home_mode_1));
        home.findViewById(R.id.home_mode_8).performClick();
        assertEquals(ModesSelectActivity.class.getName(), started(home));

        // the screen refreshes while shown: a change at the server appears by itself
        StandInServer.state().getJSONObject("modes").put("current", 3);
        // Nothing is tapped here, so only the screen's own periodic refresh can move the highlight
        // to tile 3.
        waitFor(() -> highlighted(home, R.id.home_mode_3));
    }

    @Test
    public void bottomBarOpensEnabledPagesAndReport() throws Exception {
        HomeActivity home = signedInHome();
        // The bottom bar appears only after the statistics reply, so the test waits on the bar's
        // visibility before clicking.
        waitFor(() -> ((View) home.findViewById(R.id.home_ai_ll).getParent()).getVisibility() == View.VISIBLE);
        int[] buttons = {R.id.home_ai_ll, R.id.wellness_prefs_rl, R.id.home_control_ll, R.id.preferences_rl, R.id.report_rl};
        Class<?>[] screens = {MonitorActivity.class, WellnessActivity.class, ControlActivity.class, ProfileHomeActivity.class, ReportActivity.class};
        // Buttons and screens are paired by index, and each getNextStartedActivity call consumes
        // the intent from that iteration's click.
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Only the report, index 4, is actually started, to check its action bar title.
            if (i == 4) {
                assertEquals("Sleep report", start(intent).getActionBar().getTitle().toString());
            }
        }
    }

    @Test
    public void enabledPagesFlagsHideDimOrRouteButtons() throws Exception {
        // The flags are changed before sign-in so the first statistics reply carries them:
        // awareness and wellness off hide their buttons, control and preferences off dim them, and
        // report is removed entirely.
        JSONObject pages = StandInServer.state().getJSONObject("statistics").getJSONObject("enabled_pages");
        pages.put("awareness", false).put("wellness", false).put("control", false).put("preferences", false).remove("report");
        // Empty badges leave the AI badge INVISIBLE instead of VISIBLE.
        StandInServer.state().getJSONObject("statistics").put("badges", new JSONObject());
        HomeActivity home = signedInHome();
        waitFor(() -> home.findViewById(R.id.home_ai_ll).getVisibility() == View.GONE);
        assertEquals(View.GONE, home.findViewById(R.id.wellness_prefs_rl).getVisibility());
        // Disabled control and preferences stay on screen at 40% opacity (0.4 ± 0.01) instead of
        // being hidden.
        assertEquals(0.4f, home.findViewById(R.id.home_control_ll).getAlpha(), 0.01);
        assertEquals(0.4f, home.findViewById(R.id.preferences_rl).getAlpha(), 0.01);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.home_ai_badge_view).getVisibility());
        for (int button : new int[] {R.id.home_control_ll, R.id.preferences_rl}) {
            // Clearing earlier toasts makes lastToast return the one this click produced.
            ShadowToast.reset();
            home.findViewById(button).performClick();
            assertEquals("This feature is under development", lastToast());
        }
        // Neither dimmed button started an activity; they only showed the toast.
        assertNull(shadowOf(home).getNextStartedActivity());

        // a control-only account goes to its own home once the flag is known
        pages.put("control_only", true);
        // The flag is changed at the server and picked up by the running home's refresh; only
        // after that does a new HomeActivity redirect.
        waitFor(() -> AppPreferences.getInstance().isControlOnly());
        ActivityController<HomeActivity> controller = setUp(Robolectric.buildActivity(HomeActivity.class));
        assertEquals(ControlHomeActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reportPageKeepsItsOwnFlagAndLeavesPreferencesOn() throws Exception {
        // Only awareness is disabled, so preferences_rl still opens ProfileHomeActivity, and
        // SHOW_REPORT stays true because the report has its own enabled_pages entry.
        StandInServer.state().getJSONObject("statistics").getJSONObject("enabled_pages").put("awareness", false);
        HomeActivity home = signedInHome();
        waitFor(() -> home.findViewById(R.id.home_ai_ll).getVisibility() == View.GONE);
        home.findViewById(R.id.preferences_rl).performClick();
        assertEquals(ProfileHomeActivity.class.getName(), started(home));
        assertTrue(AppPreferences.getInstance().getBooleanFlag("SHOW_REPORT"));
    }

    /**
     * Depth-first search from root for the first TextView with id item_tv whose text equals name,
     * returning null if none matches. The loop condition checks instanceof on every pass, so leaf
     * views skip the loop entirely.
     */
    private View modeTile(View root, String name) {
        if (root instanceof TextView && root.getId() == R.id.item_tv && name.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = modeTile(((ViewGroup) root).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The selected_iv checkmark sits beside the label in the same item, so it is looked up from
     * the label's parent.
     */
    private boolean marked(ModesSelectActivity modes, String name) {
        return ((View) modeTile(modes.getWindow().getDecorView(), name).getParent()).findViewById(R.id.selected_iv).getVisibility() == View.VISIBLE;
    }

    @Test
    public void modesListCategoriesSearchAndSetCurrent() throws Exception {
        signIn();
        ModesSelectActivity modes = start(ModesSelectActivity.class);
        // Waits until Party is drawn, which shows that the mode list has loaded.
        waitFor(() -> shownText(modes).contains("Party"));
        assertEquals("Select mode", modes.getActionBar().getTitle().toString());
        String shown = shownText(modes);
        // Category headings come before their modes in the shown text: Everyday before Home and
        // Activities before Cooking.
        assertTrue(shown.indexOf("Everyday") < shown.indexOf("Home") && shown.indexOf("Activities") < shown.indexOf("Cooking"));
        assertTrue(marked(modes, "Home"));
        assertFalse(marked(modes, "Party"));
        // each tile in its own colour
        assertEquals(0xFF2E8B57, ((ColorDrawable) modeTile(modes.getWindow().getDecorView(), "Home").getBackground()).getColor());
        assertEquals(0xFFB43CC8, ((ColorDrawable) modeTile(modes.getWindow().getDecorView(), "Party").getBackground()).getColor());

        SearchView search = modes.findViewById(R.id.scene_search_view);
        // Typing without submitting leaves the list unfiltered, as Party still being shown proves;
        // the filter applies only when the query is submitted.
        search.setQuery("OOK", false);
        idle();
        assertTrue(shownText(modes).contains("Party"));
        // The submitted query matches regardless of case, so OOK finds Cooking. Categories with no
        // match, such as Everyday, are dropped, and Activities remains as Cooking's heading.
        search.setQuery("OOK", true);
        idle();
        shown = shownText(modes);
        assertTrue(shown.contains("Cooking") && shown.contains("Activities"));
        assertFalse(shown.contains("Party") || shown.contains("Everyday") || shown.contains("Reading"));
        // cleared, the search shows every mode again
        search.setQuery("", false);
        idle();
        assertTrue(shownText(modes).contains("Party"));

        // Clicking the label selects the mode; the wait checks id 6 at the server and the moved
        // checkmark.
        modeTile(modes.getWindow().getDecorView(), "Cooking").performClick();
        waitFor(() -> current() == 6 && marked(modes, "Cooking"));
        assertFalse(marked(modes, "Home"));

        // back home, More shows the current mode, which no tile holds, until a tile is current again
        HomeActivity home = start(HomeActivity.class);
        // Cooking, id 6, has no tile of its own on the home screen, so tile 8 shows its name and
        // carries the highlight.
        waitFor(() -> "Cooking".equals(tileText(home, R.id.home_mode_8)) && highlighted(home, R.id.home_mode_8));
        home.findViewById(R.id.home_mode_1).performClick();
        waitFor(() -> highlighted(home, R.id.home_mode_1));
        assertEquals("More", tileText(home, R.id.home_mode_8));
        assertFalse(highlighted(home, R.id.home_mode_8));
    }

    /**
     * Builds one single-pointer event with the current uptime as both down and event time and
     * dispatches it from the window's root, so normal touch handling, scrolling included, receives
     * it.
     */
    private void touch(View window, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void modesListScrollsToItsLastCategoryWhoseTilesCanBeTapped() throws Exception {
        // five categories and sixteen modes: more than the screen holds
        JSONArray categories = StandInServer.state().getJSONObject("modes").getJSONArray("modes");
        // Ids 20 to 27 add eight modes. A new category starts at ids 20, 23 and 26 (id % 3 == 2),
        // and each mode joins the last category, giving three groups of 3, 3 and 2 modes.
        for (int id = 20; id < 28; id++) {
            if (id % 3 == 2) {
                categories.put(new JSONObject().put("category", "Group " + id).put("modes", new JSONArray()));
            }
            categories.getJSONObject(categories.length() - 1).getJSONArray("modes").put(new JSONObject().put("id", id)
                    .put("name", "Mode " + id).put("background", new JSONArray("[96,112,128]")).put("user_updatable", true));
        }
        signIn();
        ModesSelectActivity modes = start(ModesSelectActivity.class);
        waitFor(() -> shownText(modes).contains("Mode 27"));
        // An extra idle lets layout finish before the tile's size and position are measured.
        idle();
        View window = modes.getWindow().getDecorView();
        View tile = modeTile(window, "Mode 27");
        // Each mode row is 64 dp converted with the display density and rounded, e.g. 128 px at
        // density 2.
        assertEquals(Math.round(64 * modes.getResources().getDisplayMetrics().density), ((View) tile.getParent()).getHeight());
        int[] at = new int[2];
        tile.getLocationOnScreen(at);
        // The tile's top is below the window's bottom, so it starts off screen.
        assertTrue(at[1] > window.getHeight());

        // a drag up brings the last category into view, where a tap makes its mode current
        View list = modes.findViewById(R.id.rvCategories);
        float x = list.getWidth() / 2f;
        // The drag starts 10 px above the bottom and moves up 60 px in each of ten steps, ending
        // 610 px above the bottom, so it travels 600 px.
        touch(window, MotionEvent.ACTION_DOWN, x, window.getHeight() - 10);
        for (int step = 1; step <= 10; step++) {
            touch(window, MotionEvent.ACTION_MOVE, x, window.getHeight() - 10 - step * 60);
        }
        touch(window, MotionEvent.ACTION_UP, x, window.getHeight() - 610);
        idle();
        tile.getLocationOnScreen(at);
        // After the drag the whole tile lies inside the window.
        assertTrue(at[1] + tile.getHeight() <= window.getHeight());
        // The tap lands 10 px inside the tile's top-left corner, at its new on-screen position.
        touch(window, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10);
        touch(window, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10);
        waitFor(() -> current() == 27 && marked(modes, "Mode 27"));
    }

    @Test
    public void drawerOpensFeedbackAndAboutAndLogsOut() throws Exception {
        HomeActivity home = signedInHome();
        // A cached icon is awaited first so the later empty-folder check proves that logout
        // removed it.
        File cache = home.getDir("image_cache", Context.MODE_PRIVATE);
        waitFor(() -> cache.list().length > 0);
        home.findViewById(R.id.nav_feedback).performClick();
        Intent feedback = shadowOf(home).getNextStartedActivity();
        assertEquals("Feedback", start(feedback).getActionBar().getTitle().toString());
        home.findViewById(R.id.nav_about_us).performClick();
        Intent about = shadowOf(home).getNextStartedActivity();
        // About opens a view intent on the site's address instead of an activity of the app.
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals("http://www.homeapp.example", about.getDataString());

        home.findViewById(R.id.nav_logout).performClick();
        // Logout first asks for confirmation in an AlertDialog.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to log out?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // up to the answer only: under Robolectric the home is not paused by the sign-in screen and keeps refreshing
        while (ask.isShowing()) {
            // runOneTask runs one posted task at a time, so stepping stops as soon as the dialog
            // has closed.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Confirming deletes the stored Scene rows and the icon cache, stops HeartBeatService and
        // starts LoginActivity.
        assertEquals(0, Scene.count(Scene.class));
        assertEquals(0, cache.list().length);
        assertEquals(HeartBeatService.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), started(home));
        // Device unregistration and clearing the token happen after the screen change, so both are
        // awaited.
        waitFor(() -> StandInServer.requests().stream().anyMatch(r -> r.startsWith("DELETE /api/v2/device/unregister/")));
        waitFor(() -> AppPreferences.getInstance().getLoginToken() == null);
    }

    @Test
    public void loginOlderThanTwentyDaysSignsInAgainOrLogsOut() throws Exception {
        signIn();
        // The credentials are stored encrypted with LoginActivity's key material, the form
        // HomeActivity decrypts when it signs in again.
        Encryption encryptor = Encryption.getDefault(LoginActivity.botKey, LoginActivity.botSalt, LoginActivity.botKeyBytes);
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.setUsername(encryptor.encryptOrNull(EMAIL));
        prefs.setPassword(encryptor.encryptOrNull(PASSWORD));
        // A 19-day-old login is still accepted: the home loads, and the count of POST
        // /api/authenticate stays at one.
        prefs.setLastLogin(System.currentTimeMillis() - 19 * DAY);
        start(HomeActivity.class);
        waitFor(() -> StandInServer.requests().contains("GET /api/v2/modes/homescreen"));
        assertEquals(1, StandInServer.requests().stream().filter("POST /api/authenticate"::equals).count());

        // A 21-day-old login makes the home sign in again, which moves lastLogin past stale.
        long stale = System.currentTimeMillis() - 21 * DAY;
        prefs.setLastLogin(stale);
        HomeActivity home = start(HomeActivity.class);
        waitFor(() -> prefs.getLastLogin() > stale && "Reading".equals(tileText(home, R.id.home_mode_5)));

        // A wrong stored password makes that repeated sign-in fail, which shows the expiry toast
        // and starts LoginActivity for result.
        prefs.setPassword(encryptor.encryptOrNull("wrong"));
        prefs.setLastLogin(stale);
        HomeActivity loggedOut = start(HomeActivity.class);
        waitFor(() -> ShadowToast.showedToast("Your session has expired. Please sign in again."));
        assertEquals(LoginActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void heartBeatBeatsOrSignsInAgain() throws Exception {
        signIn();
        HeartBeatService service = Robolectric.setupService(HeartBeatService.class);
        // Advancing the main looper by five minutes lets the service's scheduled beat run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitFor(() -> StandInServer.requests().contains("POST /api/v2/heartbeat"));

        Encryption encryptor = Encryption.getDefault(LoginActivity.botKey, LoginActivity.botSalt, LoginActivity.botKeyBytes);
        AppPreferences.getInstance().setUsername(encryptor.encryptOrNull(EMAIL));
        AppPreferences.getInstance().setPassword(encryptor.encryptOrNull(PASSWORD));
        // With a 21-day-old login, the next beat signs in again, and lastLogin ends up less than a
        // day old.
        AppPreferences.getInstance().setLastLogin(System.currentTimeMillis() - 21 * DAY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitFor(() -> StandInServer.requests().contains("POST /api/authenticate")
                && System.currentTimeMillis() - AppPreferences.getInstance().getLastLogin() < DAY);
        service.onDestroy();
    }

    @Test
    public void analyticsGetScreenViewsAndForegroundBackground() throws Exception {
        // loggedEvents is a static list, so it is cleared before this test's events are read.
        FirebaseAnalytics.loggedEvents().clear();
        signIn();
        // setUp brings ModesSelectActivity to the resumed state, which logs the Modes page view
        // and a Foreground event.
        ActivityController<ModesSelectActivity> controller = setUp(Robolectric.buildActivity(ModesSelectActivity.class));
        String events = FirebaseAnalytics.loggedEvents().toString();
        assertTrue(events, events.contains("page=Modes"));
        assertTrue(events, events.contains("event_category=Foreground"));
        // Pausing and stopping the activity logs a Background event.
        controller.pause().stop();
        assertTrue(FirebaseAnalytics.loggedEvents().toString().contains("event_category=Background"));
    }

    @Test
    public void analyticsReadsTheApartmentFromABase64UrlToken() {
        // a JWT's parts are base64url: this payload's holds a "_"
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        // The header and payload are base64url-encoded without padding and the token carries the
        // JWT prefix, as a stored login token does.
        AppPreferences.getInstance().setLoginToken("JWT " + url.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + url.encodeToString("{\"apartment\":\"apt-101\",\"name\":\"Chlo\u00e9\"}".getBytes(StandardCharsets.UTF_8)) + ".c2lnbmF0dXJl");
        // Clearing the singleton makes getInstance read the token just stored.
        AnalyticsManager.instance = null;
        assertEquals("apt-101", AnalyticsManager.getInstance().getApartmentId());
    }
}
