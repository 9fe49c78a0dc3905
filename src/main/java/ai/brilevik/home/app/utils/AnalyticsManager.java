/*
 * Sends Firebase Analytics events, each tagged with an apartment id read from the stored login
 * token. getInstance creates one shared instance lazily. Building it also builds firebaseAnalytics
 * from the static appContext, so init(Context) must run before the first getInstance call. The
 * constructor reads the token only once, so a token saved later is picked up only by calling
 * parseToken again.
 */
package ai.brilevik.home.app.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import org.json.JSONObject;

public class AnalyticsManager {

    public static  AnalyticsManager instance;
    private static Context appContext;
    private String          apartmentId     = "";
    private FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);

    private AnalyticsManager() {
        if (AppPreferences.getInstance().getLoginToken() != null) {
            // The stored value carries a "JWT " prefix that is removed before splitting, so "JWT
            // a.b.c" is parsed as "a.b.c".
            parseToken(AppPreferences.getInstance().getLoginToken().replace("JWT ", ""));
        }
    }

    // Reads the apartment id from the first two parts of the JWT
    public void parseToken(String token) {
        // "[.]" is a regex class matching a literal dot; a bare "." would match every character.
        String[] split_string = token.split("[.]");
        int count = 0;
        try {
            for (String str : split_string) {
                ++count;
                // Only the first two segments are decoded, as URL-safe Base64 JSON. If both hold
                // "apartment", the second one's value wins. Any decode or JSON failure throws a
                // RuntimeException.
                if (count > 2) {
                    break;
                } else {
                    String decoded_str = new String(Base64.decode(str.getBytes("UTF-8"), Base64.URL_SAFE), "UTF-8");
                    JSONObject object = new JSONObject(decoded_str);
                    if (object.has("apartment")) {
                        apartmentId = object.getString("apartment");
                    }

                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Couldn't decode jwt", e);
        }
    }

    public static void init(Context context) {
        appContext = context;
    }

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;

    }

    public void logScreenView(String pageName) {
        Bundle bundle = new Bundle();
        bundle.putString("page", pageName);
        if (apartmentId != null) {
            bundle.putString("apartment_id", apartmentId);
        }
        firebaseAnalytics.logEvent("brilevik_screen_view", bundle);
    }

    public void logDetailedEvent(String category, String action, Map<String, String> params) {
        Bundle bundle = new Bundle();
        bundle.putString("event_category", category);
        // For example, category "Climate" and action "open" give "Climate: open".
        bundle.putString("event_content", category + ": " + action);
        if (apartmentId != null) {
            bundle.putString("apartment_id", apartmentId);
        }
        if (params != null) {
            // Params are added after the fixed keys, so a param named "event_category" or
            // "apartment_id" replaces that value.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }

        }
        firebaseAnalytics.logEvent("brilevik_detailed_events", bundle);
    }

    public void logLifecycleEvent(String category, String action) {
        Bundle bundle = new Bundle();
        bundle.putString("event_category", category);
        bundle.putString("event_content", category + ": " + action);
        if (apartmentId != null) {
            bundle.putString("apartment_id", apartmentId);
        }
        firebaseAnalytics.logEvent("brilevik_lifecycle_events", bundle);
    }

    public String getApartmentId() {
        return apartmentId;
    }
}
