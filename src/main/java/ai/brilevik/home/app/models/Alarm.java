/*
 * A stored alarm: Sugar ORM saves one row per instance, one column per field, and the class has
 * only getters and setters, with no checks or conversions.
 */
package ai.brilevik.home.app.models;

import com.orm.SugarRecord;

/**
 * An alarm as the server sends it: its server id, time, on/off state and the repeat days, kept
 * as the JSON text of seven booleans, Monday first.
 */
public class Alarm extends SugarRecord {

    /**
     * The server's id, kept apart from the id column Sugar manages itself.
     */
    int alarmId;

    /**
     * Set with no range check, so the values arrive exactly as the caller passes them.
     */
    int hours;

    int minutes;

    boolean enabled;

    /**
     * For example "[true,false,false,false,false,false,true]" repeats on Monday and Sunday. The
     * text is stored unparsed.
     */
    String daysJson;

    public int getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    public int getHours() {
        return hours;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDaysJson() {
        return daysJson;
    }

    public void setDaysJson(String daysJson) {
        this.daysJson = daysJson;
    }
}
