// Stand-in for the support library's android.support.v4.app.TaskStackBuilder (`af`): wraps the
// platform android.app.TaskStackBuilder.
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class af {
    private final android.app.TaskStackBuilder builder;

    private af(android.app.TaskStackBuilder builder) {
        this.builder = builder;
    }

    /** create */
    public static af a(Context context) {
        return new af(android.app.TaskStackBuilder.create(context));
    }

    /** addParentStack */
    public af a(Class<?> sourceActivityClass) {
        builder.addParentStack(sourceActivityClass);
        return this;
    }

    /** addNextIntent */
    public af a(Intent nextIntent) {
        builder.addNextIntent(nextIntent);
        return this;
    }

    /** getPendingIntent */
    public PendingIntent a(int requestCode, int flags) {
        return builder.getPendingIntent(requestCode, flags);
    }
}
