/*
 * Drives ProfileHomeActivity and the preference screens it hosts against StandInServer, and checks
 * both what is shown and the server state that the replies leave. Before each test the user signs
 * in with the awareness and mode-timing pages switched on, since those flags decide which screen
 * each menu entry opens. open starts the activity and taps a menu entry by index. The dialog and
 * popup helpers act on whatever Robolectric last showed, so each must follow right after the tap
 * that shows it. at walks StandInServer's JSON by a slash path so waitFor can poll until a sent
 * change has landed.
 */
package ai.brilevik.home.app;

import ai.brilevik.home.app.lighting.AlarmFragment;
import ai.brilevik.home.app.lighting.AwarenessFragment;
import ai.brilevik.home.app.lighting.LightingFragment;
import ai.brilevik.home.app.lighting.LightingPrefsFragment;
import ai.brilevik.home.app.lighting.ModeTimingFragment;
import ai.brilevik.home.app.lighting.ProfileMenuFragment;
import ai.brilevik.home.app.models.ModeTiming;
import ai.brilevik.home.app.utils.AppPreferences;
import ai.brilevik.home.standin.StandInServer;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreferencesTest extends AppTestBase {

    @Before
    public void signedIn() throws Exception {
        // With both flags on, entry 0 opens mode timing and entry 1 opens awareness; tests switch
        // them off to reach Lighting or the under-development toast.
        signIn();
        AppPreferences.getInstance().setBooleanFlag("SHOW_AWARENESS", true);
        AppPreferences.getInstance().setBooleanFlag("SHOW_MODE_TIMING", true);
    }

    private ProfileHomeActivity open(int entry) {
        ProfileHomeActivity activity = start(ProfileHomeActivity.class);
        // idle lays out the menu before getChildAt reads the entry's row, and the second idle runs
        // the fragment change the click starts.
        idle();
        ListView menu = (ListView) activity.findViewById(R.id.ai_list_lv);
        menu.performItemClick(menu.getChildAt(entry), entry, entry);
        idle();
        return activity;
    }

    private Fragment shown(ProfileHomeActivity activity) {
        // The screen under test is whichever fragment currently occupies the container.
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private String title(ProfileHomeActivity activity) {
        return activity.getActionBar().getTitle().toString();
    }

    /** A value of the stand-in's state by its path, as text, e.g. at("lighting/flux/brightness/relax"). */
    private String at(String path) {
        Object node = StandInServer.state();
        for (String key : path.split("/")) {
            // Numeric keys index arrays and other keys index objects; a missing last key gives
            // "null", but a missing middle key throws NullPointerException at the cast.
            node = node instanceof JSONArray ? ((JSONArray) node).opt(Integer.parseInt(key)) : ((JSONObject) node).opt(key);
        }
        // Objects and arrays come back as compact JSON text, so tests compare with strings such as
        // {"hour":6,"minute":45}, and booleans as "true" or "false".
        return String.valueOf(node);
    }

    private JSONArray timings(String range) throws Exception {
        // Returns the stored array itself, so edits made before openModeTiming change the
        // schedules the screen loads.
        return StandInServer.state().getJSONObject("mode_timing").getJSONObject("timings").getJSONArray(range);
    }

    private void pickTime(int hour, int minute) {
        // The latest dialog must be a TimePickerDialog or the cast throws; confirming it fires the
        // screen's time callback.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void pickMenuItem(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Clicks every item with a matching title and does nothing if none matches, so a misspelt
        // title fails later rather than here.
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
        idle();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private void release(SeekBar bar, int progress) {
        // setProgress alone doesn't fire onStopTrackingTouch, and the screens send on release, so
        // the listener is called by hand.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** The options button of the row at the given index of a schedule list. */
    private View rowOptions(ProfileHomeActivity activity, int list, int row) {
        // The list is looked up by id, and the options button sits inside the row at that child
        // index.
        return ((ViewGroup) activity.findViewById(list)).getChildAt(row).findViewById(R.id.mode_timing_setting);
    }

    private ProfileHomeActivity openModeTiming() {
        ProfileHomeActivity activity = open(0);
        // The text Go to sleep appears only once the schedules have loaded, so later row lookups
        // find laid-out rows.
        waitFor(() -> shownText(activity).contains("Go to sleep"));
        return activity;
    }

    // Job 1: a tapped entry opens its screen in the container with its title; Back returns.
    @Test
    public void menuEntryOpensItsScreenAndBackReturnsToTheMenu() {
        // Entry 2 is Alarms whatever the flags say, and the action bar title follows the shown
        // screen.
        ProfileHomeActivity activity = open(2);
        assertTrue(shown(activity) instanceof AlarmFragment);
        assertEquals("Alarms", title(activity));

        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof ProfileMenuFragment);
        assertEquals("Preferences", title(activity));
        // Back restores the menu with its three entries in this order and the Preferences title.
        assertTrue(shownText(activity).contains("Lighting\nAwareness\nAlarms"));
    }

    // Rule: which entry opens which screen, by the page flags; ALARM_PREF opens Lighting at once.
    @Test
    public void menuEntriesOpenTheScreensTheFlagsChoose() throws Exception {
        assertTrue(shown(open(0)) instanceof ModeTimingFragment);
        assertTrue(shown(open(1)) instanceof AwarenessFragment);

        // With both flags off, entry 0 opens Lighting directly.
        AppPreferences.getInstance().setBooleanFlag("SHOW_MODE_TIMING", false);
        AppPreferences.getInstance().setBooleanFlag("SHOW_AWARENESS", false);
        ProfileHomeActivity activity = open(0);
        assertTrue(shown(activity) instanceof LightingFragment);
        assertEquals("Lighting", title(activity));

        activity = open(1);
        ListView menu = (ListView) activity.findViewById(R.id.ai_list_lv);
        // Entry 1 with awareness off is drawn at 0.4 alpha, and a tap only toasts and stays on the
        // menu.
        assertEquals(0.4f, menu.getChildAt(1).findViewById(R.id.listitem_tv).getAlpha(), 0.01);
        assertTrue(shown(activity) instanceof ProfileMenuFragment);
        assertEquals("This feature is under development", lastToast());

        // The ALARM_PREF extra skips the menu and opens Lighting at start.
        activity = start(new Intent(RuntimeEnvironment.getApplication(), ProfileHomeActivity.class)
                .putExtra("ALARM_PREF", true));
        idle();
        assertTrue(shown(activity) instanceof LightingFragment);
    }

    // Job 2: the lighting config loads; a change is sent and the reply shown; times go through a picker.
    @Test
    public void lightingSendsEachChangeAndShowsTheReply() throws Exception {
        AppPreferences.getInstance().setBooleanFlag("SHOW_MODE_TIMING", false);
        ProfileHomeActivity activity = open(0);
        waitFor(() -> shownText(activity).contains("Kitchen"));
        assertTrue(shownText(activity).contains("Wake up\n07:00 AM\n08:30 AM"));
        ListView areas = (ListView) activity.findViewById(R.id.light_automation_preference_lv);
        // The kitchen row starts disabled, matching the server's automation areas.
        assertFalse(areas.getChildAt(2).findViewById(R.id.lighting_toggle).isEnabled());

        // The server enables the kitchen meanwhile: its row, reused, must show enabled after the reply.
        StandInServer.state().getJSONObject("lighting").getJSONArray("automation_areas").getJSONObject(2).put("enabled", true);
        // The toggle's change is sent and its reply carries the kitchen now enabled, so the reused
        // row must rebind its toggle to enabled at full alpha.
        activity.findViewById(R.id.night_lights_toggle).performClick();
        waitFor(() -> at("lighting/night_light_enabled").equals("true"));
        waitFor(() -> areas.getChildAt(2).findViewById(R.id.lighting_toggle).isEnabled());
        assertEquals(1.0f, areas.getChildAt(2).findViewById(R.id.lighting_toggle).getAlpha(), 0.01);

        activity.findViewById(R.id.weekday_wakeup_tv).performClick();
        // The picked 6:45 is stored on the server as hour and minute and shown as 06:45 AM.
        pickTime(6, 45);
        waitFor(() -> at("lighting/mode_timing/weekday/wake_up").equals("{\"hour\":6,\"minute\":45}"));
        assertTrue(shownText(activity).contains("Wake up\n06:45 AM"));
    }

    // Job 2: the info icon opens the help with the assistant's areas per level.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void infoIconShowsTheAssistantAreasPerLevel() throws Exception {
        // a long list scrolls within the dialog, and Cancel stays in view
        StandInServer.state().getJSONObject("lighting").getJSONObject("light_assistant").getJSONObject("areas").getJSONObject("High")
                .put("activity", new JSONArray("['Hall', 'Study', 'Garage', 'Office', 'Porch', 'Attic', 'Cellar', 'Den', 'Loft', 'Pantry', 'Stairs']"));
        AppPreferences.getInstance().setBooleanFlag("SHOW_MODE_TIMING", false);
        ProfileHomeActivity activity = open(0);
        waitFor(() -> shownText(activity).contains("Kitchen"));
        activity.findViewById(R.id.info_icon).performClick();
        idle();
        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String help = shownText(window);
        // The help groups areas by level and then by day, evening and night, joining each group's
        // areas with commas.
        assertTrue(help, help.contains("Medium\nDay\nKitchen, Living room\nEvening\nLiving room\nNight\nBedroom"));
        View cancel = window.findViewById(R.id.cancel_tv);
        int[] at = new int[2];
        cancel.getLocationInWindow(at);
        // Cancel has height and its bottom edge lies within the dialog window, so it stays in view
        // beside the long list.
        assertTrue(cancel.getHeight() > 0 && at[1] + cancel.getHeight() <= window.getHeight());
    }

    // Job 2: the detailed table shows each area's name and its three toggles, and every row.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailedAreaTableFitsItsRowsAndHoldsThemAll() throws Exception {
        // Three modes, one with a long name, test that the table's columns fit the row width.
        JSONObject on = new JSONObject().put("automated", true).put("enabled", true);
        JSONObject modes = new JSONObject();
        for (String name : new String[] {"Living room", "Bedroom", "Children's bathroom upstairs"}) {
            modes.put(name, new JSONObject().put("display_name", name).put("activity", on).put("relax", on).put("sleep", on));
        }
        StandInServer.state().getJSONObject("lighting").getJSONObject("light_assistant").put("automation_modes", modes);
        AppPreferences.getInstance().setBooleanFlag("SHOW_MODE_TIMING", false);
        AppPreferences.getInstance().setBoolean("SHOW_DETAILED_AUTOMATION_AREA_TABLE", true);
        ProfileHomeActivity activity = open(0);
        waitFor(() -> shownText(activity).contains("Children's bathroom upstairs"));
        idle();
        ListView table = activity.findViewById(R.id.light_automation_preference_lv);
        assertEquals(3, table.getChildCount());
        int rows = 0;
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            View night = row.findViewById(R.id.lighting_night);
            int[] rowAt = new int[2];
            int[] nightAt = new int[2];
            row.getLocationInWindow(rowAt);
            night.getLocationInWindow(nightAt);
            // The name column has width and the night toggle ends within the row's right edge, so
            // the long name doesn't push it out.
            assertTrue(row.findViewById(R.id.lighting_place).getWidth() > 0 && nightAt[0] + night.getWidth() <= rowAt[0] + row.getWidth());
            rows += row.getHeight();
        }
        // Three rows have two dividers between them; a list exactly this tall holds every row
        // without scrolling.
        assertEquals(rows + 2 * table.getDividerHeight(), table.getHeight());
    }

    // Job 2: a table row drawn for a disabled mode and reused for an enabled one after a reply acts again.
    @Test
    public void detailedTableRowReusedForAnEnabledModeActsAgain() throws Exception {
        JSONObject on = new JSONObject().put("automated", true).put("enabled", true);
        // Bedroom is all off and kitchen all on; sorted by name, Bedroom takes row 0 with disabled
        // toggles.
        JSONObject off = new JSONObject().put("automated", false).put("enabled", false);
        JSONObject modes = new JSONObject()
                .put("bedroom", new JSONObject().put("display_name", "Bedroom").put("activity", off).put("relax", off).put("sleep", off))
                .put("kitchen", new JSONObject().put("display_name", "Kitchen").put("activity", on).put("relax", on).put("sleep", on));
        StandInServer.state().getJSONObject("lighting").getJSONObject("light_assistant").put("automation_modes", modes);
        AppPreferences.getInstance().setBooleanFlag("SHOW_MODE_TIMING", false);
        AppPreferences.getInstance().setBoolean("SHOW_DETAILED_AUTOMATION_AREA_TABLE", true);
        ProfileHomeActivity activity = open(0);
        waitFor(() -> shownText(activity).contains("Kitchen"));
        ListView table = activity.findViewById(R.id.light_automation_preference_lv);
        assertFalse(table.getChildAt(0).findViewById(R.id.lighting_day).isEnabled());

        // The server adds an enabled attic meanwhile: sorted first, it gets the bedroom's row after the reply.
        modes.put("attic", new JSONObject().put("display_name", "Attic").put("activity", on).put("relax", on).put("sleep", on));
        // The kitchen's day toggle sends a change, and the reply brings the attic that now sorts
        // first.
        table.getChildAt(1).findViewById(R.id.lighting_day).performClick();
        waitFor(() -> shownText(activity).contains("Attic"));
        for (int toggle : new int[] {R.id.lighting_day, R.id.lighting_evening, R.id.lighting_night}) {
            // Row 0, first drawn for the disabled bedroom, must show all three toggles enabled at
            // full alpha for the attic.
            assertTrue(table.getChildAt(0).findViewById(toggle).isEnabled());
            assertEquals(1.0f, table.getChildAt(0).findViewById(toggle).getAlpha(), 0.01);
        }
    }

    // Job 3: a row's menu deletes after confirmation; Add opens the schedule editor.
    @Test
    public void modeTimingDeletesAfterConfirmationAndAddOpensTheEditor() throws Exception {
        ProfileHomeActivity activity = openModeTiming();
        // Each schedule row shows time, mode name and an Options button, in time order.
        assertTrue(shownText(activity).contains("07:00\nWake up\nOptions\n21:00\nWind down"));

        rowOptions(activity, R.id.weekday_lv, 0).performClick();
        pickMenuItem("Delete");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The delete is confirmed only after the positive answer, and the test waits until 07:00
        // is gone from both the server and the screen.
        waitFor(() -> !at("mode_timing/timings/weekday").contains("07:00") && !shownText(activity).contains("07:00"));

        activity.findViewById(R.id.weekday_add_bt).performClick();
        idle();
        assertTrue(shown(activity) instanceof LightingPrefsFragment);
        assertEquals("Create schedule", title(activity));
    }

    // Rules: Add is refused at the server's limit; the last row of a range is never deleted.
    @Test
    public void addIsRefusedAtTheLimitAndTheLastRowIsKept() throws Exception {
        // An extra weekday schedule reaches the limit the toast names, and removing weekend row 1
        // leaves one row.
        timings("weekday").put(new JSONObject().put("time", "12:00").put("mode", "wake_up"));
        timings("weekend").remove(1);
        ProfileHomeActivity activity = openModeTiming();

        activity.findViewById(R.id.weekday_add_bt).performClick();
        idle();
        assertEquals("You can have at most 4 schedules here. Remove one first.", lastToast());
        assertTrue(shown(activity) instanceof ModeTimingFragment);

        rowOptions(activity, R.id.weekend_lv, 0).performClick();
        pickMenuItem("Delete");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("The last schedule can't be removed.", lastToast());
        assertEquals(1, timings("weekend").length());
        // Refusing the last row sends no DELETE at all, so the server keeps its single weekend
        // schedule.
        assertFalse(StandInServer.requests().contains("DELETE /api/v2/user/config/mode_timing"));
    }

    // Rules: the schedule sync stores brightness on the slider scale; a reply that breaks off keeps the stored rows.
    @Test
    public void scheduleSyncStoresSliderBrightnessAndKeepsRowsOnABrokenReply() throws Exception {
        openModeTiming();
        // Server brightness 80 is stored on the slider scale: (80 − 15) × 100 / 85 = 76.47, kept
        // as 76.
        assertEquals(76, AppPreferences.getInstance().getApartmentInt("wake_up", "brightness")); // (80 - 15) / 85

        // A schedule without a mode makes the reopened screen's sync fail, so it shows the network
        // error and keeps the five rows stored earlier.
        timings("weekday").getJSONObject(0).remove("mode");
        open(0);
        waitFor(() -> "Network error. Check your connection and try again.".equals(lastToast()));
        assertEquals(5, ModeTiming.listAll(ModeTiming.class).size());
    }

    // Job 4: a new schedule is saved once time and mode are picked; area toggles are sent.
    @Test
    public void editorSavesANewScheduleAndItsAreaToggles() throws Exception {
        ProfileHomeActivity activity = openModeTiming();
        activity.findViewById(R.id.weekend_add_bt).performClick();
        idle();
        activity.findViewById(R.id.light_prefs_time).performClick();
        // Picking the time alone doesn't save; the save follows once the mode is picked too.
        pickTime(6, 15);
        activity.findViewById(R.id.light_prefs_mode).performClick();
        pickMenuItem("Wind down");
        waitFor(() -> at("mode_timing/timings/weekend").contains("{\"time\":\"06:15\",\"mode\":\"wind_down\"}"));
        assertEquals("Schedule created", lastToast());
        assertTrue(shownText(activity).contains("06:15"));

        ViewGroup areas = (ViewGroup) activity.findViewById(R.id.automation_area_lv);
        waitFor(() -> areas.getChildCount() == 1);
        areas.getChildAt(0).findViewById(R.id.lighting_toggle).performClick();
        // The area toggle sends automated false for the only area of the new wind_down schedule.
        waitFor(() -> at("mode_timing/lighting_prefs/wind_down/automation_areas/0/automated").equals("false"));
    }

    // Job 4: an edit replaces the old schedule.
    @Test
    public void editReplacesTheOldSchedule() throws Exception {
        ProfileHomeActivity activity = openModeTiming();
        rowOptions(activity, R.id.weekday_lv, 0).performClick();
        pickMenuItem("Edit");
        assertEquals("Edit schedule", title(activity));
        activity.findViewById(R.id.light_prefs_time).performClick();
        pickTime(7, 20);
        // The edited 07:20 wake_up takes the first place while 21:00 follows, so the old 07:00
        // entry is replaced rather than kept beside it.
        waitFor(() -> at("mode_timing/timings/weekday").startsWith("[{\"time\":\"07:20\",\"mode\":\"wake_up\"},{\"time\":\"21:00\""));
        assertEquals("Schedule updated", lastToast());
    }

    // Rule: leaving the editor before the save's reply arrives is safe; the save still completes.
    @Test
    public void leavingTheEditorBeforeTheSaveReplyIsSafe() throws Exception {
        ProfileHomeActivity activity = openModeTiming();
        rowOptions(activity, R.id.weekday_lv, 0).performClick();
        pickMenuItem("Edit");
        activity.findViewById(R.id.light_prefs_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Back is pressed with no idle after confirming the time, so the save's reply arrives
        // after the editor has closed.
        activity.onBackPressed();
        waitFor(() -> at("mode_timing/timings/weekday").startsWith("[{\"time\":\"07:20\",\"mode\":\"wake_up\"},{\"time\":\"21:00\""));
        assertTrue(shown(activity) instanceof ModeTimingFragment);
    }

    // Rule: sliders run 0..100, brightness is sent as 15..100 and stored back on the slider scale.
    @Test
    public void brightnessMapsBetweenSliderAndServerScales() throws Exception {
        ProfileHomeActivity activity = openModeTiming();
        rowOptions(activity, R.id.weekday_lv, 0).performClick();
        pickMenuItem("Edit");
        SeekBar brightness = (SeekBar) activity.findViewById(R.id.light_prefs_brightness_sb);
        // Server 80 appears as slider 76, as in the sync test.
        waitFor(() -> brightness.getProgress() == 76); // (80 - 15) / 85
        release(brightness, 40);
        // Slider 40 is sent as 15 + 40 × 85 / 100 = 49 and stored back as 40.
        waitFor(() -> at("mode_timing/lighting_prefs/wake_up/brightness").equals("49"));
        waitFor(() -> AppPreferences.getInstance().getApartmentInt("wake_up", "brightness") == 40);

        AppPreferences.getInstance().setBooleanFlag("SHOW_MODE_TIMING", false);
        activity = open(0);
        SeekBar relax = (SeekBar) activity.findViewById(R.id.relax_brightness_sb);
        // Server 60 gives (60 − 15) × 100 / 85 = 52.94, shown as 52; slider 0 is sent as the floor
        // of 15.
        waitFor(() -> relax.getProgress() == 52); // (60 - 15) / 85
        release(relax, 0);
        waitFor(() -> at("lighting/flux/brightness/relax").equals("15"));
    }

    // Job 5: awareness shows its state; turning a person on asks first; changes are sent.
    @Test
    public void awarenessAsksBeforeEnablingAPersonAndSendsChanges() throws Exception {
        ProfileHomeActivity activity = open(1);
        waitFor(() -> shownText(activity).contains("Indoor cameras\nEnabled"));
        assertTrue(shownText(activity).contains("Alice\nON\nBob\nOFF\nCaretaker\nON"));
        ViewGroup people = (ViewGroup) activity.findViewById(R.id.users_settings_ll);
        // The Caretaker row's toggle is disabled and can't be changed.
        assertFalse(people.getChildAt(2).findViewById(R.id.shades_loc_toggle).isEnabled());

        ToggleButton bob = (ToggleButton) people.getChildAt(1).findViewById(R.id.shades_loc_toggle);
        bob.performClick();
        // Declining the question leaves Bob off; the toggle is looked up again rather than reused
        // before checking.
        answer(DialogInterface.BUTTON_NEGATIVE);
        bob = (ToggleButton) people.getChildAt(1).findViewById(R.id.shades_loc_toggle);
        assertFalse(bob.isChecked());
        bob.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> at("awareness/pets/users/1/enabled").equals("true"));

        // The controls act again after the reply: a further change is sent too.
        SeekBar level = (SeekBar) activity.findViewById(R.id.notifications_level_seekbar);
        // The listener is set only after the previous reply has bound the controls, so the test
        // waits for it before releasing the slider.
        waitFor(() -> shadowOf(level).getOnSeekBarChangeListener() != null);
        release(level, 90);
        // Slider 90 is sent as the notification level High.
        waitFor(() -> at("awareness/user_prefs/notification_level").equals("High"));
    }
}
