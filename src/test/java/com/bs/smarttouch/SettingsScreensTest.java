/*
 * Robolectric tests for the two settings screens and the notification listener.
 * OtherSettingActivity must show, save and broadcast each value. BackgroundSettingActivity must
 * fold its sections, choose its tip and button by device brand, reach the service only while it is
 * enabled, and handle the battery exemption both before and after it is granted. The listener test
 * swaps the framework's notification manager for a recording proxy and checks that only the
 * system's overlay notice for this app gets snoozed.
 */
package com.bs.smarttouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.app.INotificationManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bs.smarttouch.gp.R;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String lastBroadcast() {
        // Actions of the broadcasts the application sent, newest last; null when none was sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).getAction();
    }

    private String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void otherSettingsSaveShowAndAnnounceTheirValues() {
        OtherSettingActivity activity = Robolectric.buildActivity(OtherSettingActivity.class).setup().get();
        TextView longPressText = activity.findViewById(R.id.et_long_press_time);
        // The default 300 ms long press shows as 0.3s.
        assertEquals("0.3s", longPressText.getText().toString());
        // Opening the screen broadcasts nothing; only a change is announced.
        assertNull(lastBroadcast());

        ((SeekBar) activity.findViewById(R.id.skbar_long_press_time)).setProgress(13);
        // Progress 13 gives 1.5 seconds, stored in milliseconds as 1500 and announced as
        // time_setting_update.
        assertEquals("1.5s", longPressText.getText().toString());
        assertEquals(1500, PreferenceManager.getDefaultSharedPreferences(app).getInt("long_press_time", 0));
        assertEquals("time_setting_update", lastBroadcast());

        ((SeekBar) activity.findViewById(R.id.skbar_idle_alpha_time)).setProgress(3);
        assertEquals("4s", ((TextView) activity.findViewById(R.id.et_idle_alpha_time)).getText().toString());
        // Progress 3 shows 4s, but idle_alpha_time is stored in whole seconds, unlike
        // long_press_time.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("idle_alpha_time", 0));

        // Each switch click flips its preference from its default (false here, true for keep
        // center) and sends its own update action.
        activity.findViewById(R.id.sw_home_system).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("home_use_system_way", false));
        assertEquals("pro_home_system_way_update", lastBroadcast());
        activity.findViewById(R.id.sw_scale_center).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("keep_center_when_scale", true));
        assertEquals("keep_center_update", lastBroadcast());

        activity.findViewById(R.id.ll_rm_notification).performClick();
        // Removing the overlay notification needs notification access, so the row opens the
        // listener settings and shows the enable_notification toast.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(app.getString(R.string.enable_notification), latestToast());
    }

    @Test
    public void backgroundSectionsFoldAndUnfold() {
        Activity activity = Robolectric.buildActivity(BackgroundSettingActivity.class).setup().get();
        View tip = activity.findViewById(R.id.tv_ignore_battery_optimization_tip);
        View button = activity.findViewById(R.id.btn_goto_ignore_battery_optimization_setting);

        // The first click unfolds the section: tip, button and divider appear and the indicator
        // shows ic_fold; a second click folds it again.
        activity.findViewById(R.id.ll_ignore_battery_optimization).performClick();
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.divider_ignore_battery_optimization_tip).getVisibility());
        assertEquals(R.drawable.ic_fold, shadowOf(((android.widget.ImageView) activity.findViewById(
                R.id.iv_ignore_battery_optimization_indicator)).getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.ll_ignore_battery_optimization).performClick();
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void backgroundTaskButtonShowsOnlyForListedBrands() {
        // Xiaomi is a listed brand, so the section offers a button to its autostart manager along
        // with the shared xiaomi_oppo_vivo tip.
        ShadowBuild.setBrand("Xiaomi");
        Activity activity = Robolectric.buildActivity(BackgroundSettingActivity.class).setup().get();
        View button = activity.findViewById(R.id.btn_goto_background_task_setting);
        activity.findViewById(R.id.ll_allow_background_task).performClick();
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(app.getString(R.string.allow_background_task_tip_xiaomi_oppo_vivo),
                ((TextView) activity.findViewById(R.id.tv_allow_background_task_tip)).getText().toString());
        button.performClick();
        assertEquals(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                shadowOf(activity).getNextStartedActivity().getComponent());

        // An unlisted brand gets no button and the common tip.
        ShadowBuild.setBrand("samsung");
        activity = Robolectric.buildActivity(BackgroundSettingActivity.class).setup().get();
        activity.findViewById(R.id.ll_allow_background_task).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_goto_background_task_setting).getVisibility());
        assertEquals(app.getString(R.string.allow_background_task_tip_common),
                ((TextView) activity.findViewById(R.id.tv_allow_background_task_tip)).getText().toString());
    }

    @Test
    public void recentsButtonAsksTheServiceOnlyWhileItIsEnabled() {
        Activity activity = Robolectric.buildActivity(BackgroundSettingActivity.class).setup().get();
        // With the service not enabled, the button only shows a toast and sends no broadcast.
        activity.findViewById(R.id.btn_goto_recentapps_setting).performClick();
        assertEquals(app.getString(R.string.manually_open_recentapps), latestToast());
        assertNull(lastBroadcast());

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Lists the app's own service as enabled, which the activity checks before asking it.
        info.setComponentName(new ComponentName("com.bs.smarttouch.gp", "com.bs.smarttouch.SmartTouchService"));
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
        SmartTouchService service = Robolectric.setupService(SmartTouchService.class);
        activity.findViewById(R.id.btn_goto_recentapps_setting).performClick();
        // Now the activity asks the service by broadcast; idle() delivers it, and the service
        // performs global action 3, recents.
        assertEquals("action_launch_recent_apps", lastBroadcast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(3), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void batteryButtonAsksToIgnoreOptimisationsOrSaysItIsDone() {
        Activity activity = Robolectric.buildActivity(BackgroundSettingActivity.class).setup().get();
        activity.findViewById(R.id.btn_goto_ignore_battery_optimization_setting).performClick();
        // Not yet exempt, so the app asks the system for the exemption with its own package Uri.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:com.bs.smarttouch.gp", request.getDataString());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations("com.bs.smarttouch.gp", true);
        activity.findViewById(R.id.btn_goto_ignore_battery_optimization_setting).performClick();
        // Once exempt, no screen opens and a toast says it is done.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.ignore_battery_optimization_done), latestToast());
    }

    /** Robolectric records no snooze: the real listener's call is watched at the system's end. */
    public static class WatchedListener extends NotificationListener {
        /**
         * Keys passed to the snooze call, in call order.
         */
        final List<String> snoozed = new ArrayList<>();

        @Override
        protected boolean isBound() {
            // Reported as bound so that the listener's calls to the notification manager go ahead.
            return true;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // Replaces the listener's notification manager after super.onCreate() with a proxy
            // that records args[1], the notification key, of each snooze call and returns null for
            // every call.
            mNoMan = (INotificationManager) Proxy.newProxyInstance(INotificationManager.class.getClassLoader(),
                    new Class<?>[] {INotificationManager.class}, (proxy, method, args) -> {
                        if (method.getName().equals("snoozeNotificationUntilFromListener")) snoozed.add((String) args[1]);
                        return null;
                    });
        }
    }

    private StatusBarNotification posted(String pkg, int id, String title) {
        // Builds a posted notification in which only the package, id and title vary between calls.
        Notification notification = new Notification.Builder(app, "channel").setContentTitle(title).build();
        // The key of each notification is built from its package, id and user, which keeps the
        // three posted ones apart.
        return new StatusBarNotification(pkg, pkg, id, null, 1000, 0, notification, Process.myUserHandle(), null, 0);
    }

    @Test
    public void listenerSnoozesOnlyTheSystemOverlayNotification() {
        WatchedListener listener = Robolectric.setupService(WatchedListener.class);
        // Only this title, built from the app's own label, marks the system's overlay
        // notification.
        String title = app.getPackageManager().getApplicationLabel(app.getApplicationInfo()) + " is displaying over other apps";
        StatusBarNotification overlay = posted("android", 1, title);
        listener.onNotificationPosted(overlay);
        listener.onNotificationPosted(posted("com.example", 2, title));
        listener.onNotificationPosted(posted("android", 3, "Another app is displaying over other apps"));
        // Only the android package's notification with the app's title is snoozed, by its key; the
        // same title from another package and another app's overlay notice are left alone.
        assertEquals(Collections.singletonList(overlay.getKey()), listener.snoozed);
    }
}
