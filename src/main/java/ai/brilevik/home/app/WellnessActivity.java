package ai.brilevik.home.app;

import ai.brilevik.home.app.lighting.WellnessFragment;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

/**
 * Hosts WellnessFragment: the care circle and the wellness report delivery schedule.
 */
public class WellnessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wellness);

        a((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.title_wellness);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        h().a().b(R.id.container, new WellnessFragment(), "wellness").b();
    }
}
