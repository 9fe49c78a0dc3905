/*
 * Sugar ORM record pairing a mode name with a day range and a time, all kept as free text.
 */
package ai.brilevik.home.app.models;

import com.orm.SugarRecord;

public class ModeTiming extends SugarRecord {

    private String dayRange;

    /**
     * Stored as a string, so no time format is enforced here.
     */
    private String time;

    private String mode;

    public String getDayRange() {
        return dayRange;
    }

    public String getTime() {
        return time;
    }

    public String getMode() {
        return mode;
    }

    public void setDayRange(String dayRange) {
        this.dayRange = dayRange;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
