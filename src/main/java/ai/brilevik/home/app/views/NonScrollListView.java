/*
 * Changes only how the list is measured: the height limit is replaced before ListView measures, so
 * the list takes its full content height and the surrounding scroll view does the scrolling.
 */
package ai.brilevik.home.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView as tall as all its rows, for lists inside a scrolling screen.
 */
public class NonScrollListView extends ListView {

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Integer.MAX_VALUE >> 2 is 536870911, which fits the 30 size bits a measure spec keeps below
     * its two mode bits. With AT_MOST, the list reports the sum of its rows' heights.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest height a measure spec can carry, so every row is measured and none scrolls.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
