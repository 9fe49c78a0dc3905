/*
 * Shows the control grid as the top screen: the Up arrow is hidden, and Back on the grid closes
 * every activity of the task.
 */
package ai.brilevik.home.app;

import android.os.Bundle;

/**
 * The home of control-only accounts: the control screen, with no Up, and Back on the grid leaves
 * the app (HomeActivity would only bring this screen back).
 */
public class ControlHomeActivity extends ControlActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reverses the Up arrow that setUpScreen turned on in super.onCreate.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }
}
