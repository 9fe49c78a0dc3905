/*
 * Shows a set of camera tiles and a list of the selected camera's clips, backed by a local
 * database that is refreshed from the server. fetchCameras requests the camera list, retrying on
 * failure, and passes the JSON to CamerasUpdateTask, which saves cameras and clips off the main
 * thread. The task's result picks either a full rebuild of the tiles through updateCameras(false)
 * or a clip-list refresh through updateCameras(true). updateCameras, updateModeSelection and
 * loadClips run in that order and share the selected camera, its tile index and the clip list.
 * requestNewClip stores the highest known clip id so the task can tell the host activity, through
 * OnNewClipsListener, when newer clips arrive.
 */
package ai.brilevik.home.app.lighting;

import ai.brilevik.home.app.ClipDetailsActivity;
import ai.brilevik.home.app.R;
import ai.brilevik.home.app.api.ApiClient;
import ai.brilevik.home.app.api.ResponseCallback;
import ai.brilevik.home.app.models.Camera;
import ai.brilevik.home.app.models.VideoClip;
import ai.brilevik.home.app.utils.AnalyticsManager;
import ai.brilevik.home.app.utils.AppLogger;
import ai.brilevik.home.app.utils.AppPreferences;
import ai.brilevik.home.app.utils.DateFormatter;
import ai.brilevik.home.app.utils.GlideUtils;
import ai.brilevik.home.app.views.images.ImageLoader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreateView starts a full load (newData false), while onStart and onResume start refreshes
 * (newData true), each allowing three attempts.
 */
public class MonitorFragment extends BaseFragment {

    private ProgressDialog progressDialog;
    private RelativeLayout parentLayout, loadingLayout;
    private LinearLayout modesLayout;
    /**
     * Holds one tile per shown camera, built in camera-list order, so an index here matches
     * selectedModeIndex and disabledModeIndexes. It is null until the first full rebuild, and
     * updateCameras(true) checks that to choose between reloading clips and building tiles.
     */
    private RelativeLayout[] modeLayouts;

    private Camera selectedCamera;
    private List<VideoClip> clips;
    /**
     * Tile indexes of disabled cameras; updateModeSelection skips these so their disabled
     * background is not overwritten.
     */
    private ArrayList<Integer> disabledModeIndexes;

    private OnNewClipsListener clipsListener;
    /**
     * Preference key under which requestNewClip stores the highest clip id known before a request;
     * CamerasUpdateTask compares incoming clip ids against it.
     */
    private String latestClipKey = "LARGERST_CLIP_ID";
    /**
     * Chooses the footer text shown when the clip list is empty; loadClips resets it to false
     * after each run.
     */
    private boolean loadingClips = false;

    private ListView clipListView;
    private ClipAdapter clipAdapter;
    /**
     * Shown only while the selected camera has no clips; it is inflated again when no footer is
     * attached and removed once clips exist.
     */
    private View footerView;
    private  int selectedModeIndex;

    /* ---------------------------------------------------------------------------------- LIFECYCLE
     *  Start of lifecycle methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back key cannot dismiss this dialog; requestNewClip's response callback cancels it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        new VideoClip();
        disabledModeIndexes = new ArrayList<>();
        AnalyticsManager.getInstance().logScreenView("Awareness");
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnNewClipsListener, or this cast throws
        // ClassCastException; CamerasUpdateTask calls the listener when newer clips arrive.
        clipsListener = (OnNewClipsListener) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        fetchCameras(true, 3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor, null);

        parentLayout = (RelativeLayout) view.findViewById(R.id.fragment_parent_rl);
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dummy click to consume touch events
            }
        });

        modesLayout = (LinearLayout) view.findViewById(R.id.cameras_ll);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.loading_rl);

        clipListView = (ListView) view.findViewById(R.id.cliplog_lv);

        clipListView.setOnItemClickListener(itemClickListener);
        showLoading();
        // A successful response here wipes stored clips and the task rebuilds the tiles; if every
        // attempt fails, the tiles are built from the local database instead.
        fetchCameras(false, 3);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.log("monitor fragment on resume");
        fetchCameras(true, 3);
    }

    /**
     * End of lifecycle methods
     * -----------------------------------------*/

    /* ---------------------------------------------------------------------- UI INTERACTION METHODS
     * Utility methods to fetch data and update UI
     * Start of UI interaction methods
     */
    private void updateModeSelection() {
        // The analytics event is only logged when a camera is selected, but the backgrounds and
        // clips below are still updated.
        if (selectedCamera != null) {
            AnalyticsManager.getInstance().logDetailedEvent("Awareness", selectedCamera.getName(), null);
        }
        // Requires modeLayouts to be built. For example, with three tiles, tile 1 disabled and
        // selectedModeIndex 2: tile 0 gets the default background, tile 1 keeps its disabled one
        // and tile 2 gets the selected one.
        for(int i=0;i<modeLayouts.length;i++) {
            if(i==selectedModeIndex) {
                modeLayouts[i].findViewById(R.id.home_scene_iv).setBackgroundResource(R.drawable.home_mode_selected_bg);
            }else if(!disabledModeIndexes.contains(i)){
                modeLayouts[i].findViewById(R.id.home_scene_iv).setBackgroundResource(R.drawable.home_mode_default_bg);
            }
        }
        loadClips();
    }
    private void loadClips() {
        if(selectedCamera != null) {
            // Newest clips come first because rows are sorted by time_stamp descending.
            String query = "select * from video_clip where camera_id = ? order by time_stamp DESC";
            clips = VideoClip.findWithQuery(VideoClip.class, query, String.valueOf(selectedCamera.getCameraId()));
            AppLogger.log("Video size : "+selectedCamera.getName()+" : "+clips.size() );
            // The adapter is created once and keeps its first list; later results are copied into
            // that list through replaceClips instead of creating a new adapter.
            if(clipAdapter == null) {
                clipAdapter = new ClipAdapter(clips);
                clipListView.setAdapter(clipAdapter);
            } else {
                clipAdapter.replaceClips(clips);
            }

            if(clips.size() > 0) {
                clipListView.removeFooterView(footerView);
            } else {
                // The footer count check stops repeated empty results from stacking several
                // footers.
                if(clipListView.getFooterViewsCount() == 0 ) {
                    footerView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_footer_view, null);
                    if(loadingClips) {
                        ((TextView)footerView.findViewById(R.id.listitem_tv)).setText(getString(R.string.loading_clips));
                    } else {
                        ((TextView)footerView.findViewById(R.id.listitem_tv)).setText(getString(R.string.no_clips_found));
                    }
                    clipListView.addFooterView(footerView);
                }
            }
        }
        // These also run when no camera is selected, so the loading indicator is cleared in every
        // case.
        loadingClips = false;
        hideLoading();
    }
    private void updateCameras(boolean refreshOnly) {
        AppLogger.log("Video updating UI"+refreshOnly+","+isActive);
        if(isActive) {
            // Cameras are sorted by the notifications column, which CamerasUpdateTask fills from
            // each camera's display_position.
            List<Camera> cameras = Camera.listAll(Camera.class,"notifications ASC");

            // Drops the first camera whose name equals the people string; because of the break,
            // only one such entry is removed.
            for(int i=0; i<cameras.size(); i++) {
                if (cameras.get(i).getName().equals(getString(R.string.people)) ) {
                    cameras.remove(i);
                    break;
                }
            }
            if(cameras.size() > 0) {
                // A full rebuild always selects the first camera. A refresh keeps the current
                // selection and only picks the first camera when nothing is selected yet. With no
                // cameras, the selection is left unchanged.
                if(!refreshOnly) {
                    selectedCamera = cameras.get(0);
                    selectedModeIndex = 0;
                }else{
                    if(selectedCamera == null) {
                        selectedCamera = cameras.get(0);
                        selectedModeIndex = 0;
                    }
                }
            }

            // A refresh after the tiles exist only reloads the clips. Otherwise the tiles are
            // rebuilt from scratch, and that includes a refresh that arrives before any tiles were
            // built.
            if(refreshOnly && modeLayouts != null) {
                loadClips();
                return;
            }

            disabledModeIndexes.clear();
            modesLayout.removeAllViews();
            modeLayouts = new RelativeLayout[cameras.size()];
            int count = cameras.size();
            for(int i=0; i<count; i++) {
                RelativeLayout listItem = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.listitem_home_modes, null);
                ImageView thumbnailView = (ImageView) listItem.findViewById(R.id.home_scene_iv);
                TextView nameTV = (TextView) listItem.findViewById(R.id.home_scene_tv);

                if(cameras.get(i).getMediaLink() != null) {
                    String path = cameras.get(i).getMediaLink();
                    // The cache key is the hash of the link without its query string, so links
                    // that differ only after '?' share one cached thumbnail; for example,
                    // 'a/b.png?t=1' and 'a/b.png?t=2' both hash 'a/b.png'.
                    String filename = path.split("\\?")[0];
                    int fileCode = filename.hashCode();
                    ImageLoader.getInstance(getActivity()).load(thumbnailView, Integer.toString(fileCode), cameras.get(i).getMediaLink());
                } else {
                    // Cameras without a link all share the "default" cache key.
                    ImageLoader.getInstance(getActivity()).load(thumbnailView, "default", cameras.get(i).getMediaLink());
                }

                nameTV.setText(cameras.get(i).getName());
                if(cameras.get(i).isDisabled()) {
                    disabledModeIndexes.add(i);
                    thumbnailView.setBackgroundResource(R.drawable.home_mode_disabled);
                }
                modeLayouts[i] = listItem;
                modesLayout.addView(listItem);
                // Copied into a final local so each click listener keeps its own tile index.
                final int index = i;

                listItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click on a disabled tile only shows that camera's reason and leaves
                        // the selection as it was.
                        if (!cameras.get(index).isDisabled()) {
                            selectedCamera = cameras.get(index);
                            selectedModeIndex = index;
                            updateModeSelection();
                        } else {
                            Toast.makeText(getActivity(), cameras.get(index).getDisabledReason(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            // Applies the selection backgrounds and loads the clips for the selected camera.
            updateModeSelection();
        } else {
            AppLogger.log("Trying to update detached fragment");
        }
    }
    /**
     * End of UI interaction methods
     * -----------------------------------*/

    /* ----------------------------------------------------------------------- API CLIENT METHODS
     * Start of API calling methods
     */

    public void requestNewClip() {
        // Records the largest stored clip id before asking the server for a new clip, so
        // CamerasUpdateTask can later report only clips with a higher id. With no stored clips,
        // the preference keeps its earlier value.
        String query = "select * from video_clip order by clip_id DESC";
        List<VideoClip> tempClips = VideoClip.findWithQuery(VideoClip.class, query);
        if(tempClips.size() > 0) {
            int lastclipId = tempClips.get(0).getClipId();
            AppPreferences.getInstance().setIntValue(latestClipKey, lastclipId);
        }

        String url = ApiClient.baseUrl+"/cameras/clips/request";
        ApiClient.getInstance(getContext()).sendRequest(url, null, ApiClient.METHOD_POST, new ResponseCallback(getContext()) {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                // The dialog is cancelled for every response, failed ones included.
                progressDialog.cancel();
                // Only a non-null response with code 100 counts as success, the same check
                // fetchCameras uses.
                if(response != null && response.code == 100) {
                    AppLogger.log("new clip response : "+response.body);
                    try {
                        JSONObject reply = new JSONObject(response.body);
                        if(reply.has("success")) {
                            reply.getBoolean("success");
                        }
                    } catch (JSONException e) {e.printStackTrace(); }
                }
            }
        });
    }
    /**
     * A newData of true means a refresh and maps to task mode 1; false means a full load that
     * first deletes all stored clips and maps to mode 2. retries counts the attempts left; while
     * isActive holds, each failed response shows an error and calls again with one fewer.
     */
    private void fetchCameras(boolean newData, int retries) {
        showLoading();
        // Out of attempts: a full load falls back to the cameras and clips already in the database
        // and rebuilds the tiles from them, while a refresh stops. For example, starting from 3,
        // three failed responses lead to a call with 0.
        if(retries == 0) {
            AppLogger.log("Network issue. Reaching retry limits");
            if (!newData) {
                AppLogger.log("Could not fetch clips from server, using local cache");
                updateCameras(false);
                loadingLayout.setVisibility(View.GONE);
            }
            return;
        }

        String url = ApiClient.baseUrl+"/cameras";
        ApiClient.getInstance(getContext()).sendRequest(url, null, ApiClient.METHOD_GET, new ResponseCallback(getContext()) {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                if (response != null && response.code == 100) {
                    if (!newData) {
                        // Wiping clips here empties the clip table, which alone makes the task
                        // process the response even when last_update has not changed.
                        VideoClip.deleteAll(VideoClip.class);
                    }
                    new CamerasUpdateTask(response.body, newData ? 1 : 2).execute();
                } else {
                    if(isActive) { // If UI is attached then show the error and retry
                        showError(MonitorFragment.this.getString(R.string.network_error_message));
                        fetchCameras(newData, retries - 1);
                    }
                    // Runs after a retry has been started, so a failed attempt hides the loading
                    // indicator that the retry's call just showed.
                    hideLoading();
                }
            }
        });
    }

    //-----------------------------------------------------------------------------------------------------------------
    /* -------------------------------------------------------------------------------- UI COMPONENTS
     * Start of UI adapters and callbacks
     */

    private class ClipAdapter extends BaseAdapter {

        /**
         * The first list passed in is kept for the adapter's whole life; later updates are copied
         * into it.
         */
        List<VideoClip> clips;

        public ClipAdapter(List<VideoClip> list) {
            clips = list;
        }

        /**
         * Clears and refills the adapter's own list, then asks the ListView to redraw. The
         * argument must be a different list from the adapter's, or clearing first would leave both
         * empty.
         */
        public void replaceClips(List<VideoClip> list) {
            clips.clear();
            clips.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return clips.size();
        }

        @Override
        public Object getItem(int position) {
            return clips.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The server clip id serves as the row id.
            return clips.get(position).getClipId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated only when no recycled view is supplied; the holder stored as the
            // tag saves repeated findViewById lookups.
            if(convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_clips, null);
                holder.root = (RelativeLayout) convertView.findViewById(R.id.list_item_rl);
                holder.thumbnailFrame = (FrameLayout) convertView.findViewById(R.id.thumbnail_fl);
                holder.titleView = (TextView) convertView.findViewById(R.id.listitem_title_tv);
                holder.bodyView = (TextView) convertView.findViewById(R.id.listitem_body_tv);
                holder.timeView = (TextView) convertView.findViewById(R.id.listitem_time_tv);
                holder.thumbnailView = (ImageView) convertView.findViewById(R.id.thumbnail_iv);
                holder.playView = (ImageView) convertView.findViewById(R.id.play_iv);
                holder.viewedView = (ImageView) convertView.findViewById(R.id.viewed_iv);
                holder.shareView = (ImageView) convertView.findViewById(R.id.share_iv);
                convertView.setTag(holder);
            }
            holder = (ViewHolder) convertView.getTag();
            holder.titleView.setText(clips.get(position).getClipLabel());
            holder.titleView.setTypeface(null, Typeface.BOLD);
            holder.bodyView.setText(clips.get(position).getClipMessage());
            holder.timeView.setText(DateFormatter.formatTime(String.valueOf(clips.get(position).getTimeStamp()), true));
            holder.shareView.setVisibility(View.GONE);
            // Labels containing "enabled" or "disabled" are shown without the play icon or dark
            // overlay; every other label gets both.
            if(clips.get(position).getClipLabel().contains("enabled")
                    || clips.get(position).getClipLabel().contains("disabled")) {
                holder.playView.setVisibility(View.GONE);
                holder.thumbnailFrame.setForeground(null);
            } else {
                holder.playView.setVisibility(View.VISIBLE);
                holder.thumbnailFrame.setForeground(new ColorDrawable(getResources().getColor(R.color.transparent_black)));
            }
            // Glide shows the loading animation while the thumbnail loads and the camera-disabled
            // image if loading fails, with requests tied to this fragment.
            GlideUtils.getRequestManager(MonitorFragment.this).load(clips.get(position).getThumbnailUrl())
                    .placeholder(R.drawable.loading_animation)
                    .error(R.drawable.camera_disabled)
                    .centerCrop().into(holder.thumbnailView);
            holder.thumbnailView.setAdjustViewBounds(true);
            // The viewed marker appears only for clips the server reported as viewed.
            if(clips.get(position).isViewed()) {
                holder.viewedView.setVisibility(View.VISIBLE);
            } else {
                holder.viewedView.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder { // thumbnail, time, message, status
            RelativeLayout root;
            FrameLayout thumbnailFrame;
            TextView titleView, bodyView, timeView;
            ImageView thumbnailView, playView, viewedView, shareView;
        }
    }
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Guarded because the empty-list footer is itself a clickable row. Positions index the
            // clips field, which holds the same items in the same order as the adapter's list.
            if(clips != null && clips.size() > 0) {
                // The detail screen's title is the clip's camera name, or "Camera" when no stored
                // camera matches the id.
                List<Camera> cameras = Camera.find(Camera.class,"camera_id = ?",String.valueOf(clips.get(position).getCameraId()));
                Intent intent = new Intent(getActivity(), ClipDetailsActivity.class);
                if(cameras.size() > 0) {
                    intent.putExtra("TITLE", cameras.get(0).getName());
                }else{
                    intent.putExtra("TITLE", "Camera");
                }
                VideoClip clip = clips.get(position);
                intent.putExtra("CAMERA_ID", clip.getCameraId());
                intent.putExtra("CLIP_ID", clip.getClipId());
                startActivity(intent);
            }
        }
    };
    /**
     * Implemented by the host activity (see onAttach). onNewClips is called from
     * CamerasUpdateTask's worker thread, once for each incoming clip whose id exceeds the stored
     * one.
     */
    public interface OnNewClipsListener {
        public void onNewClips();
    }

    /**
     * Parses a /cameras response and writes cameras and clips to the database off the main thread.
     * mode is 1 for a refresh or 2 for a full load; the returned value tells onPostExecute what UI
     * work to do, and 0 means none.
     */
    class CamerasUpdateTask extends AsyncTask<Void, Void, Integer> {
        String json;
        int mode;

        public CamerasUpdateTask(String jsonString, int mode) {
            this.json = jsonString;
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            AppLogger.log("cameras response : " + json);
            try {
                JSONObject reply = new JSONObject(json);
                long response_update = reply.getLong("last_update");
                AppLogger.log("LAST UPDATE : "+response_update+","+AppPreferences.getInstance().getCamerasLastUpdate()+"Video clip Count"+ VideoClip.count(VideoClip.class));
                // The work is skipped, returning 0, unless the server's last_update is newer than
                // the stored one, the clip table is empty, or this is a full load. For example,
                // stored 500, response 500, clips present and mode 1 give 0 and no UI update.
                if(AppPreferences.getInstance().getCamerasLastUpdate() < response_update
                        || VideoClip.count(VideoClip.class) == 0 || mode == 2) {
                    // Saved before the cameras are parsed, so a JSON error further down still
                    // leaves the new last_update stored.
                    AppPreferences.getInstance().setCamerasLastUpdate(response_update);

                    JSONArray camerasList = reply.getJSONArray("cameras");
                    for (int i = 0; i < camerasList.length(); i++) {
                        JSONObject cameraObject = camerasList.getJSONObject(i);
                        int id = cameraObject.getInt("id");
                        AppLogger.log("camera : " + cameraObject.getString("name")+","+id+","+cameraObject.getJSONArray("clips").length());
                        // The people camera is skipped together with its clips, matching the
                        // filter in updateCameras.
                        if(cameraObject.getString("name").equals(getString(R.string.people))) continue;

                        Camera camera = new Camera();
                        camera.setCameraId(cameraObject.getInt("id"));
                        camera.setName(cameraObject.getString("name"));
                        if(cameraObject.has("icon")) {
                            camera.setMediaLink(cameraObject.getString("icon"));
                        }
                        if(cameraObject.has("disabled")) {
                            camera.setDisabled(cameraObject.getBoolean("disabled"));
                        }
                        if(cameraObject.has("disabled_reason")) {
                            camera.setDisabledReason(cameraObject.getString("disabled_reason"));
                        }
                        if(cameraObject.has("display_position")) {
                            // display_position is stored in the notifications field, which
                            // updateCameras sorts by.
                            camera.setNotifications(cameraObject.getInt("display_position"));
                        }
                        camera.save();

                        JSONArray clipsList = cameraObject.getJSONArray("clips");
                        if(clipsList.length() > 0) {
                            VideoClip clip;
                            for (int j = 0; j < clipsList.length(); j++) {
                                JSONObject clipObject = clipsList.getJSONObject(j);
                                AppLogger.log("Clip Id : "+clipObject.getInt("cid")+","+clipObject.getInt("id"));
                                // Clips are matched by server id. A known clip only has its viewed
                                // flag updated, while an unknown one is created with all its
                                // fields.
                                List<VideoClip> tempClip = VideoClip.find(VideoClip.class,"clip_id = ?",String.valueOf(clipObject.getInt("id")));
                                if(tempClip.size() > 0){
                                    clip = tempClip.get(0);
                                    clip.setViewed(clipObject.getBoolean("viewed"));
                                    clip.setThumbnailUrl(clip.getThumbnailUrl());
                                    clip.save();
                                }else{
                                    clip = new VideoClip();
                                    clip.setCameraId(clipObject.getInt("cid"));
                                    clip.setClipId(clipObject.getInt("id"));
                                    clip.setClipLabel(clipObject.getString("label"));
                                    clip.setClipMessage(clipObject.getString("message"));
                                    clip.setMediaLink(clipObject.getString("media"));
                                    clip.setTimeStamp(clipObject.getInt("epoch"));
                                    // A clip without thumbnail_media gets an empty thumbnail URL,
                                    // so Glide shows its error image for it.
                                    String url = clipObject.has("thumbnail_media") ? clipObject.getString("thumbnail_media") : "";
                                    clip.setThumbnailUrl(url);
                                    clip.setViewed(clipObject.getBoolean("viewed"));
                                    clip.save();
                                }
                                // Checked for both updated and newly created clips, so one
                                // response can call the listener several times.
                                if(AppPreferences.getInstance().getBoolean("NEW_CLIPS_REQUESTED")) {
                                    int clipId = AppPreferences.getInstance().getIntWithDefault(latestClipKey);
                                    if(clip.getClipId() > clipId) {
                                        clipsListener.onNewClips();
                                    }
                                }
                            }
                        }
                    }
                }else {
                    return 0;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed response also yields 0, so the UI only hides its loading indicator.
                return 0;
            }
            return mode;
        }
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Mode 2 rebuilds the tiles and resets the selection to the first camera. Mode 1 keeps
            // the selection and, once tiles exist, only reloads clips.
            if(result == 2) {
                loadingLayout.setVisibility(View.GONE);
                updateCameras(false);
            } else if (result == 1) {
                AppLogger.log("MonitorFragment---onPostExecute--updateCamerasUI");
                loadingLayout.setVisibility(View.GONE);
                updateCameras(true);
            }
            hideLoading();
        }
    }
}
