/*
 * Sugar ORM record tying a house mode and a user area, with a display name, to an automated flag
 * and an enabled flag. Unlike AutomationMode, which keeps one pair of flags per mode in a single
 * row, this holds one mode per row.
 */
package ai.brilevik.home.app.models;

import com.orm.SugarRecord;

public class LightingPrefs extends SugarRecord {

    private String houseMode;

    private String userArea;

    private String displayName;

    private boolean automated;

    private boolean enabled;

    public String getHouseMode() {
        return houseMode;
    }

    public String getUserArea() {
        return userArea;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean getAutomated() {
        return automated;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setHouseMode(String houseMode) {
        this.houseMode = houseMode;
    }

    public void setUserArea(String userArea) {
        this.userArea = userArea;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAutomated(boolean automated) {
        this.automated = automated;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
