/*
 * A titled screen with no logic of its own, built only through setUpScreen.
 */
package ai.brilevik.home.app;

import android.os.Bundle;

/**
 * The feedback screen, opened from the drawer.
 */
public class FeedbackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_titled, getString(R.string.feedback));
    }
}
