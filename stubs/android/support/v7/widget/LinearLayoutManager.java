// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: a list's orientation.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    int orientation = VERTICAL;

    public LinearLayoutManager(Context context) { }

    /**
     * Stores any value, where the support library's version throws IllegalArgumentException for
     * anything other than HORIZONTAL or VERTICAL.
     */
    public void setOrientation(int orientation) { this.orientation = orientation; }
}
