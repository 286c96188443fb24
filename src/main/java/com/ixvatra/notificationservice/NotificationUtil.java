/*
 * Keeps the notification service's settings and starts it. ChangeConfig writes the new URLs,
 * duration and number into NotificationConfig's static fields, logs them and then persists them
 * with saveConfig. StartService launches NotificationService only when isRunning does not find it
 * among the running services.
 */
package com.ixvatra.notificationservice;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class NotificationUtil {
    public static void ChangeConfig(Context context, String notifyUrl, String readUrl, long duration, int number) {
        NotificationConfig.notifyUrl = notifyUrl;
        NotificationConfig.readUrl = readUrl;
        NotificationConfig.duration = duration;
        NotificationConfig.number = number;

        Log.i("NotificationService", "Config Notification: " + NotificationConfig.args());

        // Saving comes after all four assignments, so the persisted config holds the new values
        // and not a mix of old and new.
        NotificationConfig.saveConfig(context);
    }

    public static void StartService(Context context) {
        Log.i("NotificationService", "Start Service");
        if (!isRunning(context)) {
            Intent intent = new Intent(context, NotificationService.class);
            context.startService(intent);
        }
    }

    private static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Only the first 50 running services are checked, matched by fully qualified class name.
        List<ActivityManager.RunningServiceInfo> runServiceList = manager.getRunningServices(50);
        for (ActivityManager.RunningServiceInfo runServiceInfo : runServiceList) {
            if ("com.ixvatra.notificationservice.NotificationService".equals(runServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void TestStaticCall() {
        Log.i("NotificationService", "TestStaticCall");
    }
}
