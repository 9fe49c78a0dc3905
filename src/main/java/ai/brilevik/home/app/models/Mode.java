/*
 * Plain holder for a mode title, not persisted since it does not extend SugarRecord.
 */
package ai.brilevik.home.app.models;

public class Mode {
    private String modeTitle;

    public String getModeTitle() {
        return modeTitle;
    }

    public void setModeTitle(String modeTitle) {
        this.modeTitle = modeTitle;
    }
}
