/*
 * Shows the location grid and opens a tapped location's settings on top of it. The activity keeps
 * a reference to the grid fragment: it reads from it whether colours are loaded when the settings
 * open, and makes it reload after Back. The action bar title switches between the screen title and
 * the location name.
 */
package ai.brilevik.home.app;

import ai.brilevik.home.app.lighting.ControlFragment;
import ai.brilevik.home.app.lighting.ControlSettingsFragment;
import ai.brilevik.home.app.models.HomeLocation;
import ai.brilevik.home.app.utils.StringUtils;

import android.os.Bundle;

/**
 * Hosts ControlFragment, the grid of locations and the climate card. A tapped location's
 * ControlSettingsFragment is laid over the grid, on the back stack, so Back returns to the grid.
 */
public class ControlActivity extends BaseActivity implements ControlFragment.LocationListener {

    /**
     * Kept so that later calls reach the same grid instance that was committed in onCreate.
     */
    private ControlFragment controlFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.layout.activity_fragment_host, getString(R.string.title_control));

        controlFragment = new ControlFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, controlFragment, "control").commit();
    }

    @Override
    public void onLocationSelected(HomeLocation location) {
        Bundle arguments = new Bundle();
        // The location's id is passed rather than the object, so the settings fragment receives
        // only this int.
        arguments.putInt("LOC_ID", location.getLocationId());
        // The colour list arrives only from a reachable server.
        arguments.putBoolean("IS_CONNECTED", controlFragment.isColorsLoaded());
        ControlSettingsFragment settingsFragment = new ControlSettingsFragment();
        settingsFragment.setArguments(arguments);
        // Added over the grid, which keeps its views and adapter underneath.
        getSupportFragmentManager().beginTransaction().add(R.id.container, settingsFragment, "settings").addToBackStack("settings").commit();
        // Only the first letter of each word is raised, so "living room" becomes "Living Room",
        // while underscores stay as they are.
        getSupportActionBar().setTitle(StringUtils.capitalize(location.getName()));
    }

    @Override
    public void onBackPressed() {
        // super pops the settings fragment first, and the title and grid are reset after that.
        super.onBackPressed();
        // Back on the grid: show what the settings changed.
        getSupportActionBar().setTitle(R.string.title_control);
        controlFragment.refreshLocations();
    }
}
