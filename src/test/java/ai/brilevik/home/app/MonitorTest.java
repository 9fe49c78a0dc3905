/*
 * Drives MonitorActivity, ClipDetailsActivity, HomeActivity, NotificationService and TokenUploader
 * under Robolectric against StandInServer. Each test edits StandInServer's JSON state before
 * opening a screen, and it counts the requests logged there. open builds the activity through the
 * base class's setUp and settles it, so every assertion sees the screen after its loads have
 * replied. refresh reruns the loads on that same controller, so open must come first. row and
 * rowText read rows straight from the list adapter. State carried through a test lives in
 * StandInServer, the stored Camera, VideoClip and FirebaseToken records, and AppPreferences.
 */
package ai.brilevik.home.app;

import ai.brilevik.home.app.firebase.NotificationService;
import ai.brilevik.home.app.firebase.TokenUploader;
import ai.brilevik.home.app.models.Camera;
import ai.brilevik.home.app.models.FirebaseToken;
import ai.brilevik.home.app.models.VideoClip;
import ai.brilevik.home.app.utils.AppPreferences;
import ai.brilevik.home.app.utils.DateFormatter;
import ai.brilevik.home.standin.StandInServer;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Awareness: cameras and clips, a new clip, clip details, push notifications, the device token. */
public class MonitorTest extends AppTestBase {

    /**
     * Holds the controller from open so refresh can pause and resume the same activity; it is null
     * until open runs, so refresh before open throws NullPointerException.
     */
    private ActivityController<MonitorActivity> controller;

    private MonitorActivity open() {
        controller = setUp(Robolectric.buildActivity(MonitorActivity.class));
        settle();
        return controller.get();
    }

    /** Lets every queued request and sync task finish, and the callbacks they chain. */
    @Override
    public void settle() {
        // Runs a fixed eight rounds rather than waiting for quiet, so a chain of callbacks longer
        // than eight links would still be pending when the test asserts.
        for (int i = 0; i < 8; i++) {
            super.settle();
        }
    }

    /** A refresh, as when the screen comes back to the front. */
    private void refresh() {
        // Only pause and resume, not stop and start, so of the three loads counted at the
        // stored-cameras test only the one tied to resuming runs again.
        controller.pause().resume();
        settle();
    }

    private JSONArray serverCameras() throws Exception {
        // Returns the array held inside the state, not a copy, so edits made here before open or
        // refresh change what the next camera load receives.
        return StandInServer.state().getJSONObject("cameras").getJSONArray("cameras");
    }

    /**
     * Every clip belongs to camera 1 and starts unviewed, and its body is the label plus " seen";
     * clip(110, "Parcel", 1700000400) shows as "Parcel|Parcel seen".
     */
    private JSONObject clip(int id, String label, long epoch) throws Exception {
        return new JSONObject().put("id", id).put("cid", 1).put("label", label).put("message", label + " seen")
                .put("media", "m").put("epoch", epoch).put("viewed", false);
    }

    private View row(MonitorActivity activity, int position) {
        ListView list = activity.findViewById(R.id.cliplog_lv);
        // A null convertView makes the adapter build a fresh row, so any position can be read
        // whether or not it is laid out on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Title and body are joined with "|" so one assertEquals checks both texts of a row.
     */
    private String rowText(View row) {
        return ((TextView) row.findViewById(R.id.listitem_title_tv)).getText() + "|"
                + ((TextView) row.findViewById(R.id.listitem_body_tv)).getText();
    }

    private int chipBackground(MonitorActivity activity, int index) {
        View chip = ((LinearLayout) activity.findViewById(R.id.cameras_ll)).getChildAt(index);
        // getCreatedFromResId names the drawable resource the background was loaded from, which
        // tells apart the selected, default and disabled chip states.
        return shadowOf(chip.findViewById(R.id.home_scene_iv).getBackground()).getCreatedFromResId();
    }

    private int requests(String request) {
        // Counts exact "METHOD path" entries over the whole test, so a count taken after refresh
        // still includes the loads made by open.
        return Collections.frequency(StandInServer.requests(), request);
    }

    @Test
    public void camerasShowTheirClipsNewestFirst() throws Exception {
        signIn();
        // The second camera is emptied and a disabled third one is added with display position 3,
        // so the strip must read Front door, Garden, Garage.
        JSONObject garden = serverCameras().getJSONObject(1);
        garden.put("clips", new JSONArray());
        serverCameras().put(new JSONObject().put("id", 3).put("name", "Garage").put("disabled", true)
                .put("disabled_reason", "Camera is offline").put("display_position", 3).put("clips", new JSONArray()));
        MonitorActivity activity = open();
        String shown = shownText(activity);
        assertTrue(shown, shown.contains("Front door\nGarden\nGarage"));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_rl).getVisibility());
        // With nothing picked, the first camera is the selected one, the enabled second is default
        // and the disabled third uses its own background.
        assertEquals(R.drawable.home_mode_selected_bg, chipBackground(activity, 0));
        assertEquals(R.drawable.home_mode_default_bg, chipBackground(activity, 1));
        assertEquals(R.drawable.home_mode_disabled, chipBackground(activity, 2));

        View newest = row(activity, 0);
        assertEquals("Person|Someone rang the bell", rowText(newest));
        // The expected time is DateFormatter's output for the same epoch rather than a literal
        // string.
        assertEquals(DateFormatter.formatTime("1700000200", true), ((TextView) newest.findViewById(R.id.listitem_time_tv)).getText().toString());
        assertEquals("Motion|Motion at the front door", rowText(row(activity, 1)));
        // An unviewed clip shows the play mark and hides the viewed mark, while the older row
        // shows the viewed mark.
        assertEquals(View.VISIBLE, newest.findViewById(R.id.play_iv).getVisibility());
        assertEquals(View.GONE, newest.findViewById(R.id.viewed_iv).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.viewed_iv).getVisibility());
        ImageView thumbnail = newest.findViewById(R.id.thumbnail_iv);
        // the placeholder is a bitmap too: the loaded picture comes with the crop
        waitFor(() -> thumbnail.getScaleType() == ImageView.ScaleType.CENTER_CROP);
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
        // The bitmap in the thumbnail came from StandInServer, as the logged file request shows.
        assertTrue(requests("GET /files/thumb.png") > 0);

        // The disabled camera tells why and keeps the selection; an empty camera shows the footer.
        ((LinearLayout) activity.findViewById(R.id.cameras_ll)).getChildAt(2).performClick();
        // A tap on the disabled chip shows its disabled_reason as a toast and leaves the selection
        // on chip 0.
        assertEquals("Camera is offline", lastToast());
        assertEquals(R.drawable.home_mode_selected_bg, chipBackground(activity, 0));
        ((LinearLayout) activity.findViewById(R.id.cameras_ll)).getChildAt(1).performClick();
        assertEquals(R.drawable.home_mode_selected_bg, chipBackground(activity, 1));
        assertEquals(R.drawable.home_mode_default_bg, chipBackground(activity, 0));
        // idle lets the list rebind for the empty Garden camera before its footer text is checked.
        idle();
        assertTrue(shownText(activity).contains(activity.getString(R.string.no_clips_found)));
        assertFalse(shownText(activity).contains("Someone rang the bell"));
    }

    @Test
    public void requestedNewClipIsAnnounced() throws Exception {
        signIn();
        MonitorActivity activity = open();
        // Requesting a clip posts once, shows the requested toast and sets NEW_CLIPS_REQUESTED
        // until a later sync clears it.
        activity.findViewById(R.id.request_clip_bt).performClick();
        settle();
        assertEquals(1, requests("POST /api/v2/cameras/clips/request"));
        assertEquals(activity.getString(R.string.new_clip_requested), lastToast());
        assertTrue(AppPreferences.getInstance().getBoolean("NEW_CLIPS_REQUESTED"));

        // After the refresh sync, the arrival toast shows, the flag is cleared and the clip
        // labelled Requested clip heads the list.
        refresh();
        assertEquals(activity.getString(R.string.new_clip_arrived), lastToast());
        assertFalse(AppPreferences.getInstance().getBoolean("NEW_CLIPS_REQUESTED"));
        assertEquals("Requested clip|Clip recorded on request", rowText(row(activity, 0)));
    }

    @Test
    public void tappedClipOpensItsDetailsAndPlaysIt() throws Exception {
        signIn();
        MonitorActivity activity = open();
        ListView list = activity.findViewById(R.id.cliplog_lv);
        // A tap on row 0 starts the details screen with CLIP_ID as an int extra; the notification
        // path at the end of this file passes it as the string "102".
        list.performItemClick(row(activity, 0), 0, list.getItemIdAtPosition(0));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(102, opened.getIntExtra("CLIP_ID", 0));

        ClipDetailsActivity details = start(opened);
        String shown = shownText(details);
        assertTrue(shown, shown.contains("Front door\n"));
        assertTrue(shown, shown.contains("Person\nSomeone rang the bell\n" + DateFormatter.formatTime("1700000200", true)));
        VideoView video = details.findViewById(R.id.clip_vv);
        // The video address is the server base from the brilevik.server property followed by the
        // clip's file path.
        assertEquals(System.getProperty("brilevik.server") + "/files/clip.mp4", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
    }

    private Intent message(String... extras) {
        // Every message carries camera 1, clip 102 and a page title as strings, and further extras
        // come as key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException at
        // extras[i + 1].
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationService.class)
                .putExtra("CAMERA_ID", "1").putExtra("CLIP_ID", "102").putExtra("PAGE_TITLE", "Front door");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    private void deliver(Intent message) {
        // A new service instance is created for each message and started once with start id 1.
        Robolectric.buildService(NotificationService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void notificationOpensTheClipThroughHome() throws Exception {
        signIn();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        deliver(message("title", "Doorbell", "body", "Someone is at the door"));
        // get(0) reads the first notification the manager holds, so later checks cancel or read
        // again before asserting.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("brilevik_notification", shown.getChannelId());
        assertNotNull(manager.getNotificationChannel("brilevik_notification"));
        assertEquals("Doorbell", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Someone is at the door", shown.extras.getString(Notification.EXTRA_TEXT));

        // The tap opens Home with CLIP_DETAIL, which forwards to the clip; it isn't stored yet, so
        // the details come from the server.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntents()[1];
        assertEquals("CLIP_DETAIL", tap.getAction());
        HomeActivity home = start(tap);
        Intent opened;
        // Home may start other screens first, so started intents are skipped until
        // ClipDetailsActivity; if none is left, opened is null and the loop throws
        // NullPointerException.
        do {
            opened = shadowOf(home).getNextStartedActivity();
        } while (!opened.getComponent().getClassName().equals(ClipDetailsActivity.class.getName()));
        assertEquals("102", opened.getStringExtra("CLIP_ID"));
        ClipDetailsActivity details = start(opened);
        waitFor(() -> shownText(details).contains("Person\nSomeone rang the bell"));
        assertTrue(shownText(details).contains("Front door\n"));
        // The clip isn't stored yet, so the details reached through Home need a camera load from
        // the server.
        assertTrue(requests("GET /api/v2/cameras") > 0);

        // Title and body in the notification payload; nothing once signed out.
        deliver(message("gcm.notification.title", "Motion", "gcm.notification.body", "At the gate"));
        assertEquals("Motion", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // cancelAll clears the earlier notifications, so the emptiness check below sees only the
        // delivery made while signed out.
        manager.cancelAll();
        AppPreferences.getInstance().setLoginToken(null);
        deliver(message("title", "Doorbell"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void refreshedTokenIsRegisteredAndUnregistered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device id set here becomes the key under which StandInServer's devices object
        // records the token.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        // The token exists before sign-in, so it is stored with sent false until an upload
        // succeeds.
        FirebaseToken stored = FirebaseToken.first(FirebaseToken.class);
        assertEquals(token, stored.getToken());
        assertFalse(stored.getSent());

        signIn();
        TokenUploader uploader = new TokenUploader(app);
        uploader.uploadToken(false, 5);
        settle();
        // Once signed in, the upload records the token under device-1 and marks the stored token
        // sent.
        assertEquals(token, StandInServer.state().getJSONObject("devices").getString("device-1"));
        assertTrue(FirebaseToken.first(FirebaseToken.class).getSent());

        // Unregistering empties the devices object, resets the sent flag and clears the login
        // token.
        uploader.unregister(5);
        settle();
        assertEquals(0, StandInServer.state().getJSONObject("devices").length());
        assertFalse(FirebaseToken.first(FirebaseToken.class).getSent());
        assertNull(AppPreferences.getInstance().getLoginToken());
    }

    @Test
    public void syncKeepsStoredClipsUntilLastUpdateMovesOn() throws Exception {
        signIn();
        MonitorActivity activity = open();
        // Clip 110 is added while last_update stays put, so the refresh may not store it and
        // Person stays the newest row.
        serverCameras().getJSONObject(0).getJSONArray("clips").put(clip(110, "Parcel", 1700000400));
        refresh();
        // At least four loads: three when the screen opens plus the refresh.
        assertTrue(requests("GET /api/v2/cameras") >= 4);
        assertEquals(3, VideoClip.count(VideoClip.class));
        assertEquals("Person", ((TextView) row(activity, 0).findViewById(R.id.listitem_title_tv)).getText().toString());

        // Moving last_update to the new clip's epoch lets the next sync store it, giving four
        // clips with Parcel first.
        StandInServer.state().getJSONObject("cameras").put("last_update", 1700000400);
        refresh();
        assertEquals(4, VideoClip.count(VideoClip.class));
        assertEquals("Parcel|Parcel seen", rowText(row(activity, 0)));
    }

    @Test
    public void failedLoadsStopAfterThreeAttemptsAndShowStoredCameras() throws Exception {
        // A camera and clip stored before any load let the screen show something when every load
        // fails.
        Camera camera = new Camera();
        camera.setCameraId(5);
        camera.setName("Porch");
        camera.save();
        VideoClip stored = new VideoClip();
        stored.setCameraId(5);
        stored.setClipId(50);
        stored.setClipLabel("Stored");
        stored.setClipMessage("Kept from the last sync");
        stored.setThumbnailUrl("");
        stored.save();
        // With this login token every camera load fails, which the count of nine requests below
        // shows.
        AppPreferences.getInstance().setLoginToken("JWT expired");

        MonitorActivity activity = open();
        // Three attempts for each of the three loads (view created, started, resumed).
        assertEquals(9, requests("GET /api/v2/cameras"));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_rl).getVisibility());
        assertTrue(shownText(activity).contains("Porch"));
        // The stored clip's row and the stored camera's name are shown together with a network
        // error toast.
        assertEquals("Stored|Kept from the last sync", rowText(row(activity, 0)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.network_error_message)));
    }

    @Test
    public void enabledAndDisabledLabelsGetNoPlayMark() throws Exception {
        signIn();
        // Epochs 3, 2 and 1 order the rows newest first as Camera enabled, Recording disabled,
        // Motion, so only index 2 is a playable clip.
        serverCameras().getJSONObject(0).put("clips", new JSONArray().put(clip(1, "Camera enabled", 3))
                .put(clip(2, "Recording disabled", 2)).put(clip(3, "Motion", 1)));
        MonitorActivity activity = open();
        for (int i = 0; i < 3; i++) {
            View row = row(activity, i);
            boolean marked = i == 2;
            assertEquals(marked ? View.VISIBLE : View.GONE, row.findViewById(R.id.play_iv).getVisibility());
            // Only the playable row gets a foreground on its thumbnail frame, matching its play
            // mark.
            assertEquals(marked, ((FrameLayout) row.findViewById(R.id.thumbnail_fl)).getForeground() != null);
        }
    }

    @Test
    public void onlyClipsAboveTheRequestedIdCountAsNew() throws Exception {
        signIn();
        MonitorActivity activity = open();
        // Not requested: a newer clip is just listed.
        serverCameras().getJSONObject(0).getJSONArray("clips").put(clip(110, "Parcel", 1700000400));
        // last_update is moved so the refresh stores Parcel, but without a pending request no
        // arrival toast shows.
        StandInServer.state().getJSONObject("cameras").put("last_update", 1700000400);
        refresh();
        assertEquals("Parcel|Parcel seen", rowText(row(activity, 0)));
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.new_clip_arrived)));

        // Requested, but the sync brings nothing above the highest id known at the request.
        AppPreferences.getInstance().setBoolean("NEW_CLIPS_REQUESTED", true);
        // The key is spelled as it stands; 110 is already the highest clip id, so a sync with
        // nothing above it leaves the request pending and the flag set.
        AppPreferences.getInstance().setIntValue("LARGERST_CLIP_ID", 110);
        StandInServer.state().getJSONObject("cameras").put("last_update", 1700000500);
        refresh();
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.new_clip_arrived)));
        assertTrue(AppPreferences.getInstance().getBoolean("NEW_CLIPS_REQUESTED"));
    }
}
