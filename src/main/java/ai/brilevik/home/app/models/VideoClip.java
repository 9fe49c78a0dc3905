/*
 * Sugar ORM record for one video clip: its unique id, the id of its camera, a viewed flag, media
 * and thumbnail links, a label, a message and a numeric time stamp.
 */
package ai.brilevik.home.app.models;

import com.orm.dsl.Unique;
import com.orm.SugarRecord;

public class VideoClip extends SugarRecord {
    @Unique
    int clipId;

    /**
     * False in a new record until setViewed is called.
     */
    boolean viewed;

    String mediaLink;

    String thumbnailUrl;

    String clipLabel;

    /**
     * A plain int rather than a Camera reference, so no relation between the tables is enforced.
     */
    int cameraId;

    /**
     * A long, unlike Camera's text recentClipTimeStamp; its unit is not fixed here.
     */
    long timeStamp;

    String clipMessage;

    public int getClipId() {
        return clipId;
    }

    public void setClipId(int clipId) {
        this.clipId = clipId;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public String getMediaLink() {
        return mediaLink;
    }

    public void setMediaLink(String mediaLink) {
        this.mediaLink = mediaLink;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getClipLabel() {
        return clipLabel;
    }

    public void setClipLabel(String clipLabel) {
        this.clipLabel = clipLabel;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getClipMessage() {
        return clipMessage;
    }

    public void setClipMessage(String clipMessage) {
        this.clipMessage = clipMessage;
    }
}
