/*
 * Sends app foreground and background moves to analytics: ON_START logs a Foreground event and
 * ON_STOP logs a Background event, each through the shared AnalyticsManager instance.
 */
package ai.brilevik.home.app;

import ai.brilevik.home.app.utils.AnalyticsManager;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

public class AppLifecycleListener implements LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        AnalyticsManager.getInstance().logLifecycleEvent("Foreground", "Foreground Status");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        AnalyticsManager.getInstance().logLifecycleEvent("Background", "Background Status");
    }

}
