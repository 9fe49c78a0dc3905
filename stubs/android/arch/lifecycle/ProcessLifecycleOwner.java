/*
 * Stands in for ProcessLifecycleOwner of android.arch.lifecycle:extensions, on LifecycleRegistry:
 * the app's lifecycle is CREATED from init(Application), STARTED and RESUMED while any of its
 * activities is started and resumed, and back to CREATED (ON_PAUSE, ON_STOP) when its last one stops.
 */
package android.arch.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Unlike the library, this sends no ON_PAUSE when an activity pauses, and it sends ON_STOP at once
 * on the last stop instead of after the library's short delay.
 */
public final class ProcessLifecycleOwner implements LifecycleOwner {

    private static ProcessLifecycleOwner owner;

    private final LifecycleRegistry registry = new LifecycleRegistry(this);
    private int started;

    /** Starts the lifecycle of the application; its onCreate calls this before get(). */
    public static void init(Application app) {
        final ProcessLifecycleOwner self = new ProcessLifecycleOwner();
        owner = self;
        self.registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (self.started++ == 0) {
                    self.registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                self.registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--self.started == 0) {
                    self.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Null until init runs, unlike the library, whose owner exists from process start.
     */
    public static ProcessLifecycleOwner get() {
        return owner;
    }

    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }
}
