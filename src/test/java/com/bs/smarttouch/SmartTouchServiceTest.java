/*
 * Drives SmartTouchService under Robolectric and checks, through its floating button, what each
 * gesture, setting and action does to the system. Each test seeds the default SharedPreferences
 * with start() before the service is created. It then feeds touch events to the DraggableTouchView
 * that the service added to the window manager, and advances the main looper with idle() so timers
 * fire. Results are read back from the shadows: global actions performed, started activities,
 * window layout params, toasts and notifications. Live setting changes arrive as broadcasts
 * through send(), so the order is always start, then gestures or broadcasts, then idle, then
 * assert.
 */
package com.bs.smarttouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.bs.smarttouch.gp.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SmartTouchServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service reads its settings from this default preferences file; start() writes into it
     * and tests read the saved button position back from it.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private SmartTouchService service;
    /**
     * Time of the last ACTION_DOWN, reused by every later event so that MOVE and UP events belong
     * to the same gesture.
     */
    private long downTime;

    /**
     * Takes alternating key/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
     * Integer and Boolean values are stored as such and anything else is cast to String. commit()
     * writes synchronously before setupService creates the service, which is when the saved place,
     * size, alpha and icon are read.
     */
    private void start(Object... settings) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settings.length; i += 2) {
            String key = (String) settings[i];
            Object value = settings[i + 1];
            if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else editor.putString(key, (String) value);
        }
        editor.commit();
        service = Robolectric.setupService(SmartTouchService.class);
    }

    /**
     * Every view the service has added through the window manager, read from the Robolectric
     * shadow; both the button and the quick settings panel show up here.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Returns the first DraggableTouchView found and fails the test when there is none, so every
     * call also asserts that the button window exists.
     */
    private DraggableTouchView button() {
        for (View view : windows()) {
            if (view instanceof DraggableTouchView) return (DraggableTouchView) view;
        }
        throw new AssertionError("no floating button in the window manager");
    }

    private WindowManager.LayoutParams place() {
        return (WindowManager.LayoutParams) button().getLayoutParams();
    }

    /**
     * Advances the main looper's clock, running every posted or delayed message that falls due in
     * that span; the service's gesture and hide timers only fire through here.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Builds an event at the current uptime and dispatches it straight to the button view, so no
     * window input routing is involved; the event is recycled once dispatched.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        button().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A 50 ms press without movement; the single-click action only runs after a further idle,
     * because the service must first rule out a second tap.
     */
    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        idle(50);
        touch(MotionEvent.ACTION_UP, 10, 10);
    }

    /**
     * DOWN, a MOVE to the midpoint, a MOVE to the end and UP at the same point, spaced 10 ms
     * apart. A swipe's direction and length come from end minus start, e.g. (100,200) to (100,100)
     * is a 100 px upward swipe.
     */
    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        idle(10);
        touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2);
        idle(10);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * Codes are the AccessibilityService GLOBAL_ACTION constants: 1 back, 2 home, 3 recents, 4
     * notifications, 6 power dialog.
     */
    private List<Integer> globalActions() {
        return shadowOf(service).getGlobalActionsPerformed();
    }

    @Test
    public void buttonShowsAtItsSavedPlaceSizeAlphaAndIcon() {
        start("layout_x_port", 30, "layout_y_port", 40, "button_size", 15, "button_alpha", 200, "cur_def_icon", "icon2");

        // One window only, the button, with no panel open. Width 40 for button_size 15 here, and
        // 70 for 45 and 50 for 25 elsewhere, show the window is the size setting plus 25 pixels.
        assertEquals(1, windows().size());
        assertEquals(30, place().x);
        assertEquals(40, place().y);
        assertEquals(40, place().width);
        assertEquals(200, button().getImageAlpha());
        // The shadow records which resource the drawable was built from, tying icon2 to the second
        // transparent icon.
        assertEquals(R.drawable.float_icon_transparent_2, shadowOf(button().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapDoubleTapAndLongPressRunTheirActions() {
        start("pref_key_single_click", "back", "pref_key_double_click", "recents", "pref_key_long_press", "notification");

        tap();
        // The 500 ms wait outlasts the double-tap window, so the single tap settles as back (1).
        idle(500);
        assertEquals(Arrays.asList(1), globalActions());

        // Two taps 60 ms apart fall inside the double-tap window and run recents (3) once, rather
        // than back twice.
        tap();
        idle(60);
        tap();
        idle(500);
        assertEquals(Arrays.asList(1, 3), globalActions());

        // A 350 ms hold without moving passes the default long-press time and runs notifications
        // (4); the UP afterwards adds nothing.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        idle(350);
        touch(MotionEvent.ACTION_UP, 10, 10);
        idle(500);
        assertEquals(Arrays.asList(1, 3, 4), globalActions());
    }

    @Test
    public void longPressWaitsForTheLongPressTimeSetting() {
        start("long_press_time", 1000, "pref_key_long_press", "notification");

        // With long_press_time 1000 nothing has fired after 600 ms, and the action has run once
        // 1100 ms have passed.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        idle(600);
        assertTrue(globalActions().isEmpty());
        idle(500);
        assertEquals(Arrays.asList(4), globalActions());
    }

    @Test
    public void moveFollowsTheFingerThenSavesThePlaceAndLocks() {
        start("layout_x_port", 100, "layout_y_port", 100);

        // With no long-press action configured, a 350 ms hold unlocks the button instead, and the
        // next MOVE drags it.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        idle(350);
        assertFalse(button().getPositionLocked());
        touch(MotionEvent.ACTION_MOVE, 40, 60);
        touch(MotionEvent.ACTION_UP, 40, 60);

        // The window moves by the finger's offset, (40-10, 60-10) = (30, 50), from (100, 100); on
        // UP the place is saved under the portrait keys and the lock returns.
        assertEquals(130, place().x);
        assertEquals(150, place().y);
        assertEquals(130, prefs.getInt("layout_x_port", 0));
        assertEquals(150, prefs.getInt("layout_y_port", 0));
        assertTrue(button().getPositionLocked());

        // move_position unlocks without a hold; the far drag to (1000, -1000) is clamped so the
        // button ends at the right edge, x = 320 minus its width, and at the top, y = 0.
        service.performAction("move_position");
        drag(10, 10, 1000, -1000);
        assertEquals(320 - place().width, place().x);
        assertEquals(0, place().y);
    }

    @Test
    public void tempMoveMovesTheLockedButtonAsideThenBack() {
        start("layout_x_port", 100, "layout_y_port", 100, "isTempMoveEnabled", true, "temp_move_time", 3);

        // A locked button dragged 50 px right is shifted to x = 150 only for the moment: the
        // preference keeps 100.
        drag(10, 10, 60, 10);
        assertEquals(150, place().x);
        assertEquals(100, prefs.getInt("layout_x_port", 0));
        // temp_move_time 3 counts seconds: the shift still holds at about 2.5 s and is undone by
        // about 3.1 s, back to (100, 100) and still locked.
        idle(2500);
        assertEquals(150, place().x);
        idle(600);
        assertEquals(100, place().x);
        assertEquals(100, place().y);
        assertTrue(button().getPositionLocked());
    }

    private void send(String action, String key, Object value) {
        // key_changed names the preference and key_new_value carries its new value, typed the same
        // way as in start().
        Intent intent = new Intent(action).putExtra("key_changed", key);
        if (value instanceof Integer) intent.putExtra("key_new_value", (Integer) value);
        else if (value instanceof Boolean) intent.putExtra("key_new_value", (Boolean) value);
        else intent.putExtra("key_new_value", (String) value);
        app.sendBroadcast(intent);
        // The 10 ms idle lets the registered receiver run on the main looper before the test
        // checks anything.
        idle(10);
    }

    private void foreground(String packageName) {
        // A window-state event for packageName, as if that app had come to the front; the service
        // tracks the foreground app from these events.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + ".MainActivity");
        service.onAccessibilityEvent(event);
    }

    private View panel() {
        for (View view : windows()) {
            // The quick settings panel is recognised by its ring-mode icon; null means the panel
            // is closed.
            if (view.findViewById(R.id.iv_ringmode) != null) return view;
        }
        return null;
    }

    private Notification hiddenNotification() {
        // Notification 25278 is the one posted while the button is hidden to the status bar; null
        // once it has been cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(25278);
    }

    private static void waitForLines(File file, int count) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s, since the commands reach the file some time
        // after performAction returns.
        for (int i = 0; i < 100; i++) {
            if (file.exists() && Files.readAllLines(file.toPath()).size() >= count) return;
            Thread.sleep(50);
        }
        throw new AssertionError("su was not given " + count + " commands");
    }

    @Test
    public void swipesRunTheirActionsAndALongSwipeHidesOnlyWithManualHide() {
        start("pref_key_swap_up", "back", "pref_key_swap_down", "recents", "pref_key_swap_left", "notification",
                "pref_key_swap_right", "home");

        // Up, down, left and right 100 px swipes map to back (1), recents (3), notifications (4)
        // and home; home starts the launcher intent instead of a global action.
        drag(100, 200, 100, 100);
        drag(100, 100, 100, 200);
        drag(200, 100, 100, 100);
        drag(100, 100, 200, 100);
        assertEquals(Arrays.asList(1, 3, 4), globalActions());
        assertTrue(shadowOf(service).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        send("action_adj_dialog_setting_changed", "isManualHideEnabled", false);
        // A 300 px upward swipe counts as long: with manual hide off the button stays visible,
        // and, as the last assertion shows, the up action does not run either.
        drag(100, 400, 100, 100);
        assertEquals(View.VISIBLE, button().getVisibility());

        send("action_adj_dialog_setting_changed", "isManualHideEnabled", true);
        drag(100, 400, 100, 100);
        assertEquals(View.GONE, button().getVisibility());
        assertEquals(Arrays.asList(1, 3, 4), globalActions());
    }

    @Test
    public void actionsReachTheSystem() {
        start();
        service.performAction("quicksetting");
        // While the panel is open, back only closes it and performs no global back.
        service.performAction("back");
        assertNull(panel());
        assertTrue(globalActions().isEmpty());

        for (String action : new String[] {"back", "recents", "notification", "lastapp", "none"}) {
            service.performAction(action);
        }
        // lastapp performs recents at once and again after a delay, giving 3 now and a second 3
        // once 300 ms pass; none adds nothing.
        assertEquals(Arrays.asList(1, 3, 4, 3), globalActions());
        idle(300);
        assertEquals(Arrays.asList(1, 3, 4, 3, 3), globalActions());

        service.performAction("home");
        // By default home starts the launcher activity; with home_use_system_way it performs
        // global action 2 and starts nothing.
        assertTrue(shadowOf(service).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        prefs.edit().putBoolean("home_use_system_way", true).commit();
        service.performAction("home");
        assertNull(shadowOf(service).getNextStartedActivity());
        assertEquals(2, (int) globalActions().get(globalActions().size() - 1));

        service.performAction("move_position");
        assertFalse(button().getPositionLocked());
    }

    @Test
    public void lockNeedsTheDeviceAdmin() {
        start();
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Without an active device admin, lock leaves the keyguard unlocked and toasts the
        // description string; once AdminReceiver is the active admin the screen locks.
        service.performAction("lock");
        assertFalse(keyguard.isKeyguardLocked());
        assertEquals(app.getString(R.string.description), ShadowToast.getTextOfLatestToast());

        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        service.performAction("lock");
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void rootActionsGiveSuTheirCommandsForTheTrackedForegroundApp() throws Exception {
        // SU_LOG names the file where the su seen by the test appends each command it is given,
        // one per line; deleting it first means only this test's commands count.
        File log = new File(System.getenv("SU_LOG"));
        log.delete();
        // Registering com.example.launcher as the home resolver lets the service recognise that
        // package as the launcher.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
        start();

        // While the service's own package is in front, close_cur_app produces no command.
        foreground(app.getPackageName());
        service.performAction("close_cur_app");
        // com.example.app becomes the tracked app; the system UI, input method and launcher events
        // that follow do not replace it, so close_cur_app force-stops com.example.app.
        foreground("com.example.app");
        foreground("com.android.systemui");
        foreground("com.baidu.input");
        foreground("com.example.launcher");
        service.performAction("close_cur_app");
        // menu_key and lock_root send key events 82 and 26, KEYCODE_MENU and KEYCODE_POWER.
        service.performAction("menu_key");
        service.performAction("lock_root");

        waitForLines(log, 3);
        // The extra 200 ms lets any stray fourth command land before the count is checked;
        // commands are compared as a set because their order is not fixed.
        Thread.sleep(200);
        List<String> commands = Files.readAllLines(log.toPath());
        assertEquals(3, commands.size());
        assertEquals(new HashSet<>(Arrays.asList("am force-stop com.example.app", "input keyevent 82", "input keyevent 26")),
                new HashSet<>(commands));
    }

    @Test
    public void quickSettingsPanelSwitchesAndClosesByItself() {
        start();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting from normal, each click on the ring-mode icon steps to vibrate, then silent,
        // then back to normal.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        service.performAction("quicksetting");
        View ringMode = panel().findViewById(R.id.iv_ringmode);
        int[] expected = {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL};
        for (int mode : expected) {
            ringMode.performClick();
            assertEquals(mode, audio.getRingerMode());
        }
        // With no further input the panel is still open at 2.9 s and gone by 3.1 s.
        idle(2900);
        assertNotNull(panel());
        idle(200);
        assertNull(panel());

        service.performAction("quicksetting");
        // The screen toggle closes the panel and sets FLAG_KEEP_SCREEN_ON (128) on the button
        // window; the second toggle clears it.
        panel().findViewById(R.id.iv_screen).performClick();
        assertNull(panel());
        assertEquals(128, place().flags & 128);
        service.performAction("quicksetting");
        panel().findViewById(R.id.iv_screen).performClick();
        assertEquals(0, place().flags & 128);

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi and Bluetooth toggles are checked as flips of whatever state the shadows start
        // in.
        boolean wifiWasOn = wifi.isWifiEnabled();
        service.performAction("quicksetting");
        panel().findViewById(R.id.iv_wifi).performClick();
        assertEquals(!wifiWasOn, wifi.isWifiEnabled());

        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        boolean bluetoothWasOn = bluetooth.isEnabled();
        service.performAction("quicksetting");
        panel().findViewById(R.id.iv_bluetooth).performClick();
        assertEquals(!bluetoothWasOn, bluetooth.isEnabled());

        String[] settings = {"android.settings.WIFI_SETTINGS", "android.settings.BLUETOOTH_SETTINGS", "android.settings.SOUND_SETTINGS"};
        int[] ids = {R.id.iv_wifi, R.id.iv_bluetooth, R.id.iv_volume};
        for (int i = 0; i < ids.length; i++) {
            service.performAction("quicksetting");
            // A long press on Wi-Fi, Bluetooth or volume closes the panel and starts the matching
            // system settings screen from the application context.
            panel().findViewById(ids[i]).performLongClick();
            assertNull(panel());
            assertEquals(settings[i], shadowOf(app).getNextStartedActivity().getAction());
        }

        service.performAction("quicksetting");
        // The power icon opens the system power dialog, global action 6.
        panel().findViewById(R.id.iv_power).performClick();
        assertEquals(Arrays.asList(6), globalActions());
    }

    @Test
    public void rotationNeedsTheWriteSettingsPermission() {
        start();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With OP_WRITE_SETTINGS denied, the rotation toggle toasts a request and opens the
        // write-settings permission screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        service.performAction("quicksetting");
        panel().findViewById(R.id.iv_orientation).performClick();
        assertEquals(app.getString(R.string.grant_write_setting_permission), ShadowToast.getTextOfLatestToast());
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed, the toggle flips accelerometer_rotation between 0 and 1,
        // whatever it was before.
        int before = Settings.System.getInt(app.getContentResolver(), "accelerometer_rotation", 0);
        service.performAction("quicksetting");
        panel().findViewById(R.id.iv_orientation).performClick();
        assertEquals(1 - before, Settings.System.getInt(app.getContentResolver(), "accelerometer_rotation", 0));
    }

    @Test
    public void hideToStatusBarAndShowAgainFromTheNotification() throws Exception {
        start();
        service.performAction("hide");
        assertEquals(View.GONE, button().getVisibility());
        // hide sets the button GONE and posts notification 25278; sending its content intent shows
        // the button again.
        hiddenNotification().contentIntent.send();
        idle(10);
        assertEquals(View.VISIBLE, button().getVisibility());

        // With notifications disabled for the app, hide keeps the button visible and shows a
        // dialog.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        service.performAction("hide");
        assertEquals(View.VISIBLE, button().getVisibility());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void landscapeAutoHideHidesTheButtonAndPortraitShowsIt() {
        // Landscape uses layout_x_land; with auto hide on, landscape hides the button and posts
        // the hidden notification, and portrait restores it and cancels the notification.
        start("isAutoHideEnabled", true, "layout_x_land", 200);
        RuntimeEnvironment.setQualifiers("+land");
        // setQualifiers only changes the resources, so the test hands the new configuration to the
        // service itself.
        service.onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(200, place().x);
        assertEquals(View.GONE, button().getVisibility());
        assertNotNull(hiddenNotification());

        RuntimeEnvironment.setQualifiers("+port");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(View.VISIBLE, button().getVisibility());
        assertNull(hiddenNotification());
    }

    @Test
    public void liveSettingsChangeTheRunningButton() {
        start("layout_x_port", 100, "layout_y_port", 100, "button_alpha", 150, "idle_alpha_time", 2, "cur_def_icon", "icon3");
        // The gesture broadcast rebinds single click while the service runs, so the next tap runs
        // recents (3).
        send("action_jian_gesture_function_changed", "pref_key_single_click", "recents");
        tap();
        idle(500);
        assertEquals(Arrays.asList(3), globalActions());

        send("action_icon_size_alpha_changed", "button_size", 45);
        // Growing from width 50 to 70 with keep_center_when_scale at its default moves x and y
        // from 100 to 90, half the growth, so the center stays put.
        assertEquals(70, place().width);
        assertEquals(90, place().x);
        assertEquals(90, place().y);
        prefs.edit().putBoolean("keep_center_when_scale", false).commit();
        send("action_icon_size_alpha_changed", "button_size", 25);
        assertEquals(50, place().height);
        // With keep_center_when_scale off, shrinking to 50 leaves x at 90, so the top-left corner
        // stays put.
        assertEquals(90, place().x);

        send("action_icon_size_alpha_changed", "button_alpha", 150);
        assertEquals(150, button().getImageAlpha());
        send("action_adj_dialog_setting_changed", "isIdleAlphaEnabled", true);
        send("action_icon_size_alpha_changed", "button_alpha_idle", 40);
        // Idle alpha applies after idle_alpha_time 2 s without touch: still 150 at 1.8 s, 40 by
        // 2.1 s; a DOWN restores 150 at once.
        idle(1800);
        assertEquals(150, button().getImageAlpha());
        idle(300);
        assertEquals(40, button().getImageAlpha());
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(150, button().getImageAlpha());
        touch(MotionEvent.ACTION_UP, 10, 10);

        // update_button_icon reloads the icon from the cur_def_icon preference, icon3 here.
        app.sendBroadcast(new Intent("update_button_icon"));
        idle(10);
        assertEquals(R.drawable.float_icon_transparent_3, shadowOf(button().getDrawable()).getCreatedFromResId());

        // 131072 is FLAG_ALT_FOCUSABLE_IM, set by default; turning isCoverByInput off clears it
        // from the button window.
        assertEquals(131072, place().flags & 131072);
        send("action_adj_dialog_setting_changed", "isCoverByInput", false);
        assertEquals(0, place().flags & 131072);
    }

    @Test
    public void anotherAppsBroadcastsChangeNothing() throws Exception {
        start("button_alpha", 150);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example";
        shadowOf(app.getPackageManager()).installPackage(info);
        Context other = app.createPackageContext("com.example", 0);
        // Even with the right action and extras, a broadcast sent from another package's context
        // must leave the alpha at 150.
        other.sendBroadcast(new Intent("action_icon_size_alpha_changed").putExtra("key_changed", "button_alpha").putExtra("key_new_value", 0));
        other.sendBroadcast(new Intent("action_jian_gesture_function_changed"));
        idle(10);
        assertEquals(150, button().getImageAlpha());
    }
}
