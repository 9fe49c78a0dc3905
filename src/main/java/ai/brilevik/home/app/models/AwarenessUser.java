/*
 * A stored person of the awareness settings. Sugar ORM keeps one row per instance, and the class
 * has only getters and setters.
 */
package ai.brilevik.home.app.models;

import com.orm.SugarRecord;

/**
 * A person of the awareness settings: whether the indoor cameras watch for them, and whether the
 * resident may change that.
 */
public class AwarenessUser extends SugarRecord {

    private String name;

    private boolean enabled;

    /**
     * setEnabled does not check this flag, so callers must check isEditable before changing
     * enabled.
     */
    private boolean editable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
