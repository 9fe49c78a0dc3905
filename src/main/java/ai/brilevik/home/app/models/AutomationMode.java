/*
 * Sugar ORM record holding, for one user area with a display name, an automated flag and an
 * enabled flag for each of five modes: activity, relax, sleep, post-sleep and away. Instances sort
 * by user area through compareTo.
 */
package ai.brilevik.home.app.models;

import com.orm.SugarRecord;

public class AutomationMode extends SugarRecord implements Comparable<AutomationMode> {
    public String getUserArea() {
        return userArea;
    }

    public void setUserArea(String userArea) {
        this.userArea = userArea;
    }

    public boolean getActivityAutomated() {
        return activityAutomated;
    }

    public void setActivityAutomated(boolean activityAutomated) {
        this.activityAutomated = activityAutomated;
    }

    public boolean getActivityEnabled() {
        return activityEnabled;
    }

    public void setActivityEnabled(boolean activityEnabled) {
        this.activityEnabled = activityEnabled;
    }

    public boolean getRelaxAutomated() {
        return relaxAutomated;
    }

    public void setRelaxAutomated(boolean relaxAutomated) {
        this.relaxAutomated = relaxAutomated;
    }

    public boolean getRelaxEnabled() {
        return relaxEnabled;
    }

    public void setRelaxEnabled(boolean relaxEnabled) {
        this.relaxEnabled = relaxEnabled;
    }

    public boolean getSleepAutomated() {
        return sleepAutomated;
    }

    public void setSleepAutomated(boolean sleepAutomated) {
        this.sleepAutomated = sleepAutomated;
    }

    public boolean getSleepEnabled() {
        return sleepEnabled;
    }

    public void setSleepEnabled(boolean sleepEnabled) {
        this.sleepEnabled = sleepEnabled;
    }

    public boolean getPostSleepAutomated() {
        return postSleepAutomated;
    }

    public void setPostSleepAutomated(boolean postSleepAutomated) {
        this.postSleepAutomated = postSleepAutomated;
    }

    public boolean getPostSleepEnabled() {
        return postSleepEnabled;
    }

    public void setPostSleepEnabled(boolean postSleepEnabled) {
        this.postSleepEnabled = postSleepEnabled;
    }

    public boolean getAwayAutomated() {
        return awayAutomated;
    }

    public void setAwayAutomated(boolean awayAutomated) {
        this.awayAutomated = awayAutomated;
    }

    public boolean getAwayEnabled() {
        return awayEnabled;
    }

    public void setAwayEnabled(boolean awayEnabled) {
        this.awayEnabled = awayEnabled;
    }

    /**
     * Sort key for compareTo; it must be non-null on both sides of a comparison.
     */
    String userArea;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Stored alongside userArea but not used in ordering.
     */
    String displayName;

    /**
     * Each mode has an Automated and an Enabled flag, and both stay false in a new record until
     * set.
     */
    boolean activityAutomated;

    boolean activityEnabled;

    boolean relaxAutomated;

    boolean relaxEnabled;

    boolean sleepAutomated;

    boolean sleepEnabled;

    boolean postSleepAutomated;

    boolean postSleepEnabled;

    boolean awayAutomated;

    boolean awayEnabled;

    /**
     * Orders by userArea with String.compareTo, which is case-sensitive: "Kitchen" sorts before
     * "bedroom" because uppercase letters come first. A null userArea on either side throws a
     * NullPointerException.
     */
    @Override
    public int compareTo(AutomationMode m1) {
        return this.userArea.compareTo(m1.getUserArea());
    }
}
