/*
 * A stored light colour with the server's id and name. Sugar ORM keeps one row per instance.
 * userSelectable and state can be set but have no getters here.
 */
package ai.brilevik.home.app.models;

import com.orm.SugarRecord;

/**
 * A colour a light can take, as the server lists it. Ids of 1000 and above are colour
 * temperatures. The picker shows it by its name.
 */
public class ControlColor extends SugarRecord {

    /**
     * For example 2700 is 1000 or more and so a colour temperature, while 5 is a plain colour.
     */
    int colorId;

    String name;

    boolean userSelectable;

    String state;

    public int getColorId() {
        return colorId;
    }

    public void setColorId(int colorId) {
        this.colorId = colorId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserSelectable(boolean userSelectable) {
        this.userSelectable = userSelectable;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // Returns the name unchanged, so a colour without a name shows as null.
        return name;
    }
}
