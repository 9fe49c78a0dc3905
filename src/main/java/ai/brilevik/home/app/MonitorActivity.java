/*
 * Shows the camera monitor and lets the user ask for a new clip. A request turns on a stored flag.
 * The fragment's sync then calls onNewClips for clips above the recorded id, and onNewClips turns
 * the flag off and tells the user. The flag lives in AppPreferences, so it stays set even if the
 * screen closes before a clip arrives.
 */
package ai.brilevik.home.app;

import ai.brilevik.home.app.lighting.MonitorFragment;
import ai.brilevik.home.app.utils.AppPreferences;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

/**
 * Hosts MonitorFragment: the cameras and their clips, and the request for a new clip.
 */
public class MonitorActivity extends BaseActivity implements MonitorFragment.OnNewClipsListener {

    /**
     * Kept so the button can call requestNewClip on the committed instance.
     */
    private MonitorFragment monitorFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_monitor, getString(R.string.monitor_title));

        monitorFragment = new MonitorFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, monitorFragment, "monitor").commit();

        findViewById(R.id.request_clip_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // requestNewClip stores the highest known clip id first; the flag makes the next
                // syncs report clips above it through onNewClips.
                monitorFragment.requestNewClip();
                // Set after requestNewClip, so the highest id is recorded before any sync can read
                // the flag.
                AppPreferences.getInstance().setBoolean("NEW_CLIPS_REQUESTED", true);
                // Confirms only that the request was sent, not that a clip has arrived.
                Toast.makeText(MonitorActivity.this, getString(R.string.new_clip_requested), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Called from the fragment's sync task off the main thread, once per new clip while the flag
     * is set; clearing the flag at once makes it tell the user only once.
     */
    @Override
    public void onNewClips() {
        // Cleared on the sync thread before the toast is posted, so a second new clip in the same
        // sync finds the flag off.
        AppPreferences.getInstance().setBoolean("NEW_CLIPS_REQUESTED", false);
        // A Toast must be created on the main thread, and this method is called from another one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MonitorActivity.this, getString(R.string.new_clip_arrived), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
