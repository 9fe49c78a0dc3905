package ai.brilevik.home.app;

import ai.brilevik.home.standin.StandInServer;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wellness: the care circle numbers and the report delivery schedule. */
public class WellnessTest extends AppTestBase {

    private WellnessActivity open() throws Exception {
        signIn();
        WellnessActivity activity = start(WellnessActivity.class);
        settle();
        return activity;
    }

    private String text(WellnessActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * idle() runs the main-looper work the click queued, such as showing a dialog, so the next
     * findViewById sees it.
     */
    private void click(View view) {
        view.performClick();
        idle();
    }

    /**
     * Always the most recently shown dialog, so callers must fetch it right after the click that
     * opened it.
     */
    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a care circle row's button, types the number into its dialog and saves. */
    private void savePhone(WellnessActivity activity, int button, String typed) {
        click(activity.findViewById(button));
        ((EditText) dialog().findViewById(R.id.care_circle_dialog_input)).setText(typed);
        click(dialog().findViewById(R.id.care_circle_dialog_save));
    }

    /**
     * The list as JSON text, so equality checks both the stored numbers and their order.
     */
    private String numbers() throws Exception {
        return StandInServer.state().getJSONObject("carecircle").getJSONArray("phoneNumbers").toString();
    }

    private JSONObject schedule() throws Exception {
        return StandInServer.state().getJSONObject("resident_wellness");
    }

    @Test
    public void careCircleAddsReplacesAndDeletesNumbers() throws Exception {
        WellnessActivity activity = open();
        assertEquals("+1 (555) 123-0001", text(activity, R.id.care_circle_number_1_tv));
        assertEquals("+1 (555) 123-0002", text(activity, R.id.care_circle_number_2_tv));
        assertEquals("Phone number", text(activity, R.id.care_circle_number_3_tv));

        // Digits typed are formatted as a US number, the shape the save check looks for.
        savePhone(activity, R.id.care_circle_number_3_bt, "5559876543");
        // Row 3 had no number, so its save is appended; row 1's save replaces "+15551230001" at
        // index 0, keeping the list order seen below.
        savePhone(activity, R.id.care_circle_number_1_bt, "5551112222");
        // The rows show a typed number at once; the server's list changes when each save arrives.
        waitFor(() -> Collections.frequency(StandInServer.requests(), "POST /api/v2/carecircle") == 2
                && text(activity, R.id.care_circle_number_1_tv).equals("+1 (555) 111-2222")
                && text(activity, R.id.care_circle_number_3_tv).equals("+1 (555) 987-6543"));
        // Stored numbers are +1 and ten digits, while the rows show the formatted "+1 (555) ..."
        // text.
        assertEquals("[\"+15551112222\",\"+15551230002\",\"+15559876543\"]", numbers());

        click(activity.findViewById(R.id.care_circle_number_2_bt));
        // Deleting the middle number shifts the list up: row 2 then shows the former third number
        // and row 3 falls back to the placeholder.
        click(dialog().findViewById(R.id.care_circle_dialog_delete));
        waitFor(() -> text(activity, R.id.care_circle_number_3_tv).equals("Phone number"));
        assertEquals("[\"+15551112222\",\"+15559876543\"]", numbers());
        assertEquals("+1 (555) 987-6543", text(activity, R.id.care_circle_number_2_tv));

        // The card follows the server's "shown".
        StandInServer.state().getJSONObject("carecircle").put("shown", false);
        WellnessActivity hidden = open();
        assertEquals(View.GONE, hidden.findViewById(R.id.care_circle_cv).getVisibility());
    }

    @Test
    public void failedSaveRetriedReplacesTheNumberStillStored() throws Exception {
        WellnessActivity activity = open();
        // One digit short: the server refuses it, the dialog stays open and the row keeps its number.
        savePhone(activity, R.id.care_circle_number_1_bt, "555111222");
        Dialog phone = dialog();
        waitFor(() -> "Invalid phone number".equals(lastToast()));
        assertTrue(phone.isShowing());
        assertEquals("+1 (555) 123-0001", text(activity, R.id.care_circle_number_1_tv));

        // cleared and typed again, the number is saved in place of the one still stored
        EditText input = (EditText) phone.findViewById(R.id.care_circle_dialog_input);
        input.setText("");
        input.setText("5551112222");
        click(phone.findViewById(R.id.care_circle_dialog_save));
        waitFor(() -> !phone.isShowing());
        assertEquals("[\"+15551112222\",\"+15551230002\"]", numbers());
    }

    @Test
    public void deliveryDialogSavesWeeklyDayAndTime() throws Exception {
        WellnessActivity activity = open();
        assertEquals("Friday, 09:00 AM", text(activity, R.id.wellness_delivery_tv));

        click(activity.findViewById(R.id.wellness_delivery_bt));
        Dialog delivery = dialog();
        // Weekly is the seeded choice, so the day row is visible.
        assertEquals(View.VISIBLE, delivery.findViewById(R.id.wellness_delivery_day_rl).getVisibility());
        click(delivery.findViewById(R.id.wellness_delivery_day_bt));
        // Item 2 is Wednesday, matching index 2 of the saved frequency array, which begins on
        // Monday.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        click(delivery.findViewById(R.id.wellness_delivery_time_bt));
        // Item 10 of the time list saves as hour 18, shown as 06:00 PM.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10);
        // Drains the work queued by the alert dialog's item click before Save is pressed.
        idle();
        click(delivery.findViewById(R.id.wellness_delivery_dialog_save));

        waitFor(() -> text(activity, R.id.wellness_delivery_tv).equals("Wednesday, 06:00 PM"));
        assertTrue(schedule().getBoolean("isWeekly"));
        assertEquals(18, schedule().getInt("time"));
        assertEquals("[false,false,true,false,false,false,false]", schedule().getJSONArray("frequency").toString());
    }

    @Test
    public void phoneNumberNeedsTheUsFormat() throws Exception {
        WellnessActivity activity = open();
        // The formatting check fails before any request goes out, so the toast text differs from
        // the server's and no POST is recorded.
        savePhone(activity, R.id.care_circle_number_3_bt, "555-1234");

        assertEquals("Invalid phone number provided", lastToast());
        assertTrue(dialog().isShowing());
        assertEquals("Phone number", text(activity, R.id.care_circle_number_3_tv));
        assertFalse(StandInServer.requests().contains("POST /api/v2/carecircle"));
    }

    @Test
    public void scheduleTextIsDailyOrTheWeeklyDay() throws Exception {
        WellnessActivity activity = open();
        click(activity.findViewById(R.id.wellness_delivery_bt));
        Dialog delivery = dialog();
        // Daily hides the day picker and saves every day as true; the time keeps the seeded 9.
        click(delivery.findViewById(R.id.wellness_delivery_frequency_daily_bt));
        assertEquals(View.GONE, delivery.findViewById(R.id.wellness_delivery_day_rl).getVisibility());
        click(delivery.findViewById(R.id.wellness_delivery_dialog_save));

        waitFor(() -> text(activity, R.id.wellness_delivery_tv).equals("Daily, 09:00 AM"));
        assertFalse(schedule().getBoolean("isWeekly"));
        assertEquals("[true,true,true,true,true,true,true]", schedule().getJSONArray("frequency").toString());

        // Weekly shows the first day marked; noon is 12 PM.
        schedule().put("isWeekly", true).put("time", 12)
                .put("frequency", new JSONArray("[false,false,false,false,false,false,true]"));
        // Index 6 is Sunday; hour 12 is shown as 12:00 PM rather than 00 or 12 AM.
        assertEquals("Sunday, 12:00 PM", text(open(), R.id.wellness_delivery_tv));
    }
}
