/*
 * Prepares the app-wide singletons when the process starts and sends process foreground and
 * background changes to AppLifecycleListener. It runs once, before any activity or service of the
 * app starts.
 */
package ai.brilevik.home.app;

import ai.brilevik.home.app.utils.AnalyticsManager;
import ai.brilevik.home.app.utils.AppPreferences;

import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwner;

import com.orm.SugarContext;

/**
 * The application: sets up preferences, analytics and the database before any screen runs, and
 * logs when the app moves to the foreground or the background.
 */
public class EloraApp extends Application {

    /**
     * Device models (Build.MODEL) on which the app hides the system bars.
     */
    public static String[] fullscreenModels = {};

    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferences.getInstance().init(this);
        AnalyticsManager.init(this);
        SugarContext.init(this);
        ProcessLifecycleOwner.init(this);
        // One observer for the whole process, so moves between the app's own activities don't
        // count as going to the background.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());
    }
}
