// Stand-in for the support library's android.support.v7.widget.SearchView: the platform SearchView
// (its listeners included), whose close button carries the app's id R.id.search_close_btn.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SearchView extends android.widget.SearchView {
    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        findViewById(getResources().getIdentifier("search_close_btn", "id", "android"))
                .setId(ai.brilevik.home.app.R.id.search_close_btn);
    }
}
