/*
 * Builds and shows a system notification for each incoming FCM message while a user is logged in.
 * Title and body come from the notification payload when present, otherwise from the data payload,
 * which alone may set the priority. CAMERA_ID, CLIP_ID and PAGE_TITLE from the data payload travel
 * as extras on a CLIP_DETAIL intent to HomeActivity. Every notification uses one channel and
 * replaces the previous one under a fixed id.
 */
package ai.brilevik.home.app.firebase;

import ai.brilevik.home.app.ClipDetailsActivity;
import ai.brilevik.home.app.HomeActivity;
import ai.brilevik.home.app.R;
import ai.brilevik.home.app.utils.AppLogger;
import ai.brilevik.home.app.utils.AppPreferences;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotificationService extends FirebaseMessagingService {
    public NotificationService() {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        //Displaying data in log
        AppLogger.log("FireBase onMessageReceived Data: " + remoteMessage.getData());

        AppLogger.log("FireBase onMessageReceived Notification: " + remoteMessage.getNotification());

        // The preferences may not be set up in this process yet, and the login token is read from
        // them next.
        if(!AppPreferences.getInstance().isInitialized()){
            AppPreferences.getInstance().init(this);
        }

        // TokenUploader.unregister clears this token, so a logged-out device shows nothing.
        if(AppPreferences.getInstance().getLoginToken() == null) {
            AppLogger.log("App was logged out, skip notification");
            return;
        }

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.logo_circular_small);

        Intent intent = new Intent("CLIP_DETAIL");
        intent.setClass(this, HomeActivity.class);
        intent.putExtra("CAMERA_ID", remoteMessage.getData().get("CAMERA_ID"));
        intent.putExtra("CLIP_ID", remoteMessage.getData().get("CLIP_ID"));
        intent.putExtra("TITLE", remoteMessage.getData().get("PAGE_TITLE"));

        // Adds the manifest parents of ClipDetailsActivity beneath the intent; with request code 0
        // and FLAG_UPDATE_CURRENT every message reuses one PendingIntent and overwrites its extras
        // with the newest clip.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ClipDetailsActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26 on, where a notification without one is not shown;
        // creating the same id again does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(
                    "brilevik_notification", "Brilevik app notification channel", importance);

            notificationManager.createNotificationChannel(mChannel);
        }

        String title;
        String body;
        String priority = "0";

        if(remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        } else {
            title = remoteMessage.getData().get("title");
            body = remoteMessage.getData().get("body");

            // Example: data priority "1" gives setPriority(1); a missing priority key, or any
            // notification payload, gives 0; a non-numeric value makes Integer.parseInt throw
            // below.
            if (remoteMessage.getData().get("priority") == null) {
                priority = "0";
            } else {
                priority = remoteMessage.getData().get("priority");
            }
        }

        Notification notification = new NotificationCompat.Builder(this, "brilevik_notification")
                .setSmallIcon(R.drawable.logo_circular_small)
                .setLargeIcon(bm)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setPriority(Integer.parseInt(priority))
                .build();

        // A constant id means each new notification replaces the one already shown instead of
        // stacking.
        notificationManager.notify("brilevik".hashCode(), notification);
    }
}
