/*
 * Checks do-not-disturb access and keeps the NotificationManager it looked up, so callers use
 * notificationManager only after a true result.
 */
package com.telsavia.obsdroidcam;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Whether the app may change the ringer mode: that needs do-not-disturb (notification policy)
 * access.
 */
public class CallStateHelper {
    public NotificationManager notificationManager;

    public boolean isPolicyAccessGranted(Context context) {
        // The manager is fetched again on every call, and a null service counts as no access.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager != null && notificationManager.isNotificationPolicyAccessGranted();
    }
}
