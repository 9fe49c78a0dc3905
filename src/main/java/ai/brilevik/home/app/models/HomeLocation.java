/*
 * Sugar ORM record for one location in the home. It holds the id, names, type and hidden flag,
 * along with brightness, on/off, color, shade, climate value and state, display, curtain and fan
 * states. Extra properties are carried as a raw JSON string. Apart from getClimateState, the
 * accessors pass values straight through.
 */
package ai.brilevik.home.app.models;

import com.orm.SugarRecord;

public class HomeLocation extends SugarRecord {

    /**
     * Held as text rather than a number, so callers convert it themselves.
     */
    String brightness;

    boolean binaryControl;

    /**
     * A plain int; how it maps to a color is left to callers.
     */
    int color;

    String shade;

    int locationId;

    String name;

    String type;

    String userName;

    /**
     * Stored unparsed; this class never reads or validates the JSON.
     */
    String propertiesJson;

    boolean hidden;

    /**
     * Numeric climate value, 0.0 until set; climateOn and climateState are stored separately.
     */
    float climate;

    boolean climateOn;

    String climateState;

    String displayState;

    String curtainState;

    String fanState;

    /**
     * These private fields are persisted by Sugar like the package-private ones above, and they
     * default to 0.0 and null.
     */
    private float temperatureDisplay;

    private float minTemperature;

    private float maxTemperature;

    private String unit;

    public String getBrightness() {
        return brightness;
    }

    public void setBrightness(String brightness) {
        this.brightness = brightness;
    }

    public boolean getBinaryControl() {
        return binaryControl;
    }

    public void setBinaryControl(boolean binaryControl) {
        this.binaryControl = binaryControl;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getShade() {
        return shade;
    }

    public void setShade(String shade) {
        this.shade = shade;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getPropertiesJson() {
        return propertiesJson;
    }

    public void setPropertiesJson(String propertiesJson) {
        this.propertiesJson = propertiesJson;
    }

    public float getClimate() {
        return climate;
    }

    public void setClimate(float climate) {
        this.climate = climate;
    }

    public boolean isClimateOn() {
        return climateOn;
    }

    public void setClimateOn(boolean climateOn) {
        this.climateOn = climateOn;
    }

    /**
     * The only accessor that substitutes a value: a missing state reads as "-", so callers can
     * display it without a null check.
     */
    public String getClimateState() {
        return climateState == null ? "-" : climateState;
    }

    public float getTemperatureDisplay() {
        return temperatureDisplay;
    }

    public void setTemperatureDisplay(float temperatureDisplay) {
        this.temperatureDisplay = temperatureDisplay;
    }

    public void setClimateState(String climateState) {
        this.climateState = climateState;
    }

    public String getDisplayState() {
        return displayState;
    }

    public void setDisplayState(String displayState) {
        this.displayState = displayState;
    }

    public String getCurtainState() {
        return curtainState;
    }

    public void setCurtainState(String curtainState) {
        this.curtainState = curtainState;
    }

    public String getFanState() {
        return fanState;
    }

    public void setFanState(String fanState) {
        this.fanState = fanState;
    }

    public float getMinTemperature() {
        return minTemperature;
    }

    public void setMinTemperature(float minTemperature) {
        this.minTemperature = minTemperature;
    }

    public float getMaxTemperature() {
        return maxTemperature;
    }

    /**
     * Free text with no check against the temperature fields.
     */
    public String getUnit() {
        return unit;
    }

    public void setUnit( String unit) {
        this.unit = unit;
    }

    public void setMaxTemperature(float maxTemperature) {
        this.maxTemperature = maxTemperature;
    }
}
