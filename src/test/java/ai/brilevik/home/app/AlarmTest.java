/*
 * Drives the alarm list under the profile menu and the alarm details screen against StandInServer,
 * and checks both what the screens show and the state the server ends up with. openAlarms signs in
 * and opens the list, while row, alarms and alarm read rows and server alarms back for assertions.
 * As the assertions show, the seed holds alarm 1 at 07:30 on weekdays, enabled, and alarm 2 at
 * 09:00 on weekends, disabled.
 */
package ai.brilevik.home.app;

import ai.brilevik.home.app.api.ApiClient;
import ai.brilevik.home.standin.StandInServer;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TimePicker;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alarms: the list in the Preferences menu, and adding and editing one. */
public class AlarmTest extends AppTestBase {

    /**
     * Kept so a test can pause the list while a details screen is in front and resume it
     * afterwards.
     */
    private ActivityController<ProfileHomeActivity> preferences;

    /** Opens Preferences and taps its Alarms entry, as the app does. */
    private ProfileHomeActivity openAlarms() throws Exception {
        signIn();
        preferences = setUp(Robolectric.buildActivity(ProfileHomeActivity.class));
        ProfileHomeActivity activity = preferences.get();
        ListView menu = (ListView) activity.findViewById(R.id.ai_list_lv);
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        waitFor(() -> shownText(activity).contains("07:30 AM"));
        return activity;
    }

    private View row(ProfileHomeActivity activity, int position, int id) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.alarm_recyclerview);
        // getChildAt counts rows currently laid out, which matches adapter positions only while
        // the list has not scrolled.
        return list.getChildAt(position).findViewById(id);
    }

    private void click(View view) {
        view.performClick();
        idle();
    }

    private JSONArray alarms() {
        // Read from the live server state on every call, so assertions see both the changes the
        // app made and the changes a test puts in.
        return StandInServer.state().optJSONArray("alarms");
    }

    private JSONObject alarm(int id) {
        // A linear search by id that returns null when no alarm has it, which lets waitFor poll
        // for a new alarm to appear.
        for (int i = 0; i < alarms().length(); i++) {
            if (alarms().optJSONObject(i).optInt("id") == id) {
                return alarms().optJSONObject(i);
            }
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listShowsTogglesDeletesAndRefreshes() throws Exception {
        ProfileHomeActivity activity = openAlarms();
        // shownText puts each TextView on its own line, so a row reads as the time, a newline,
        // then the days.
        assertTrue(shownText(activity).contains("07:30 AM\nMon, Tue, Wed, Thu, Fri\n"));
        assertTrue(shownText(activity).contains("09:00 AM\nSat, Sun\n"));
        // The days text must end at or before the point where the row's action buttons begin, so
        // the two never overlap.
        assertTrue(row(activity, 0, R.id.listitem_days_tv).getRight() <= row(activity, 0, R.id.listitem_actions_ll).getLeft());

        // Row 1 is the disabled 09:00 alarm, and its toggle must turn it on at the server.
        click(row(activity, 1, R.id.listitem_toggle_bt));
        waitFor(() -> alarm(2).optBoolean("enabled"));

        click(row(activity, 0, R.id.listitem_delete_iv));
        // Deleting asks for confirmation first, and only the dialog's positive button sends the
        // delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !shownText(activity).contains("07:30 AM"));
        assertEquals(1, alarms().length());

        // While shown, the list follows the server every five seconds: a new alarm, then none.
        alarms().put(new JSONObject("{id: 7, hour: 18, minute: 15, enabled: true, repeat: [false,false,false,false,false,false,false]}"));
        // 18:15 is shown as 06:15 PM, and all-false repeat days are shown as No repeat.
        waitFor(() -> shownText(activity).contains("06:15 PM\nNo repeat\n"));
        StandInServer.state().put("alarms", new JSONArray());
        waitFor(() -> shownText(activity).contains("No alarms yet"));

        click(activity.findViewById(R.id.alarm_pref_bt));
        // The preferences button starts the same activity again, marked by the ALARM_PREF extra.
        Intent prefs = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileHomeActivity.class.getName(), prefs.getComponent().getClassName());
        assertTrue(prefs.getBooleanExtra("ALARM_PREF", false));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rowRecycledForAnotherAlarmSendsNothing() throws Exception {
        ProfileHomeActivity activity = openAlarms();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.alarm_recyclerview);
        // The adapter is read through reflection so a row can be bound by hand, as scrolling would
        // bind it.
        Field field = RecyclerView.class.getDeclaredField("adapter");
        field.setAccessible(true);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) field.get(list);
        // As a scroll does: the row of the disabled 09:00 alarm is bound again to the enabled 07:30 one.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 1);
        // Binding a row to another alarm sets its toggle to that alarm's state; that change must
        // not count as a tap, so no enabled request may reach the server and both alarms keep
        // their states.
        adapter.onBindViewHolder(row, 0);
        // settle lets any request the binding might have queued finish before the request log is
        // checked.
        settle();
        assertFalse(StandInServer.requests().toString().contains("/enabled"));
        assertTrue(alarm(1).getBoolean("enabled"));
        assertFalse(alarm(2).getBoolean("enabled"));
    }

    @Test
    public void newAlarmIsSavedWithRepeatDaysMondayFirstAndListed() throws Exception {
        ProfileHomeActivity activity = openAlarms();
        click(activity.findViewById(R.id.new_alarm_bt));
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        // Pausing the list stops its refresh while the details screen is in front.
        preferences.pause();
        AlarmDetailsActivity details = start(opened.intent);
        TimePicker picker = (TimePicker) details.findViewById(R.id.time_picker);
        // the PM label moves only an AM time, the AM label only a PM one
        View am = details.findViewById(Resources.getSystem().getIdentifier("am_label", "id", "android"));
        View pm = details.findViewById(Resources.getSystem().getIdentifier("pm_label", "id", "android"));
        // 21 is 9 PM: PM keeps it at 21, AM moves it to 9, a second AM keeps 9, and PM brings it
        // back to 21.
        picker.setHour(21);
        click(pm);
        assertEquals(21, (int) picker.getHour());
        click(am);
        assertEquals(9, (int) picker.getHour());
        click(am);
        assertEquals(9, (int) picker.getHour());
        click(pm);
        assertEquals(21, (int) picker.getHour());
        picker.setHour(6);
        picker.setMinute(45);
        // Repeat is switched on, then Sunday and Monday are picked; tapping Sunday first shows
        // that the saved order follows the week, not the order of the taps.
        click(details.findViewById(R.id.repeat_checkbox));
        click(details.findViewById(R.id.sunday_stv));
        click(details.findViewById(R.id.monday_stv));
        click(details.findViewById(R.id.positive_bt));

        // The seed holds ids 1 and 2, so the new alarm is expected as 3.
        waitFor(() -> alarm(3) != null);
        assertEquals(6, alarm(3).getInt("hour"));
        assertEquals(45, alarm(3).getInt("minute"));
        // The array starts with Monday: index 0 is Monday and index 6 is Sunday.
        assertEquals("[true,false,false,false,false,false,true]", alarm(3).getJSONArray("repeat").toString());
        waitFor(details::isFinishing);
        // back on the list, the saved alarm shows at once
        shadowOf(activity).receiveResult(opened.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        preferences.resume();
        assertTrue(shownText(activity).contains("06:45 AM\nMon, Sun\n"));
    }

    @Test
    public void editIsSentAsPutWithItsIdAndCancelChangesNothing() throws Exception {
        ProfileHomeActivity activity = openAlarms();
        click(row(activity, 0, R.id.listitem_edit));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        // Server state before any editing, compared after the cancelled attempt.
        String before = alarms().toString();

        AlarmDetailsActivity cancelled = start(edit);
        click(cancelled.findViewById(R.id.negative_bt));
        assertTrue(cancelled.isFinishing());
        assertEquals(before, alarms().toString());

        AlarmDetailsActivity details = start(edit);
        CheckBox repeat = (CheckBox) details.findViewById(R.id.repeat_checkbox);
        TimePicker picker = (TimePicker) details.findViewById(R.id.time_picker);
        // The screen opens with the alarm's own values: repeat on for weekdays, hour 7.
        assertTrue(repeat.isChecked());
        assertEquals(7, picker.getHour());
        picker.setHour(8);
        // Repeat off clears the days: the alarm is saved with seven false entries.
        click(repeat);
        click(details.findViewById(R.id.positive_bt));

        waitFor(details::isFinishing);
        // An edit goes out as a PUT to the alarm's own id, never as a create.
        assertTrue(StandInServer.requests().contains("PUT /api/v2/alarms/1"));
        assertFalse(StandInServer.requests().contains("POST /api/v2/alarms"));
        assertEquals(8, alarm(1).getInt("hour"));
        assertEquals("[false,false,false,false,false,false,false]", alarm(1).getJSONArray("repeat").toString());
        // The list is not paused here, so its periodic reload brings in the edited row.
        waitFor(() -> shownText(activity).contains("08:30 AM\nNo repeat\n"));
    }

    @Test
    public void successReplyWithoutTheAlarmClosesTheProgressDialog() throws Exception {
        ProfileHomeActivity activity = openAlarms();
        click(row(activity, 0, R.id.listitem_edit));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        click(activity.findViewById(R.id.new_alarm_bt));
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        preferences.pause();
        // the server says success but sends back no alarm
        HttpServer server = answering("{\"success\": true}", new ArrayList<>());
        // Pointing ApiClient.baseUrl at this test's server makes the saves from both the edit and
        // the new-alarm screen get the bare success reply.
        ApiClient.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // The edit screen and the new-alarm screen are each checked: both must show a network
        // error, close the progress dialog and stay open.
        for (Intent intent : new Intent[] {edit, create}) {
            AlarmDetailsActivity details = start(intent);
            // Cleared so that lastToast can only match a toast shown by this save.
            ShadowToast.reset();
            click(details.findViewById(R.id.positive_bt));
            waitFor(() -> details.getString(R.string.network_error_message).equals(lastToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(details.isFinishing());
        }
        // Stops at once, with no grace period for exchanges still open.
        server.stop(0);
    }
}
