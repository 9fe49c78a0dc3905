// Stand-in for the support library's android.support.v7.app.AppCompatActivity: the toolbar
// becomes the platform action bar (the theme has none), handed out wrapped.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) { setActionBar(toolbar); }

    /**
     * A new wrapper on each call, unlike the library.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
