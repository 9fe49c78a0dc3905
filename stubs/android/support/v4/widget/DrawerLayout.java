// Stand-in for the support library's android.support.v4.widget.DrawerLayout: a FrameLayout whose
// first child is the content and whose second child is the drawer panel, shown over it when open.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {
    private final List<DrawerListener> listeners = new ArrayList<>();

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        drawer().setVisibility(GONE);
    }

    /**
     * The drawer is always the second child, whatever its gravity, unlike the library.
     */
    private View drawer() { return getChildAt(1); }

    public void addDrawerListener(DrawerListener listener) { listeners.add(listener); }

    public boolean isDrawerOpen(int gravity) { return drawer().getVisibility() == VISIBLE; }

    /**
     * Shows the drawer at once, with no slide, scrim or swipe, unlike the library.
     */
    public void openDrawer(int gravity) {
        drawer().setVisibility(VISIBLE);
        for (DrawerListener listener : listeners) listener.onDrawerOpened(drawer());
    }

    public void closeDrawer(int gravity) {
        drawer().setVisibility(GONE);
        for (DrawerListener listener : listeners) listener.onDrawerClosed(drawer());
    }

    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }
}
