/*
 * Lets the text view take whatever width its parent allows, then makes its height match that
 * width.
 */
package ai.brilevik.home.app.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView as tall as it is wide (the alarm screen's day circles).
 */
public class SquareTextView extends TextView {

    public SquareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after the normal measure, so the width already honours the parent's limits, and the
        // height spec is ignored: a measured width of 48 gives 48 by 48.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
