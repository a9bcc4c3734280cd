/*
 * Wraps a Context to hand out Notification.Builder objects that work on every API level. On
 * Android O and later the constructor registers a low-importance channel and each builder is bound
 * to it, while older versions get builders without a channel.
 */
package jp.co.velralio.ucs.UcsClient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

public class NotificationHelper extends ContextWrapper {

    private static final String CHANNEL_ID = "channel_id";
    private NotificationManager manager;

    public NotificationHelper(Context base) {
        super(base);

        // Android O 以降は NotificationChannel を作成する
        if(isOreoOrLater()) {
            // Builders from getNotification use this same CHANNEL_ID, so notifications built with
            // them are posted into this channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_LOW);
            getManager().createNotificationChannel(channel);
        }
    }

    public Notification.Builder getNotification() {
        return (isOreoOrLater())
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
    }

    private NotificationManager getManager() {
        if(manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    private boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
