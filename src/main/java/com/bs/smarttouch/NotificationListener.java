/*
 * Hides the system notification that reports this app drawing over other apps, by snoozing it as
 * soon as the listener connects and whenever a matching notification is posted. Both paths use the
 * same title test. They snooze only on API 26 or later, where snoozeNotification exists, so on
 * older versions matches are left in place.
 */
package com.bs.smarttouch;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class NotificationListener extends NotificationListenerService {

    /**
     * True only when the poster is the "android" package and the title contains both one of three
     * spellings of the app name and one of three overlay phrases. With no extras, or before
     * KitKat, the result is false.
     */
    private boolean isFloatingWindowNotification(StatusBarNotification sbn){
        Notification notification = sbn.getNotification();
        Bundle extras = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            extras = notification.extras;
            if(extras!=null){
                String title = extras.getString(Notification.EXTRA_TITLE, "");

                boolean namesThisApp = title.contains("简悬浮") || title.contains("J Touch") || title.contains("簡懸浮");
                boolean mentionsOverlay = title.contains("显示内容") || title.contains("over other apps") || title.contains("顯示內容");
                return sbn.getPackageName().equals("android") && namesThisApp && mentionsOverlay;
            }
        }
        return false;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        StatusBarNotification[] notifications = getActiveNotifications();
        for ( StatusBarNotification notification : notifications ) {
            if(isFloatingWindowNotification(notification)){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // 999999999999 ms is about 31.7 years. The break stops after the first match,
                    // so at most one active notification is snoozed on connect.
                    snoozeNotification(notification.getKey(),999999999999L);
                    break;
                }

            }
        }

    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if(isFloatingWindowNotification(sbn)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                snoozeNotification(sbn.getKey(),999999999999L);
            }
        }
    }
}
