/*
 * Runs the main home screen after login: it shows up to seven home-mode buttons and a "more"
 * button, plus a bottom bar whose buttons the server turns on or off. onCreate wires the views
 * and, when a login token is stored, either refreshes data or logs in again with saved
 * credentials. onResume starts a timer that calls refreshData every 3 seconds, which chains
 * fetchStatistics into updateHomeButtons and fetchHomeModes into updateSceneButtons and
 * bindScenes; onPause stops that timer. Logout, failed auto-login and the login screen's result
 * all pass through the shared request code 1009, handled in onActivityResult.
 */
package ai.brilevik.home.app;

import ai.brilevik.home.app.api.ApiClient;
import ai.brilevik.home.app.api.ResponseCallback;
import ai.brilevik.home.app.firebase.DeepLinkHandler;
import ai.brilevik.home.app.firebase.TokenUploader;
import ai.brilevik.home.app.models.AutomationArea;
import ai.brilevik.home.app.models.Camera;
import ai.brilevik.home.app.models.ControlColor;
import ai.brilevik.home.app.models.HomeLocation;
import ai.brilevik.home.app.models.HotButton;
import ai.brilevik.home.app.models.PairedSource;
import ai.brilevik.home.app.models.RadioLocation;
import ai.brilevik.home.app.models.Scene;
import ai.brilevik.home.app.models.VideoClip;
import ai.brilevik.home.app.utils.AnalyticsManager;
import ai.brilevik.home.app.utils.AppLogger;
import ai.brilevik.home.app.utils.AppPreferences;
import ai.brilevik.home.app.utils.HeartBeatService;
import ai.brilevik.home.app.utils.SceneManager;
import ai.brilevik.home.app.views.images.ImageLoader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.simbio.encryption.Encryption;

/**
 * Serves as the drawer menu listener and as the default click listener for the mode buttons. The
 * mode buttons only do something once updateSceneButtons gives each one its own listener.
 */
public class HomeActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    private RelativeLayout modeLayout1;
    private RelativeLayout modeLayout2;
    private RelativeLayout modeLayout3;
    private RelativeLayout modeLayout4;
    private RelativeLayout modeLayout5;
    private RelativeLayout modeLayout6;
    private RelativeLayout modeLayout7;
    private RelativeLayout moreModeLayout;
    private RelativeLayout aiLayout;
    private RelativeLayout wellnessLayout;
    private RelativeLayout controlLayout;
    /**
     * Holds the seven mode buttons in screen order; index i shows the i-th scene returned by the
     * sorted query in updateSceneButtons. moreModeLayout is kept out of this list so bindScenes
     * can always fill it separately.
     */
    private ArrayList<RelativeLayout> modeLayouts;
    private RelativeLayout preferencesLayout;
    private RelativeLayout reportLayout;
    private TextView versionText;
    private ProgressBar progressBar;
    private int counter = 0;
    private LinearLayout bottomBarLayout;
    private View aiBadgeView;
    private View controlBadgeView;
    /**
     * Badge states read from the statistics response; updateHomeButtons shows or hides the badge
     * views from them. They stay false until a response sets them.
     */
    private boolean awarenessEnabled;
    private boolean controlEnabled;
    private TokenUploader tokenUploader;

    /**
     * Created in onResume only on the normal (not control-only) path and set back to null in
     * onPause. A null check therefore tells whether a refresh loop is running.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;
    private Handler handler;
    public boolean isRefreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stores the device language mapping from getLocale before any request is made;
        // fetchStatistics may later overwrite it with the server's locale.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        AnalyticsManager.getInstance().logLifecycleEvent("Launch", "App Launched");
        AppPreferences.getInstance().setLocale(getLocale());
        tokenUploader = new TokenUploader(this);

        AnalyticsManager.getInstance().logScreenView("Home");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        versionText = (TextView) findViewById(R.id.version_name_tv);
        versionText.setText(AnalyticsManager.getInstance().getApartmentId() + "\n" + getString(R.string.version) + " 2.18.07(21807)");

        progressBar = (ProgressBar) findViewById(R.id.toolbar_progress);
        progressBar.setVisibility(View.INVISIBLE);

        aiLayout = (RelativeLayout) findViewById(R.id.home_ai_ll);
        bottomBarLayout = (LinearLayout) aiLayout.getParent();
        // Kept invisible until updateHomeButtons has chosen which buttons appear and sized them,
        // so the bar never shows with stale widths.
        bottomBarLayout.setVisibility(View.INVISIBLE);
        wellnessLayout = (RelativeLayout) findViewById(R.id.wellness_prefs_rl);
        controlLayout = (RelativeLayout) findViewById(R.id.home_control_ll);

        aiBadgeView = findViewById(R.id.home_ai_badge_view);
        controlBadgeView = findViewById(R.id.home_control_badge_view);

        aiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppPreferences.getInstance().getBooleanFlag("SHOW_AWARENESS")) {
                    Intent intent = new Intent(HomeActivity.this, MonitorActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(HomeActivity.this, getString(R.string.feature_under_dev), Toast.LENGTH_SHORT).show();
                }
            }
        });

        wellnessLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppPreferences.getInstance().getBooleanFlag("SHOW_WELLNESS")) {
                    Intent intent = new Intent(HomeActivity.this, WellnessActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(HomeActivity.this, getString(R.string.feature_under_dev), Toast.LENGTH_SHORT).show();
                }
            }
        });

        controlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppPreferences.getInstance().getBooleanFlag("SHOW_CONTROL")) {
                    Intent intent = new Intent(HomeActivity.this, ControlActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(HomeActivity.this, getString(R.string.feature_under_dev), Toast.LENGTH_SHORT).show();
                }
            }
        });

        modeLayouts = new ArrayList<>();

        modeLayout1 = (RelativeLayout) findViewById(R.id.home_mode_1);
        // These click listeners do nothing yet; updateSceneButtons replaces them with per-scene
        // listeners after scenes are loaded.
        modeLayout1.setOnClickListener(this);

        modeLayout2 = (RelativeLayout) findViewById(R.id.home_mode_2);
        modeLayout2.setOnClickListener(this);

        modeLayout3 = (RelativeLayout) findViewById(R.id.home_mode_3);
        modeLayout3.setOnClickListener(this);

        modeLayout4 = (RelativeLayout) findViewById(R.id.home_mode_4);
        modeLayout4.setOnClickListener(this);

        modeLayout5 = (RelativeLayout) findViewById(R.id.home_mode_5);
        modeLayout5.setOnClickListener(this);

        modeLayout6 = (RelativeLayout) findViewById(R.id.home_mode_6);
        modeLayout6.setOnClickListener(this);

        modeLayout7 = (RelativeLayout) findViewById(R.id.home_mode_7);
        modeLayout7.setOnClickListener(this);

        // The eighth slot is the "more" button: it gets a dots icon here and is kept out of
        // modeLayouts.
        moreModeLayout = (RelativeLayout) findViewById(R.id.home_mode_8);
        ((ImageView) moreModeLayout.findViewById(R.id.home_scene_iv)).setImageResource(R.drawable.more_dot);
        moreModeLayout.setOnClickListener(this);


        modeLayouts.add(modeLayout1);
        modeLayouts.add(modeLayout2);
        modeLayouts.add(modeLayout3);
        modeLayouts.add(modeLayout4);
        modeLayouts.add(modeLayout5);
        modeLayouts.add(modeLayout6);
        modeLayouts.add(modeLayout7);

        preferencesLayout = (RelativeLayout) findViewById(R.id.preferences_rl);
        reportLayout = (RelativeLayout) findViewById(R.id.report_rl);

        preferencesLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppPreferences.getInstance().getBooleanFlag("SHOW_PREFERENCES")) {
                    Intent intent = new Intent(HomeActivity.this, ProfileHomeActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(HomeActivity.this, getString(R.string.feature_under_dev), Toast.LENGTH_SHORT).show();
                }
            }
        });

        reportLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, ReportActivity.class);
                intent.putExtra("title", getString(R.string.sleep_report));
                startActivity(intent);
            }
        });

        // Without a stored token nothing is started here; onResume then sends the user to
        // LoginActivity.
        if (AppPreferences.getInstance().getLoginToken() != null) {
            startHeartBeat();

            AppLogger.log("Clip Activity start from onCreate: " + getIntent());
            // When the app is reopened from recents, the old launch intent could carry a stale
            // CLIP_DETAIL action, so clip handling is skipped in that case.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                handleClipIntent(getIntent());
            } else {
                AppLogger.log("App launched from history");
            }
            // The arguments passed here differ from onResume's call; the meaning of these
            // arguments is defined in TokenUploader.
            tokenUploader.uploadToken(true, 5);

            AppLogger.log("TIME : " + System.currentTimeMillis() + "," + AppPreferences.getInstance().getLastLogin());
            // Re-authenticate once the last login is older than 20 days
            if (System.currentTimeMillis() - AppPreferences.getInstance().getLastLogin() < (20 * 24 * 3600 * 1000)) {
                refreshData();
            } else {
                autoLogin();
            }
        }
        preferencesLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the HeartBeatService. Logout and failed auto-login stop it again with a matching
     * stopService call.
     */
    private void startHeartBeat() {
        Intent serviceIntent = new Intent(this, HeartBeatService.class);
        startService(serviceIntent);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Logs in again with the stored credentials and, on success, stores the new token and login
     * time, then refreshes. Only a code-100 response is parsed. Any other code, or a null
     * response, logs the user out completely and opens LoginActivity.
     */
    private void autoLogin() {
        showProgress();
        Encryption encryptor;
        // The stored username and password are encrypted with the key material LoginActivity
        // exposes, so the same triple must be used here to read them back.
        encryptor = Encryption.getDefault(LoginActivity.botKey, LoginActivity.botSalt, LoginActivity.botKeyBytes);
        String username = encryptor.decryptOrNull(AppPreferences.getInstance().getUsername());
        String password = encryptor.decryptOrNull(AppPreferences.getInstance().getPassword());
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("email", username);
            jsonRequest.put("password", password);
            AppLogger.debug("username : " + username);
            ApiClient.getInstance(this).postJson(ApiClient.authenticateUrl, jsonRequest, new ResponseCallback(this) {
                @Override
                public void onResponse(ApiClient.ApiResponse response) {
                    if (response != null) {
                        AppLogger.debug("Login Response:");
                        AppLogger.debug(response.body);
                    } else {
                        AppLogger.log("Login Response: null");
                    }
                    // A code-100 reply can still be a refused login. In that case the code below
                    // only shows a toast; it keeps the session and does not open the login screen.
                    if (response != null && response.code == 100) {
                        AppLogger.log("Login Response: Success");
                        try {
                            JSONObject jsonObject = new JSONObject(response.body);
                            if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                AppPreferences.getInstance().setLoginToken(jsonObject.getString("token"));
                                AppPreferences.getInstance().setLastLogin(System.currentTimeMillis());
                                refreshData();
                            } else if (jsonObject.has("error") && jsonObject.get("error") instanceof String) {
                                Toast.makeText(HomeActivity.this, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                            } else if (jsonObject.has("errors") && jsonObject.get("errors") instanceof JSONArray) {
                                Toast.makeText(HomeActivity.this, jsonObject.getJSONArray("errors").getJSONObject(0).getString("msg"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(HomeActivity.this, "Unable to login. Check credentials and try again", Toast.LENGTH_SHORT).show();
                            }
                            hideProgress();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideProgress();
                        }
                    } else {
                        // Same teardown as confirmLogout: wipe cached data, unregister the push
                        // token, stop the heartbeat, then request login with code 1009.
                        AnalyticsManager.getInstance().logDetailedEvent("Login", "Auto Login failed, logged out", null);
                        AppLogger.log("Login Response: Failed");
                        clearUserData();
                        tokenUploader.unregister(5);
                        Intent serviceIntent = new Intent(HomeActivity.this, HeartBeatService.class);
                        stopService(serviceIntent);
                        Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                        startActivityForResult(intent, 1009);
                        Toast.makeText(HomeActivity.this, getString(R.string.auto_login_failed), Toast.LENGTH_SHORT).show();
                        hideProgress();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            hideProgress();
        }
    }

    /**
     * Turns on sticky immersive full-screen mode only when Build.MODEL appears in the app's list
     * of full-screen models; other devices keep the normal system bars.
     */
    private void applySystemUi() {
        String model = Build.MODEL;
        AppLogger.log("MODEL : " + model);
        if (Arrays.asList(EloraApp.fullscreenModels).contains(model)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * The two requests run independently, and each response updates its own part of the screen
     * when it arrives.
     */
    private void refreshData() {
        fetchStatistics();
        fetchHomeModes();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume. onCreate already uploads once with different arguments.
        tokenUploader.uploadToken(false, 5);
        // A missing token means logged out. The login deep link is processed before LoginActivity
        // opens, and onActivityResult decides what happens next.
        if (AppPreferences.getInstance().getLoginToken() == null) {
            DeepLinkHandler.getInstance(this).handleLoginLink();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, 1009);
        } else {
            DeepLinkHandler.getInstance(this).handleWellnessLink();
            AppPreferences.getInstance().fetchStatistics(this);
            // Control-only accounts go to ControlHomeActivity, and no refresh timer is started, so
            // onPause's null check has nothing to cancel.
            if (AppPreferences.getInstance().isControlOnly()) {
                Intent intent = new Intent(this, ControlHomeActivity.class);
                startActivity(intent);
            } else {
                applySystemUi();
                updateSceneButtons();
                // The timer thread cannot touch views, so each tick posts refreshData through a
                // Handler created here on the main thread.
                handler = new Handler();
                refreshTimer = new Timer();
                refreshTask = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshData();
                            }
                        });
                    }
                };
                // The first run has zero delay, so data refreshes at once on resume and then every
                // 3000 ms; each run shows the progress bar through fetchHomeModes.
                refreshTimer.scheduleAtFixedRate(refreshTask, 0, 3000);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The check matters because the refresh loop is not started when logged out or in
        // control-only mode.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTask.cancel();
            refreshTimer = null;
            refreshTask = null;
        }
    }

    /**
     * Fills the seven mode slots from the list in order. Slot i is shown if scene i exists and
     * hidden otherwise; with three scenes, slots 0–2 are shown and 3–6 hidden. Extra scenes beyond
     * seven are ignored. Every slot's background is reset to the default here, so
     * updateSceneButtons must mark the selection after this call.
     */
    private void bindScenes(List<Scene> scenes) {
        for (int i = 0; i < 7; i++) {
            AppLogger.log("Total scenes : " + scenes.size());
            if (i < scenes.size()) {
                ((TextView) modeLayouts.get(i).findViewById(R.id.home_scene_tv)).setText(scenes.get(i).getName());
                AppLogger.log("Image URL : " + scenes.get(i).getName());
                String imageUrl = scenes.get(i).getIconUrl();
                // The image cache key is the hash of the URL without its query string. For example
                // "a.png?v=1" and "a.png?v=2" share one key, while the full URL is still used for
                // the download.
                String[] imageString = imageUrl.split("\\?");
                ImageLoader.getInstance(this).load((ImageView) modeLayouts.get(i).findViewById(R.id.home_scene_iv), Integer.toString(imageString[0].hashCode()), scenes.get(i).getIconUrl());
                modeLayouts.get(i).findViewById(R.id.home_scene_iv).setBackgroundResource(R.drawable.home_mode_default_bg);
                modeLayouts.get(i).setVisibility(View.VISIBLE);
            } else {
                modeLayouts.get(i).setVisibility(View.INVISIBLE);
            }
        }
        ((TextView) moreModeLayout.findViewById(R.id.home_scene_tv)).setText(getResources().getString(R.string.more));
        moreModeLayout.findViewById(R.id.home_scene_iv).setBackgroundResource(R.drawable.home_mode_default_bg);
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Back closes the open drawer first; only when it is already closed does the default back
     * action run.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Deletes every cached model table and the image cache, and resets two preference values. The
     * login token is not touched here; logout and failed auto-login both call this before opening
     * LoginActivity.
     */
    private void clearUserData() {
        AutomationArea.deleteAll(AutomationArea.class);
        Camera.deleteAll(Camera.class);
        VideoClip.deleteAll(VideoClip.class);
        ControlColor.deleteAll(ControlColor.class);
        HotButton.deleteAll(HotButton.class);
        HomeLocation.deleteAll(HomeLocation.class);
        Scene.deleteAll(Scene.class);
        PairedSource.deleteAll(PairedSource.class);
        RadioLocation.deleteAll(RadioLocation.class);
        AppPreferences.getInstance().setCamerasLastUpdate(0);
        AppPreferences.getInstance().setShowClimate(false);
        clearImageCache(getApplicationContext());
    }

    /**
     * Removes only the files directly inside the private "image_cache" directory. Any exception is
     * logged and ignored so logout can continue.
     */
    private void clearImageCache(Context context) {
        try {
            File dir = new ContextWrapper(context).getDir("image_cache", Context.MODE_PRIVATE);
            if (dir != null && dir.isDirectory()) {
                for (String child : dir.list()) {
                    new File(dir, child).delete();
                }
            }
        } catch (Exception e) {
            AppLogger.log("Something went wrong when clearing the cache.\n" + e.getMessage());
        }
    }

    /**
     * Logout happens only after the user confirms. It then runs the same teardown as a failed
     * auto-login and opens LoginActivity with request code 1009.
     */
    private void confirmLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.logout_message));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AnalyticsManager.getInstance().logDetailedEvent("Logout", "User logged out", null);
                clearUserData();
                tokenUploader.unregister(5);
                Intent serviceIntent = new Intent(HomeActivity.this, HeartBeatService.class);
                stopService(serviceIntent);
                Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                startActivityForResult(intent, 1009);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Every item closes the drawer and reports the selection as handled, including items not
     * matched here.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.nav_feedback) {
            Intent intent = new Intent(HomeActivity.this, FeedbackActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_logout) {
            confirmLogout();
        } else if (id == R.id.nav_about_us) {
            AnalyticsManager.getInstance().logScreenView("About Us");
            // The page choice compares the language's display name in the default locale, so it
            // matches only when the device language is Japanese.
            Locale locale = Locale.getDefault();
            String language = locale.getDisplayLanguage();
            String url;
            if (language.equals("日本語")) {
                url = "https://homeapp.example/jp";
            } else {
                url = "http://www.homeapp.example";
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            startActivity(browserIntent);
        }
        // The drawer is closed even when an activity or browser was just launched.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Reads the user statistics. It stores the locale, the badge states and the page-visibility
     * flags, then redraws the bottom bar. On a non-100 response or a JSON error nothing changes
     * and updateHomeButtons is not called.
     */
    private void fetchStatistics() {
        ApiClient.getInstance(this).sendRequest(ApiClient.baseUrl + "/user/statistics", null, ApiClient.METHOD_GET, new ResponseCallback(this) {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                if (response != null) {
                    AppLogger.debug("Stats Response:");
                    AppLogger.debug(response.body);
                } else {
                    AppLogger.log("Stats Response: null");
                }
                if (response != null && response.code == 100) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body);

                        if (jsonObject.has("locale")) {
                            AppPreferences.getInstance().setLocale(jsonObject.getString("locale"));
                        }
                        // If "badges" is missing, both badge fields keep their previous values; if
                        // it is present, any missing key counts as false.
                        if (jsonObject.has("badges")) {
                            JSONObject badges = jsonObject.getJSONObject("badges");
                            if (badges.has("control")) {
                                controlEnabled = badges.getBoolean("control");
                            } else {
                                controlEnabled = false;
                            }
                            if (badges.has("awareness")) {
                                awarenessEnabled = badges.getBoolean("awareness");
                            } else {
                                awarenessEnabled = false;
                            }
                        }
                        // Each page flag is written only when its key is present, so missing keys
                        // keep whatever value was stored before.
                        if (jsonObject.has("enabled_pages")) {
                            JSONObject enabledPages = jsonObject.getJSONObject("enabled_pages");
                            if (enabledPages.has("control")) {
                                AppPreferences.getInstance().setBooleanFlag("SHOW_CONTROL", enabledPages.getBoolean("control"));
                            }
                            if (enabledPages.has("preferences")) {
                                AppPreferences.getInstance().setBooleanFlag("SHOW_PREFERENCES", enabledPages.getBoolean("preferences"));
                            }
                            if (enabledPages.has("awareness")) {
                                AppPreferences.getInstance().setBooleanFlag("SHOW_AWARENESS", enabledPages.getBoolean("awareness"));
                            }
                            if (enabledPages.has("report")) {
                                AppPreferences.getInstance().setBooleanFlag("SHOW_REPORT", enabledPages.getBoolean("report"));
                            }
                            if (enabledPages.has("mode_timing")) {
                                AppPreferences.getInstance().setBooleanFlag("SHOW_MODE_TIMING", enabledPages.getBoolean("mode_timing"));
                            }
                            if (enabledPages.has("control_only")) {
                                AppPreferences.getInstance().setBooleanFlag("CONTROL_ONLY", enabledPages.getBoolean("control_only"));
                            }
                            if (enabledPages.has("wellness")) {
                                AppPreferences.getInstance().setBooleanFlag("SHOW_WELLNESS", enabledPages.getBoolean("wellness"));
                            }
                        }
                        // Runs only after all flags above have been written, because
                        // updateHomeButtons reads them back from AppPreferences.
                        updateHomeButtons();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sets badge visibility, then shows, dims or hides the bottom-bar buttons from stored flags
     * and splits the bar width evenly among visible buttons. Awareness and wellness are removed
     * with GONE when off. Control and preferences stay in the bar but are dimmed to 0.4 alpha.
     */
    private void updateHomeButtons() {
        if (awarenessEnabled) {
            aiBadgeView.setVisibility(View.VISIBLE);
        } else {
            aiBadgeView.setVisibility(View.INVISIBLE);
        }
        if (controlEnabled) {
            controlBadgeView.setVisibility(View.VISIBLE);
        } else {
            controlBadgeView.setVisibility(View.INVISIBLE);
        }
        // The count starts at 2 for control and preferences, which are never removed. Awareness
        // then sets it to 3 and wellness adds one. For example, awareness off and wellness on
        // gives 2 + 1 = 3.
        int buttonCount = 2;
        if (!AppPreferences.getInstance().getBooleanFlag("SHOW_AWARENESS")) {
            aiLayout.setVisibility(View.GONE);
            aiLayout.setAlpha((float) 0.4);
        } else {
            aiLayout.setVisibility(View.VISIBLE);
            aiLayout.setAlpha((float) 1.0);
            buttonCount = 3;
        }

        if (!AppPreferences.getInstance().getBooleanFlag("SHOW_WELLNESS")) {
            wellnessLayout.setVisibility(View.GONE);
            wellnessLayout.setAlpha((float) 0.4);
        } else {
            wellnessLayout.setVisibility(View.VISIBLE);
            wellnessLayout.setAlpha((float) 1.0);
            buttonCount++;
        }

        if (!AppPreferences.getInstance().getBooleanFlag("SHOW_CONTROL")) {
            controlLayout.setAlpha((float) 0.4);
        } else {
            controlLayout.setAlpha((float) 1.0);
        }
        if (!AppPreferences.getInstance().getBooleanFlag("SHOW_PREFERENCES")) {
            preferencesLayout.setAlpha((float) 0.4);
        } else {
            preferencesLayout.setAlpha((float) 1.0);
        }
        // Integer division: a 1080-pixel bar with four buttons gives 270 each. Control and
        // preferences get this width only when their flags are true; when disabled they keep their
        // current width.
        int buttonWidth = bottomBarLayout.getWidth() / buttonCount;
        if (AppPreferences.getInstance().getBooleanFlag("SHOW_AWARENESS")) {
            aiLayout.getLayoutParams().width = buttonWidth;
        }
        if (AppPreferences.getInstance().getBooleanFlag("SHOW_WELLNESS")) {
            wellnessLayout.getLayoutParams().width = buttonWidth;
        }
        if (AppPreferences.getInstance().getBooleanFlag("SHOW_CONTROL")) {
            controlLayout.getLayoutParams().width = buttonWidth;
        }
        if (AppPreferences.getInstance().getBooleanFlag("SHOW_PREFERENCES")) {
            preferencesLayout.getLayoutParams().width = buttonWidth;
        }
        bottomBarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the server to switch the current mode. The local current scene changes only if the
     * reply's "id" equals the requested one, so a mismatched or failed reply leaves the highlight
     * unchanged.
     */
    private void setCurrentScene(int sceneId) {
        String url = ApiClient.baseUrl + "/modes/current";
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("id", sceneId);
            ApiClient.getInstance(this).postJson(url, jsonRequest, new ResponseCallback(this) {
                @Override
                public void onResponse(ApiClient.ApiResponse response) {
                    if (response != null) {
                        AppLogger.debug("Toggle Response (sceneId=" + sceneId + "):");
                        AppLogger.debug(response.body);
                    } else {
                        AppLogger.log("Toggle Response (sceneId=" + sceneId + "): null");
                    }
                    if (response != null && response.code == 100) {
                        AppLogger.log("toggle response : ," + sceneId + "," + response.body);
                        try {
                            JSONObject jsonObject = new JSONObject(response.body);
                            // A missing "id" field throws JSONException and is only printed, so no
                            // selection happens.
                            if (sceneId == jsonObject.getInt("id")) {
                                SceneManager.getInstance(HomeActivity.this).setCurrentSceneId(sceneId);
                                updateSceneButtons();
                                AnalyticsManager.getInstance().logDetailedEvent("Modes", SceneManager.getInstance(HomeActivity.this).getCurrentSceneName(), null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the home-screen modes, replaces the stored home scenes, saves the server's current
     * mode id and redraws the buttons. Every path hides the progress bar that was shown at the
     * start.
     */
    private void fetchHomeModes() {
        showProgress();
        ApiClient.getInstance(this).sendRequest(ApiClient.baseUrl + "/modes/homescreen", null, ApiClient.METHOD_GET, new ResponseCallback(this) {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                if (response != null) {
                    AppLogger.debug("GetHomeModes Response:");
                    AppLogger.debug(response.body);
                } else {
                    AppLogger.log("GetHomeModes Response: null");
                }
                if (response != null && response.code == 100) {
                    try {
                        // Existing home-screen scene rows are removed before the new list is
                        // saved, so modes dropped by the server disappear from the home screen.
                        Scene.deleteAll(Scene.class, "on_home = ?", "1");
                        JSONObject jsonObject = new JSONObject(response.body);
                        JSONArray modeObjects = jsonObject.getJSONArray("modes");
                        for (int i = 0; i < modeObjects.length(); i++) {
                            Scene scene = null;
                            JSONObject modeObject = modeObjects.getJSONObject(i);
                            // Reuses a stored row with the same scene id that is still on the home
                            // screen; otherwise a new Scene is created. Both branches set the id
                            // and name the same way.
                            List<Scene> scenes = Scene.findWithQuery(Scene.class, "select * from scene where scene_id = ? AND on_home = ?", String.valueOf(modeObject.getInt("id")), "1");
                            if (scenes != null && scenes.size() > 0) {
                                scene = scenes.get(0);
                                scene.setSceneId(modeObject.getInt("id"));
                                scene.setName(modeObject.getString("name"));
                            } else {
                                scene = new Scene();
                                scene.setSceneId(modeObject.getInt("id"));
                                scene.setName(modeObject.getString("name"));
                            }
                            scene.setBackground(modeObject.getJSONArray("background").toString());
                            // homescreen_loc is optional; when absent, the scene keeps its
                            // existing or default location value. All other keys are required, and
                            // a missing one throws JSONException.
                            if (modeObject.has("homescreen_loc"))
                                scene.setHomeScreenLoc(modeObject.getInt("homescreen_loc"));
                            scene.setIconUrl(modeObject.getString("icon"));
                            scene.setOnHome(modeObject.getBoolean("homescreen"));
                            scene.setUserUpdatable(modeObject.getBoolean("user_updatable"));
                            scene.save();
                        }

                        // The current id is saved only after every mode is stored, so the
                        // highlight in updateSceneButtons can be matched against the new names.
                        SceneManager.getInstance(HomeActivity.this).setCurrentSceneId(jsonObject.getInt("current"));
                        updateSceneButtons();
                        hideProgress();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Scenes saved before the failing element remain in the database; only the
                        // remaining ones and the current-mode update are skipped.
                        Toast.makeText(HomeActivity.this, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
                        hideProgress();
                    }
                } else {
                    AppLogger.log("GetHomeModes Response FAILED");
                    hideProgress();
                }
            }
        });
    }

    /**
     * Queries the stored home scenes, binds them to the slots, then highlights the current mode
     * and attaches per-scene click listeners. If SceneManager has no current name, only bindScenes
     * runs: no highlight is set and no listeners are replaced.
     */
    private void updateSceneButtons() {
        // Only scenes flagged for the home screen are returned, excluding location 7, sorted by
        // location ascending. List order decides which slot each scene fills.
        List<Scene> scenes = Scene.findWithQuery(Scene.class, "select * from scene where on_home = ? and home_screen_loc != ? order by home_screen_loc ASC", "1", "7");
        String currentSceneName = SceneManager.getInstance(this).getCurrentSceneName();
        AppLogger.log("current scene name : " + currentSceneName);
        bindScenes(scenes);
        if (currentSceneName != null) {
            boolean isSelected = false;
            // The i < 7 checks match bindScenes, so scenes past the seventh are never highlighted
            // and get no listener.
            for (int i = 0; i < scenes.size(); i++) {
                final int index = i;
                if (currentSceneName.equalsIgnoreCase(scenes.get(i).getName()) && i < 7) {
                    modeLayouts.get(i).findViewById(R.id.home_scene_iv).setBackgroundResource(R.drawable.home_mode_selected_bg);
                    isSelected = true;
                }
                if (i < 7) {
                    modeLayouts.get(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The list and index are captured for each listener, so a tap sends
                            // the id of the scene shown in that slot when it was bound.
                            int sceneId = scenes.get(index).getSceneId();
                            setCurrentScene(sceneId);
                        }
                    });
                }
            }
            // The current mode is not among the home buttons, so show it on the "more" button
            if (!isSelected) {
                moreModeLayout.findViewById(R.id.home_scene_iv).setBackgroundResource(R.drawable.home_mode_selected_bg);
                TextView moreLabel = (TextView) moreModeLayout.findViewById(R.id.home_scene_tv);
                if (currentSceneName.length() > 0) {
                    moreLabel.setText(currentSceneName);
                } else {
                    moreLabel.setText("More");
                }
            }

            // The "more" button opens the full mode list; this listener replaces the activity's
            // default one.
            moreModeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HomeActivity.this, ModesSelectActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Handles the login screen's result for request code 1009. Only RESULT_OK is acted on; any
     * other result is ignored, and onResume will open login again if there is still no token.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1009 && resultCode == RESULT_OK) {
            // The login screen reports its outcome in the "SUCCESS" extra. On success, the token
            // upload, heartbeat and data refresh that onCreate skipped when logged out are started
            // here.
            if (data.getBooleanExtra("SUCCESS", false)) {
                tokenUploader.uploadToken(true, 5);
                startHeartBeat();
                refreshData();
            } else {
                // RESULT_OK without success closes the home screen.
                finish();
            }
        }
    }

    /**
     * The activity can be reused by a new intent, so clip links that arrive while it exists are
     * handled here as well as in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.log("Clip Activity start from onNewIntent: " + intent);
        handleClipIntent(intent);
    }

    /**
     * A CLIP_DETAIL action forwards all extras to ClipDetailsActivity. Any other action, or none,
     * is ignored.
     */
    private void handleClipIntent(Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals("CLIP_DETAIL")) {
            Intent clipIntent = new Intent(this, ClipDetailsActivity.class);
            clipIntent.putExtras(intent.getExtras());
            startActivity(clipIntent);
            // The stored intent is replaced so that a later getIntent read does not open the clip
            // again.
            setIntent(new Intent(Intent.ACTION_MAIN));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AnalyticsManager.getInstance().logLifecycleEvent("Termination", "App Terminated");
    }

    /**
     * Reduces the device's first configured locale to one of two codes: "ja_JP" when its language
     * is Japanese, otherwise "en_US". For example, a German device gets "en_US". Android N and
     * later read the locale list; older versions read the single locale field.
     */
    private String getLocale() {
        Locale locale = new Locale("en");
        Configuration config = getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            locale = config.getLocales().get(0);
        }else{
            locale = config.locale;
        }
        Locale japaneseLocale = new Locale("ja");
        if (locale.getLanguage().equals(japaneseLocale.getLanguage()))
            return "ja_JP";
        else
            return "en_US";
    }
}
