/*
 * Sugar ORM record for one camera. It holds the id, name and media link, the time stamp of the
 * latest clip as text, an int notifications value, and whether the camera is disabled, with a
 * reason. toString prints every field for logging.
 */
package ai.brilevik.home.app.models;

import com.orm.dsl.Unique;
import com.orm.SugarRecord;

public class Camera extends SugarRecord{

    @Unique
    int cameraId;

    String name;

    String mediaLink;

    /**
     * Kept as text, unlike VideoClip's long timeStamp, so no date parsing happens here.
     */
    String recentClipTimeStamp;

    int notifications;

    /**
     * Private unlike the fields above, yet Sugar still persists it by reflection.
     */
    private boolean disabled;

    private String disabledReason;

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public int getNotifications() {
        return notifications;
    }

    public void setNotifications(int notification) {
        this.notifications = notification;
    }

    public String getRecentClipTimeStamp() {
        return recentClipTimeStamp;
    }

    public void setRecentClipTimeStamp(String recentClipTimeStamp) {
        this.recentClipTimeStamp = recentClipTimeStamp;
    }

    public String getMediaLink() {
        return mediaLink;
    }

    public void setMediaLink(String mediaLink) {
        this.mediaLink = mediaLink;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public String getDisabledReason() {
        return disabledReason;
    }

    public void setDisabledReason(String disabledReason) {
        this.disabledReason = disabledReason;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Prints every field, with unset strings shown as null.
     */
    @Override
    public String toString() {
        return "Camera{" +
                "cameraId=" + cameraId +
                ", name='" + name + '\'' +
                ", mediaLink='" + mediaLink + '\'' +
                ", recentClipTimeStamp='" + recentClipTimeStamp + '\'' +
                ", notifications=" + notifications +
                ", disabled=" + disabled +
                ", disabledReason='" + disabledReason + '\'' +
                '}';
    }
}
