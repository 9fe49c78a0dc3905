/* Stands in for RemoteMessage: the message's data and its optional notification payload. */
package com.google.firebase.messaging;

import java.util.Map;

public final class c_2 {

    private final Map<String, String> data;
    private final Notification notification;

    c_2(Map<String, String> data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    /** getData(). */
    public Map<String, String> a() {
        return data;
    }

    /** getNotification(): null when the message carries none. */
    public Notification b() {
        return notification;
    }

    /** RemoteMessage.Notification. */
    public static final class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        /** getTitle(). */
        public String a() {
            return title;
        }

        /** getBody(). */
        public String b() {
            return body;
        }
    }
}
