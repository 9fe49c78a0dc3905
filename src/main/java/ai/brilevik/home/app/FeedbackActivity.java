package ai.brilevik.home.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

/**
 * The feedback screen, opened from the drawer.
 */
public class FeedbackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_titled);

        a((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.feedback);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
