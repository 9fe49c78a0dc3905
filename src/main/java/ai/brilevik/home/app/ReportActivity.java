/*
 * A titled screen with no logic, whose title comes from the caller. A missing "title" extra passes
 * null to setUpScreen.
 */
package ai.brilevik.home.app;

import android.os.Bundle;

/**
 * The report screen, titled by the "title" extra.
 */
public class ReportActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_titled, getIntent().getStringExtra("title"));
    }
}
