/*
 * A stored record of a home area that lighting can automate. Sugar ORM keeps one row per instance
 * and one column per field. The class only gets and sets fields.
 */
package ai.brilevik.home.app.models;

import com.orm.SugarRecord;

/**
 * An area of the home whose lights the light assistant may automate, as the lighting
 * configuration lists it.
 */
public class AutomationArea extends SugarRecord {

    /**
     * userArea and displayName are two independent strings, and nothing here derives one from the
     * other.
     */
    private String userArea;

    private String displayName;

    /**
     * automated and enabled are separate flags, and setting one never changes the other.
     */
    private boolean automated;

    private boolean enabled;

    public String getUserArea() {
        return userArea;
    }

    public void setUserArea(String userArea) {
        this.userArea = userArea;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isAutomated() {
        return automated;
    }

    public void setAutomated(boolean automated) {
        this.automated = automated;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
