package com.evvelin.peixun.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationUtil {
    /** A notification's target page, handed from MainActivity's intent to the home tab. */
    public static String targetUrl;
    public static NotificationManager notificationManager;

    /** Gets the manager and creates the channel "subscribe" that LumiService posts to. */
    public static void initNotificationManager(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel("subscribe", "消息通知", NotificationManager.IMPORTANCE_HIGH));
        }
    }
}
