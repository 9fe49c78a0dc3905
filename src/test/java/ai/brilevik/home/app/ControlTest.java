/*
 * Exercises the control screens against StandInServer: the grid of location tiles, the grid's
 * climate card, and the settings fragment that a tile opens. Each test checks both the views and
 * the location records the server holds. open signs in and waits for the first loads, and tap,
 * back and settings move into and out of a location's settings. slide, afterDelay and settle let
 * changes reach the server before its state is read through location and count. controller always
 * holds the screen under test, so helpers find views through it even after a pause and resume
 * cycle.
 */
package ai.brilevik.home.app;

import ai.brilevik.home.app.models.HomeLocation;
import ai.brilevik.home.app.utils.AppPreferences;
import ai.brilevik.home.standin.StandInServer;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Control: the grid of locations, the climate card and a location's settings. */
public class ControlTest extends AppTestBase {

    /**
     * Every settings card id in a fixed order; shownCards reports the visible ones in this order,
     * so expected lists must follow it.
     */
    private static final int[] CARDS = {R.id.light_brightness_cv, R.id.light_binary_cv, R.id.light_color_cv,
            R.id.lighting_color_temp_cv, R.id.shades_cv, R.id.curtains_cv, R.id.fans_cv, R.id.control_climate_cv};

    private ActivityController<? extends ControlActivity> controller;

    private JSONObject location(int id) throws Exception {
        JSONArray locations = StandInServer.state().getJSONArray("locations");
        for (int i = 0; i < locations.length(); i++) {
            if (locations.getJSONObject(i).getInt("id") == id) {
                return locations.getJSONObject(i);
            }
        }
        // Fails the test, rather than returning null, when the server holds no location with that
        // id.
        throw new AssertionError("no location " + id);
    }

    private long count(String request) {
        // Counts logged requests that equal the given method-and-path string exactly.
        return StandInServer.requests().stream().filter(request::equals).count();
    }

    /** Signs in, starts the screen and waits until the colours and both location loads are in. */
    private <T extends ControlActivity> T open(Class<T> type) throws Exception {
        signIn();
        controller = setUp(Robolectric.buildActivity(type));
        // Two location requests mark the end of opening, and settle then lets any other queued
        // request finish too.
        waitFor(() -> count("GET /api/v2/locations") == 2);
        settle();
        return type.cast(controller.get());
    }

    /** Lets every request sent so far finish, then runs its callback. */
    private GridView grid() {
        // Looked up on each call from the current activity, so it still finds the grid after the
        // controller has been paused and resumed.
        return (GridView) controller.get().findViewById(R.id.controls_list_lv);
    }

    private List<String> tiles() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            // Each tile is built fresh through the adapter with no recycled view, so tiles outside
            // the visible area are included too, in adapter order.
            View tile = grid().getAdapter().getView(i, null, grid());
            names.add(((TextView) tile.findViewById(R.id.listitem_room_name_tv)).getText().toString());
        }
        return names;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String climate() {
        return text(controller.get().findViewById(R.id.control_climate_cv), R.id.climate_control_value_tv);
    }

    private String title() {
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getTitle().toString();
    }

    /** Taps the tile of the named location and waits for the settings' reload. */
    private View tap(String name) {
        // The tile's position is its name's index in tiles(); idle runs the fragment change and
        // settle the settings' load.
        grid().performItemClick(null, tiles().indexOf(name), 0);
        idle();
        settle();
        return settings();
    }

    private void back() {
        // Back pops the settings fragment when one is shown; with none shown, it leaves the
        // screen, as the control-only test checks.
        controller.get().onBackPressed();
        idle();
    }

    private View settings() {
        Fragment fragment = controller.get().getFragmentManager().findFragmentByTag("settings");
        // Null once back has removed the fragment tagged settings.
        return fragment == null ? null : fragment.getView();
    }

    private SeekBar seekBar(View root, int id) {
        return (SeekBar) root.findViewById(id);
    }

    private List<Integer> shownCards(View root) {
        List<Integer> shown = new ArrayList<>();
        for (int card : CARDS) {
            if (root.findViewById(card).getVisibility() == View.VISIBLE) {
                shown.add(card);
            }
        }
        return shown;
    }

    /** Lets go of a slider at the given place; returns where it snapped once the server answered. */
    private int slide(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // The listener is called directly, as at the end of a drag, and progress is read only
        // after the server has answered, so it shows where the screen snapped.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        settle();
        return bar.getProgress();
    }

    /** Runs the one-second wait before a temperature is sent, and the request. */
    private void afterDelay() {
        // idleFor moves the paused main looper's clock on by a full second, which runs the delayed
        // send, and settle then waits for its request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }

    @Test
    public void controlScreenShowsLocationsAndSendsTheClimate() throws Exception {
        ControlActivity activity = open(ControlActivity.class);

        // Visible locations sorted by name, the lone thermostat left to the climate card.
        assertEquals(Arrays.asList("Bedroom", "Bedroom Curtains", "Ceiling Fan", "Hallway", "Kitchen Shades",
                "Living Room", "Study"), tiles());
        // The icon arrives through ImageLoader on the thread pool, which settle does not cover, so
        // the test polls for it.
        ImageView icon = (ImageView) grid().getAdapter().getView(0, null, grid()).findViewById(R.id.location_iv);
        waitFor(() -> icon.getDrawable() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.control_climate_cv).getVisibility());
        assertEquals("22.0 C", climate());
        assertTrue(((RadioButton) activity.findViewById(R.id.on_rb)).isChecked());

        // Two taps raise 22 to 24, one degree each, and after the delay a single request carries
        // the final value.
        activity.findViewById(R.id.plus_tv).performClick();
        activity.findViewById(R.id.plus_tv).performClick();
        afterDelay();
        assertEquals("24.0 C", climate());
        assertEquals(24, location(18).getDouble("temperature_display"), 0);
        assertEquals(1, count("POST /api/v2/locations/18/temperature"));

        // Off is sent at once, with no delay to run first.
        activity.findViewById(R.id.off_rb).performClick();
        settle();
        assertEquals("Off", climate());
        assertEquals("off", location(18).getString("thermostat_state"));
    }

    @Test
    public void locationSettingsSendChangesAndBackReturnsToTheGrid() throws Exception {
        ControlActivity activity = open(ControlActivity.class);

        View study = tap("Study");
        assertEquals("Study", title());
        assertEquals(40, seekBar(study, R.id.light_brightness_sb).getProgress());
        // Study is location 14, and 70 stays exactly as sent, so this slider does not snap it.
        assertEquals(70, slide(seekBar(study, R.id.light_brightness_sb), 70));
        assertEquals(70, location(14).getInt("brightness_cont"));
        back();
        assertNull(settings());
        assertEquals("Control", title());

        View bedroom = tap("Bedroom");
        // Bedroom is location 13, whose colour opens as Green.
        assertEquals("Green", text(bedroom, R.id.current_color_tv));
        bedroom.findViewById(R.id.light_color_rl).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        Adapter colors = picker.getListView().getAdapter();
        assertEquals("Warm white, Neutral white, Cool white, Red, Green, Blue",
                colors.getItem(0) + ", " + colors.getItem(1) + ", " + colors.getItem(2) + ", "
                        + colors.getItem(3) + ", " + colors.getItem(4) + ", " + colors.getItem(5));
        // Green, at index 4, is checked when the list opens; picking index 5, Blue, stores 3 at
        // the server and closes the picker.
        assertEquals(4, picker.getListView().getCheckedItemPosition());
        shadowOf(picker.getListView()).performItemClick(5);
        settle();
        assertEquals("Blue", text(bedroom, R.id.current_color_tv));
        assertEquals(3, location(13).getInt("color"));
        assertFalse(picker.isShowing());
        back();

        View curtains = tap("Bedroom Curtains");
        // Bedroom Curtains is location 16; opening it must uncheck close.
        assertTrue(((RadioButton) curtains.findViewById(R.id.curtains_close_rb)).isChecked());
        curtains.findViewById(R.id.curtains_open_rb).performClick();
        settle();
        assertEquals("open", location(16).getString("curtains"));
        assertFalse(((RadioButton) curtains.findViewById(R.id.curtains_close_rb)).isChecked());
        back();

        // Back on the grid, later loads still reach it: a location hidden at the server goes.
        location(11).put("hidden", true);
        // Cycling through stop and start triggers the third location load, which drops Living
        // Room, id 11, and leaves six tiles.
        controller.pause().stop().start().resume();
        waitFor(() -> count("GET /api/v2/locations") == 3 && !tiles().contains("Living Room"));
        assertEquals(6, grid().getCount());
    }

    @Test
    public void controlOnlyAccountsLandOnTheControlScreen() throws Exception {
        // Switched on before sign-in, so the very first statistics load already reports it.
        StandInServer.state().getJSONObject("statistics").getJSONObject("enabled_pages").put("control_only", true);
        signIn();
        ActivityController<HomeActivity> home = setUp(Robolectric.buildActivity(HomeActivity.class));
        // The wait covers both the request and the stored flag, since the flag is written only
        // when the reply is handled.
        waitFor(() -> count("GET /api/v2/user/statistics") > 0 && AppPreferences.getInstance().isControlOnly());
        // Pausing and resuming makes the home screen act on the stored flag.
        home.pause().resume();
        Intent next;
        do {
            next = shadowOf(home.get()).getNextStartedActivity();
        } while (next != null && !next.getComponent().getClassName().equals(ControlHomeActivity.class.getName()));
        assertEquals(ControlHomeActivity.class.getName(), next.getComponent().getClassName());

        // Built with the intent the home screen sent, so any extras it set reach the control
        // screen.
        controller = setUp(Robolectric.buildActivity(ControlHomeActivity.class, next));
        waitFor(() -> grid().getAdapter() != null && grid().getCount() == 7);
        assertEquals("Control", title());
        tap("Hallway");
        // This first back only closes Hallway's settings.
        back();
        assertFalse(controller.get().isFinishing());
        // Back on the grid leaves the app rather than go back to the home screen.
        back();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void settingsShowTheCardsTheLocationsPropertiesCallFor() throws Exception {
        // binary_control added to Living Room and color_temperature added to Bedroom add no card:
        // Living Room still shows only brightness, and Bedroom shows no colour-temperature card.
        location(11).getJSONArray("properties").put("binary_control");
        location(13).getJSONArray("properties").put("color_temperature");
        open(ControlActivity.class);
        Object[][] expected = {
                {"Living Room", Arrays.asList(R.id.light_brightness_cv)},
                {"Hallway", Arrays.asList(R.id.light_binary_cv)},
                {"Bedroom", Arrays.asList(R.id.light_brightness_cv, R.id.light_color_cv)},
                {"Study", Arrays.asList(R.id.light_brightness_cv, R.id.lighting_color_temp_cv)},
                {"Kitchen Shades", Arrays.asList(R.id.shades_cv)},
                {"Bedroom Curtains", Arrays.asList(R.id.curtains_cv)},
                {"Ceiling Fan", Arrays.asList(R.id.fans_cv)},
        };
        for (Object[] row : expected) {
            // The location name serves as the failure message, so a mismatch names its tile.
            assertEquals((String) row[0], row[1], shownCards(tap((String) row[0])));
            back();
        }
    }

    @Test
    public void settingsOfALocationNotStoredLoadItFromTheServer() throws Exception {
        ControlActivity activity = open(ControlActivity.class);
        // Study's stored record, location 14, is removed from the app's local store before it is
        // selected.
        HomeLocation study = HomeLocation.find(HomeLocation.class, "location_id = ?", "14").get(0);
        study.delete();
        // The removed record is still selected, and its settings must come from the server:
        // brightness and colour-temperature cards, brightness 40.
        activity.onLocationSelected(study);
        idle();
        settle();
        assertEquals(Arrays.asList(R.id.light_brightness_cv, R.id.lighting_color_temp_cv), shownCards(settings()));
        assertEquals(40, seekBar(settings(), R.id.light_brightness_sb).getProgress());
    }

    @Test
    public void theClimateCardFollowsTheNumberOfThermostats() throws Exception {
        // Set before opening so that the first load already shows heating.
        location(18).put("thermostat_state", "heating");
        ControlActivity activity = open(ControlActivity.class);

        // One thermostat: the grid's card shows it, animated while heating, and it has no tile.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.control_climate_cv).getVisibility());
        ImageView icon = (ImageView) activity.findViewById(R.id.heating_cooling_iv);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertTrue(((AnimationDrawable) icon.getDrawable()).isRunning());
        assertFalse(tiles().contains("Thermostat"));

        // Two thermostats: the grid lists both and each one's settings carry the climate card.
        StandInServer.state().getJSONArray("locations").put(new JSONObject(location(18).toString())
                .put("id", 19).put("name", "Den thermostat").put("thermostat_state", "cooling"));
        controller.pause().stop().start().resume();
        waitFor(() -> count("GET /api/v2/locations") == 3
                && activity.findViewById(R.id.control_climate_cv).getVisibility() == View.GONE);
        assertTrue(tiles().containsAll(Arrays.asList("Thermostat", "Den Thermostat")));
        View den = tap("Den Thermostat");
        assertEquals(Collections.singletonList(R.id.control_climate_cv), shownCards(den));
        AnimationDrawable cooling = (AnimationDrawable) ((ImageView) den.findViewById(R.id.heating_cooling_iv)).getDrawable();
        assertTrue(cooling.isRunning());
        // Cooling runs the climate_cooling_anim drawable.
        assertEquals(R.drawable.climate_cooling_anim, shadowOf(cooling).getCreatedFromResId());
    }

    @Test
    public void temperatureStaysWithinItsLimits() throws Exception {
        // Starting at 28 with a minimum of 27: plus is refused at 28, the first minus reaches 27,
        // the second is refused, and one request carries 27.
        location(18).put("temperature_display", 28).put("min_temperature", 27);
        ControlActivity activity = open(ControlActivity.class);

        activity.findViewById(R.id.plus_tv).performClick();
        assertEquals("Reached maximum limit", lastToast());
        activity.findViewById(R.id.minus_tv).performClick();
        activity.findViewById(R.id.minus_tv).performClick();
        assertEquals("Reached minimum limit", lastToast());
        afterDelay();
        assertEquals("27.0 C", climate());
        assertEquals(27, location(18).getDouble("temperature_display"), 0);
        assertEquals(1, count("POST /api/v2/locations/18/temperature"));
    }

    @Test
    public void thermostatSettingsSendTheTemperature() throws Exception {
        // A second thermostat turns each thermostat into a tile whose settings hold the climate
        // card.
        StandInServer.state().getJSONArray("locations").put(new JSONObject(location(18).toString())
                .put("id", 19).put("name", "Den thermostat"));
        open(ControlActivity.class);
        View den = tap("Den Thermostat");
        assertEquals("22.0 C", text(den, R.id.climate_control_value_tv));
        // One minus from 22 sends 21 for location 19, and only after the delay.
        den.findViewById(R.id.minus_tv).performClick();
        afterDelay();
        assertEquals("21.0 C", text(den, R.id.climate_control_value_tv));
        assertEquals(21, location(19).getDouble("temperature_display"), 0);
    }

    @Test
    public void slidersSnapToTheStepsTheySend() throws Exception {
        open(ControlActivity.class);

        SeekBar shades = seekBar(tap("Kitchen Shades"), R.id.shades_seekbar);
        assertEquals(50, shades.getProgress());
        // Pairs of released and snapped positions: 14 and 15 show where closed gives way to one
        // quarter, and 64 and 65 where half gives way to three quarters.
        int[][] shadeSteps = {{14, 0}, {15, 25}, {64, 50}, {65, 75}, {85, 100}};
        String[] shadeValues = {"closed", "one_quarter", "half", "three_quarters", "open"};
        for (int i = 0; i < shadeSteps.length; i++) {
            assertEquals(shadeSteps[i][1], slide(shades, shadeSteps[i][0]));
            // Each snap stores its named value at location 15.
            assertEquals(shadeValues[i], location(15).getString("shades"));
        }
        back();

        SeekBar fans = seekBar(tap("Ceiling Fan"), R.id.fans_seekbar);
        assertEquals(33, fans.getProgress());
        // Fan steps are 0, 33, 66 and 100 for off, low, medium and high; 49 snaps to 33 and 50 to
        // 66.
        int[][] fanSteps = {{15, 0}, {49, 33}, {50, 66}, {86, 100}};
        String[] fanValues = {"off", "low", "medium", "high"};
        for (int i = 0; i < fanSteps.length; i++) {
            assertEquals(fanSteps[i][1], slide(fans, fanSteps[i][0]));
            assertEquals(fanValues[i], location(17).getString("fans"));
        }
        back();

        // Three colour temperatures: steps of 50, the middle one being 1001.
        SeekBar colorTemperature = seekBar(tap("Study"), R.id.light_color_temp_sb);
        assertEquals(50, colorTemperature.getProgress());
        // Triples of released position, snapped position and stored value: 24 goes to 0 and 1000,
        // 74 to 50 and 1001, and 75 to 100 and 1002.
        int[][] colorSteps = {{24, 0, 1000}, {74, 50, 1001}, {75, 100, 1002}};
        for (int[] step : colorSteps) {
            assertEquals(step[1], slide(colorTemperature, step[0]));
            assertEquals(step[2], location(14).getInt("color_temperature"));
        }
    }
}
