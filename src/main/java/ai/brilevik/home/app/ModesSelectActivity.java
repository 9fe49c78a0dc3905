package ai.brilevik.home.app;

import ai.brilevik.home.app.lighting.SceneModesFragment;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

/**
 * Hosts SceneModesFragment: every mode, by category, to pick the current one.
 */
public class ModesSelectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modes_select);

        a((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.select_mode);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        h().a().b(R.id.container, new SceneModesFragment(), "modes").b();
    }
}
