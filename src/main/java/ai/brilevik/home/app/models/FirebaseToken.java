/*
 * Keeps a push token with a flag telling whether it has been uploaded, in one Sugar ORM row per
 * token.
 */
package ai.brilevik.home.app.models;

import com.orm.SugarRecord;

/**
 * The device's push token, kept until the server has it: sent is false until TokenUploader
 * registers it.
 */
public class FirebaseToken extends SugarRecord {

    String token;

    /**
     * Starts false, because a new field defaults to false until setSent(true).
     */
    boolean sent;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean getSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }
}
