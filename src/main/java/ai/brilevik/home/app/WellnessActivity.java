/*
 * A screen that only shows WellnessFragment under the wellness title. The fragment does all the
 * work.
 */
package ai.brilevik.home.app;

import ai.brilevik.home.app.lighting.WellnessFragment;

import android.os.Bundle;

/**
 * Hosts WellnessFragment: the care circle and the wellness report delivery schedule.
 */
public class WellnessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_fragment_host, getString(R.string.title_wellness));

        // replace fills the empty container, so the fragment is not on the back stack and Back
        // closes the screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new WellnessFragment(), "wellness").commit();
    }
}
