/*
 * Gives every screen the same toolbar setup, an Up arrow that acts as Back, and a toolbar spinner
 * that hosted fragments switch on and off through the ControlView calls. Subclasses call
 * setUpScreen in onCreate after super.onCreate, and showLoading and hideLoading go through
 * setProgressVisibility.
 */
package ai.brilevik.home.app;

import ai.brilevik.home.app.lighting.BaseFragment;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens. Hosts fragments and shows their loading state with the toolbar's
 * progress bar.
 */
public class BaseActivity extends AppCompatActivity implements BaseFragment.ControlView {

    /**
     * Shows the screen's layout with its toolbar as the action bar, titled, with Up.
     */
    protected void setUpScreen(int layout, CharSequence title) {
        setContentView(layout);
        // The layout must contain R.id.toolbar, because the next two lines use the action bar it
        // becomes.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void showLoading() {
        setProgressVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        setProgressVisibility(View.INVISIBLE);
    }

    private void setProgressVisibility(int visibility) {
        View progress = findViewById(R.id.toolbar_progress);
        // Layouts without toolbar_progress still work: the loading calls then do nothing.
        if (progress != null) {
            progress.setVisibility(visibility);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so a subclass that overrides Back also changes what
            // Up does.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
