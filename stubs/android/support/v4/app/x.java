// Stand-in for the support library's android.support.v4.app.NotificationCompat (`x`); its builder
// `x.c_2` hands on to the platform Notification.Builder on the given channel.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class x {

    public static class c_2 {
        private final Notification.Builder builder;

        public c_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** setSmallIcon */
        public c_2 a(int icon) { builder.setSmallIcon(icon); return this; }

        /** setLargeIcon */
        public c_2 a(Bitmap icon) { builder.setLargeIcon(icon); return this; }

        /** setContentTitle */
        public c_2 a(CharSequence title) { builder.setContentTitle(title); return this; }

        /** setContentText */
        public c_2 b(CharSequence text) { builder.setContentText(text); return this; }

        /** setAutoCancel */
        public c_2 a(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }

        /** setContentIntent */
        public c_2 a(PendingIntent intent) { builder.setContentIntent(intent); return this; }

        /** setDefaults */
        public c_2 d(int defaults) { builder.setDefaults(defaults); return this; }

        /** setPriority */
        public c_2 b(int priority) { builder.setPriority(priority); return this; }

        /** build */
        public Notification b() { return builder.build(); }
    }
}
