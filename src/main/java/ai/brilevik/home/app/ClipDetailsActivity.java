/*
 * Shows one clip by looking it up in the local database first and, if it is not stored, in the
 * server's camera list. Both paths end in showClip, which fills the text views and starts
 * playback. On the server path the spinner covers the request, and a clip found nowhere leaves the
 * views empty.
 */
package ai.brilevik.home.app;

import ai.brilevik.home.app.api.ApiClient;
import ai.brilevik.home.app.api.ResponseCallback;
import ai.brilevik.home.app.models.VideoClip;
import ai.brilevik.home.app.utils.AppLogger;
import ai.brilevik.home.app.utils.DateFormatter;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One clip: its camera's title, label, message, time, and its media playing. Opened from a tapped
 * clip (int extras CAMERA_ID, CLIP_ID) or from a notification through HomeActivity (the same
 * extras as strings), both with the string extra TITLE.
 */
public class ClipDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_clip_details, getIntent().getStringExtra("TITLE"));

        Bundle extras = getIntent().getExtras();
        // String.valueOf turns int and string extras into the same text, so int 42 and "42" both
        // give "42". The database query and the JSON id comparisons rely on that.
        final String cameraId = String.valueOf(extras.get("CAMERA_ID"));
        final String clipId = String.valueOf(extras.get("CLIP_ID"));

        List<VideoClip> clips = VideoClip.find(VideoClip.class, "clip_id = ?", clipId);
        // When several stored rows share the clip_id, only the first is shown.
        if (clips.size() > 0) {
            VideoClip clip = clips.get(0);
            showClip(clip.getClipLabel(), clip.getClipMessage(), clip.getTimeStamp(), clip.getMediaLink());
            return;
        }
        // A clip from a notification may not be synced yet: look it up in the server's cameras.
        showLoading();
        // The server has no single-clip request here, so every camera is fetched and searched by
        // the two ids.
        ApiClient.getInstance(this).sendRequest(ApiClient.baseUrl + "/cameras", null, ApiClient.METHOD_GET, new ResponseCallback(this) {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                hideLoading();
                // Only code 100 is parsed, and other responses just end the loading state. A null
                // response is checked because the callback can receive one.
                if (response != null && response.code == 100) {
                    try {
                        JSONArray cameras = new JSONObject(response.body).getJSONArray("cameras");
                        for (int i = 0; i < cameras.length(); i++) {
                            // Camera ids are compared as strings, so they must match the extra
                            // exactly, for example "7" and "7".
                            if (!cameras.getJSONObject(i).getString("id").equals(cameraId)) continue;
                            JSONArray clipsList = cameras.getJSONObject(i).getJSONArray("clips");
                            for (int j = 0; j < clipsList.length(); j++) {
                                JSONObject clip = clipsList.getJSONObject(j);
                                // A clip id found under several entries of the matching camera is
                                // shown once per match, and the last match stays on screen.
                                if (clip.getString("id").equals(clipId)) {
                                    showClip(clip.getString("label"), clip.getString("message"), clip.getLong("epoch"), clip.getString("media"));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * epoch is in seconds, because formatTime multiplies it by 1000 and shows the date too. media
     * is a URI string that the VideoView plays.
     */
    private void showClip(String label, String message, long epoch, String media) {
        AppLogger.log("clip media : " + media);
        ((TextView) findViewById(R.id.clip_label_tv)).setText(label);
        ((TextView) findViewById(R.id.clip_message_tv)).setText(message);
        ((TextView) findViewById(R.id.clip_time_tv)).setText(DateFormatter.formatTime(String.valueOf(epoch), true));
        VideoView videoView = (VideoView) findViewById(R.id.clip_vv);
        videoView.setVideoURI(Uri.parse(media));
        // Playback starts at once without user action, whichever path supplied the clip.
        videoView.start();
    }
}
