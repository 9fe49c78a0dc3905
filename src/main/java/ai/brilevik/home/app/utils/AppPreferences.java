/*
 * Keeps app settings, login data and per-apartment values in the private "ELORA_PREF"
 * SharedPreferences through one lazily created shared instance. init(Context) must run first;
 * until then prefs is null, so accessors that touch it throw a NullPointerException, while
 * getLoginToken returns null. Most setters write with commit, which blocks until the value is
 * saved. setLoginToken and setCamerasLastUpdate use apply, which returns before the disk write
 * ends. fetchStatistics requests the user statistics and copies the locale and page flags from the
 * reply into the same store.
 */
package ai.brilevik.home.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import ai.brilevik.home.app.api.ApiClient;
import ai.brilevik.home.app.api.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {
    public static AppPreferences instance;
    private SharedPreferences prefs;
    private Context          context;

    public void init(Context context) {

        this.context = context;
        prefs = this.context.getSharedPreferences("ELORA_PREF", Context.MODE_PRIVATE);

    }

    public boolean isInitialized() {
        // init sets both fields together, so this is false only before init has run.
        return context != null && prefs != null;
    }

    public static AppPreferences getInstance() {

        if (instance == null) {
            instance = new AppPreferences();
        }

        return instance;

    }

    private AppPreferences() {

    }

    public void setLocale(String locale) {
        prefs.edit().putString("apt_locale", locale).commit();
    }

    public String getLocale() {
        // Falls back to "en_US" when no locale was saved.
        return prefs.getString("apt_locale", "en_US");
    }


    /**
     * setInt and setIntValue write the same way, and getInt reads either.
     */
    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public int getInt(String key) {
        // A missing key reads as 0, which looks the same as a stored 0; getIntWithDefault returns
        // -1 for a missing key instead.
        return prefs.getInt(key, 0);
    }

    public void setApartmentInt(String apt, String key, int value) {
        // Both parts are upper-cased and joined with "_", so apt "a1" and key "temp" give
        // "A1_TEMP". Lookups therefore ignore the case of either argument.
        prefs.edit().putInt(apt.toUpperCase() + "_" + key.toUpperCase(), value).commit();
    }

    public void setApartmentString(String apt, String key, String value) {
        prefs.edit().putString(apt.toUpperCase() + "_" + key.toUpperCase(), value).commit();
    }

    public int getApartmentInt(String apt, String key) {
        // A missing apartment int reads as 0, and getApartmentString returns the empty string for
        // a missing key.
        return prefs.getInt(apt.toUpperCase() + "_" + key.toUpperCase(), 0);
    }

    public String getApartmentString(String apt, String key) {
        return prefs.getString(apt.toUpperCase() + "_" + key.toUpperCase(), "");
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void setBooleanValue(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public void setPetsEnabled(boolean value) {
        prefs.edit().putBoolean("pets_enabled", value).commit();
    }

    public boolean isPetsEnabled() {
        return prefs.getBoolean("pets_enabled", false);
    }

    public void setClimateCounter(int value) {
        prefs.edit().putInt("climate_counter", value).commit();
    }

    public int getClimateCounter() {
        return prefs.getInt("climate_counter", 0);
    }


    public void setClimateTemp(float value) {
        prefs.edit().putFloat("climate_temp", value).commit();
    }

    public void setShowClimate(boolean value) {
        prefs.edit().putBoolean("show_climate", value).commit();
    }

    public boolean isShowClimate() {
        return prefs.getBoolean("show_climate", false);
    }

    /**
     * Because apply updates the in-memory map at once, a getLoginToken right after this sees the
     * new token even before it reaches disk.
     */
    public void setLoginToken(String login_token) {
        prefs.edit().putString("login_token", login_token).apply();
    }

    public String getLoginToken() {
        // Returning null here before init, instead of throwing, lets AnalyticsManager's
        // constructor skip parsing when no store is ready.
        if (!getInstance().isInitialized()) {
            return null;
        }
        if(prefs == null) {
            prefs = context.getSharedPreferences("ELORA_PREF", Context.MODE_PRIVATE);
        }
        return prefs.getString("login_token", null);
    }

    public void setUsername(String userName) {
        prefs.edit().putString("username", userName).commit();
    }

    public String getUsername() {
        return prefs.getString("username", null);
    }


    public void setPassword(String password) {
        prefs.edit().putString("password", password).commit();
    }

    public String getPassword() {
        return prefs.getString("password", null);
    }

    public void setLastLogin(long value) {
        prefs.edit().putLong("last_login", value).commit();
    }

    public long getLastLogin() {
        return prefs.getLong("last_login", 0);
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void setIntValue(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public String getString(String key) {
        // A missing key reads as the empty string, not null, unlike getUsername and getPassword.
        return prefs.getString(key, "");
    }

    public void setBooleanFlag(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public boolean getBooleanFlag(String key) {
        return prefs.getBoolean(key, false);
    }

    public int getIntWithDefault(String key) {
        return prefs.getInt(key, -1);
    }

    public void setCamerasLastUpdate(long cameraLastUpdate) {
        prefs.edit().putLong("CAMERAS_LAST_UPDATE", cameraLastUpdate).apply();
    }

    public long getCamerasLastUpdate() {
        return prefs.getLong("CAMERAS_LAST_UPDATE", 0);
    }

    public void fetchStatistics(Context ctx) {
        ApiClient.getInstance(ctx)
                .sendRequest(ApiClient.baseUrl + "/user/statistics", null, ApiClient.METHOD_GET, new ResponseCallback(ctx) {
                    @Override
                    public void onResponse(ApiClient.ApiResponse response) {
                    // Only a reply with code 100 is processed; a null reply or any other code
                    // leaves every stored value as it was.
                    if (response == null || response.code != 100) {
                        return;
                    }
                    try {
                        JSONObject object = new JSONObject(response.body);
                        // Each field is copied only when present, so a reply that lacks one keeps
                        // the value stored earlier.
                        if (object.has("locale")) {
                            AppPreferences.getInstance().setLocale(object.getString("locale"));
                        }
                        if (object.has("enabled_pages")) {
                            // Each reply key maps to a stored flag, e.g. "mode_timing" to
                            // SHOW_MODE_TIMING; getBooleanFlag reads it back, and it reads false
                            // until a reply has set it.
                            JSONObject pages = object.getJSONObject("enabled_pages");
                            if (pages.has("control")) {
                                AppPreferences.getInstance()
                                        .setBooleanFlag("SHOW_CONTROL", pages.getBoolean("control"));
                            }
                            if (pages.has("preferences")) {
                                AppPreferences.getInstance()
                                        .setBooleanFlag("SHOW_PREFERENCES", pages.getBoolean("preferences"));
                            }
                            if (pages.has("awareness")) {
                                AppPreferences.getInstance()
                                        .setBooleanFlag("SHOW_AWARENESS", pages.getBoolean("awareness"));
                            }
                            if (pages.has("report")) {
                                AppPreferences.getInstance()
                                        .setBooleanFlag("SHOW_REPORT", pages.getBoolean("report"));
                            }
                            if (pages.has("mode_timing")) {
                                AppPreferences.getInstance()
                                        .setBooleanFlag("SHOW_MODE_TIMING", pages.getBoolean("mode_timing"));
                            }
                            if (pages.has("control_only")) {
                                AppPreferences.getInstance()
                                        .setBooleanFlag("CONTROL_ONLY", pages.getBoolean("control_only"));
                            }
                            if (pages.has("wellness")) {
                                AppPreferences.getInstance()
                                        .setBooleanFlag("SHOW_WELLNESS", pages.getBoolean("wellness"));
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed body or a flag that isn't a boolean stops processing here;
                        // values saved before the failure stay saved.
                        e.printStackTrace();
                    }
                }
              });
    }

    public boolean isControlOnly() {
        // Stays false until a statistics reply sets control_only.
        return getBooleanFlag("CONTROL_ONLY");
    }
}
