/*
 * Shows the preferences menu and opens each entry's page over it in one container. Feature flags
 * in AppPreferences decide which page an entry opens and whether Awareness opens at all. Each page
 * gets the entry's name as its title and fragment tag, and the tag lets onActivityResult find the
 * alarms page again. Back pops one page and brings back the menu title when none are left.
 */
package ai.brilevik.home.app;

import ai.brilevik.home.app.lighting.AlarmFragment;
import ai.brilevik.home.app.lighting.AwarenessFragment;
import ai.brilevik.home.app.lighting.LightingFragment;
import ai.brilevik.home.app.lighting.ModeTimingFragment;
import ai.brilevik.home.app.lighting.ProfileMenuFragment;
import ai.brilevik.home.app.utils.AppPreferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

/**
 * Preferences: the menu of ProfileMenuFragment. A tapped entry opens its screen in the container
 * over the menu, so Back returns to it. The ALARM_PREF extra opens Lighting at once.
 */
public class ProfileHomeActivity extends BaseActivity implements ProfileMenuFragment.OnMenuItemClickListener {

    /** The menu's entries, in order; each also titles the screen it opens. */
    public static String[] menuItems = {"Lighting", "Awareness", "Alarms"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_profile_home, getString(R.string.preferences_title));

        // The menu is not on the back stack, so Back from it leaves the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new ProfileMenuFragment(), "ProfileMenuFragment").commit();
        if (getIntent().getBooleanExtra("ALARM_PREF", false)) {
            // Position 0 is "Lighting", so this extra opens Lighting or mode timing, whichever the
            // flag selects.
            onItemSelected(0);
        }
    }

    @Override
    public void onItemSelected(int position) {
        Fragment fragment;
        // Position 0 is Lighting and 1 is Awareness, and every other position builds
        // AlarmFragment. The title and tag then index menuItems, so position must be 0, 1 or 2.
        if (position == 0) {
            // The mode-timing page replaces the lighting one when the server enables it.
            if (AppPreferences.getInstance().getBooleanFlag("SHOW_MODE_TIMING")) {
                fragment = new ModeTimingFragment();
            } else {
                fragment = new LightingFragment();
                // LightingFragment hides the icon again when the config has no light assistant.
                findViewById(R.id.info_icon).setVisibility(View.VISIBLE);
            }
        } else if (position == 1) {
            // The dimmed entry: like the home screen's Awareness, it opens only when enabled.
            if (!AppPreferences.getInstance().getBooleanFlag("SHOW_AWARENESS")) {
                Toast.makeText(this, getString(R.string.feature_under_dev), Toast.LENGTH_SHORT).show();
                // Returns before the title and the transaction, so the menu stays on screen and
                // unchanged.
                return;
            }
            fragment = new AwarenessFragment();
        } else {
            fragment = new AlarmFragment();
        }
        // The title and the tag both come from menuItems. The "Alarms" tag is the one
        // onActivityResult searches for.
        getSupportActionBar().setTitle(menuItems[position]);
        // replace with addToBackStack(null) lets Back restore the menu that this page replaced.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, menuItems[position]).addToBackStack(null).commit();
    }

    /** AlarmFragment starts the alarm details from this activity: a saved alarm shows on return. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AlarmFragment alarmFragment = (AlarmFragment) getFragmentManager().findFragmentByTag(menuItems[2]);
        // The alarms are reloaded only for the alarm request code, a RESULT_OK result and a page
        // that can be found.
        if (requestCode == AlarmFragment.requestCode && resultCode == RESULT_OK && alarmFragment != null) {
            alarmFragment.reloadAlarms();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back at the menu: its own title again.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            getSupportActionBar().setTitle(getString(R.string.preferences_title));
        }
    }
}
