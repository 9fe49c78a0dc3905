/*
 * Reports keyboard visibility by watching the global layouts of an activity's content view and
 * comparing its visible frame with the root view height. register keeps one instance per
 * KeyboardListener in a static map, detaching and replacing any earlier one. unregister detaches
 * the instance from the view tree and drops it, and callbacks go on until it is called.
 */
package ai.brilevik.home.app.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.HashMap;

public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener{

    private           KeyboardListener     listener;
    private           View                 contentView;
    private           float                density          = 1;
    private static HashMap<KeyboardListener, KeyboardVisibilityListener> listeners =
            new HashMap<KeyboardListener, KeyboardVisibilityListener>();

    private KeyboardVisibilityListener(Activity activity, final KeyboardListener listener){

        this.listener = listener;
        this.contentView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        density = activity.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        int heightDiff = contentView.getRootView().getHeight() - (r.bottom - r.top);
        // The gap in pixels is converted to dp and tested against 200. A 2000 px root with a 1200
        // px visible frame at density 2.5 gives 800 / 2.5 = 320 dp, so the keyboard counts as
        // visible.
        float result = heightDiff / density;
        if (listener != null) {
            // This runs on every layout pass, so the same value can be reported many times in a
            // row.
            listener.onVisibilityChanged(result > 200);
        }
    }

    public static void register(Activity activity, KeyboardListener listener){
        unregister(listener);
        listeners.put(listener, new KeyboardVisibilityListener(activity, listener));
    }

    public static void unregister(KeyboardListener listener){
        if(listeners.containsKey(listener)){
            listeners.get(listener).removeListener();
            listeners.remove(listener);
        }
    }

    private void removeListener() {
        // Clearing listener first means a layout callback that still arrives is not forwarded.
        listener = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            this.contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    public interface KeyboardListener{
        void onVisibilityChanged(boolean keyboardVisible);
    }
}
