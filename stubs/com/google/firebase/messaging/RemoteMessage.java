/* Stands in for RemoteMessage: the message's data and its optional notification payload. */
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    /**
     * Returns the map it was built with, which may be null, whereas Firebase's getData builds its
     * map from the message and does not return null.
     */
    public Map<String, String> getData() {
        return data;
    }

    /** Null when the message carries none. */
    public Notification getNotification() {
        return notification;
    }

    public static final class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
