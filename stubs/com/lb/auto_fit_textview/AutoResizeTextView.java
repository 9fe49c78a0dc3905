/* Stands in for the auto-fit-textview library's AutoResizeTextView: text shrinks to fit, by the platform's auto-size. */
package com.lb.auto_fit_textview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout's text size is the largest; the text only shrinks from it.
        int largest = (int) getTextSize();
        int smallest = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
        // Needs API 26; the library sizes text itself on older versions too.
        setAutoSizeTextTypeUniformWithConfiguration(Math.min(smallest, largest), largest, 1, TypedValue.COMPLEX_UNIT_PX);
    }
}
