/*
 * A screen that only shows SceneModesFragment under the select-mode title. Listing and choosing
 * modes happen in the fragment.
 */
package ai.brilevik.home.app;

import ai.brilevik.home.app.lighting.SceneModesFragment;

import android.os.Bundle;

/**
 * Hosts SceneModesFragment: every mode, by category, to pick the current one.
 */
public class ModesSelectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_fragment_host, getString(R.string.select_mode));

        // The "modes" tag lets the fragment be found again in the manager.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new SceneModesFragment(), "modes").commit();
    }
}
