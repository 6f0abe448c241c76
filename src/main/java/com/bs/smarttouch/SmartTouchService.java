/*
 * Runs an accessibility service that puts a floating button on screen and turns taps, flings and
 * quick-setting clicks into system actions. onCreate loads preferences into fields, builds the
 * button with addFloatButton and registers FloatButtonReceiver, which feeds later setting changes
 * into the onXxxPreferenceChanged handlers. Gestures reach performAction through the action
 * strings held in the click and swap fields. onAccessibilityEvent tracks the foreground and
 * previous app for the last-app and close-app actions. The button's window parameters are one
 * shared object that several methods change and push back through updateViewLayout. The
 * quick-settings panel is a second overlay window that closes itself after three seconds.
 */
package com.bs.smarttouch;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.bs.smarttouch.gp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lives from onCreate to onDestroy. The overlay windows, the handler tasks and the receiver are
 * all created in onCreate and released in onDestroy.
 */
public class SmartTouchService extends AccessibilityService {
    /**
     * Senders must hold this permission to deliver the custom actions registered in onCreate; the
     * package-added filter is registered without it.
     */
    static final String BROADCAST_PERMISSION = "com.bs.smarttouch.gp.permission.BROADCAST";
    /**
     * Exact package names that isInputMethod treats as keyboards, checked before its prefix tests.
     */
    private static final String[] INPUT_METHOD_PACKAGES = new String[]{
        "com.iflytek.inputmethod",
        "com.google.android.inputmethod.pinyin",
        "com.baidu.input",
        "com.xinshuru.inputmethod",
        "com.sohu.inputmethod.sogou",
        "com.suihan.version3",
        "com.tencent.qqpinyin",
        "com.cootek.smartinputv5",
        "com.emoji.keyboard.touchpal",
        "com.baidu.input_huawei",
        "com.baidu.input_yijia",
        "com.adamrocker.android.input.simeji",
        "com.bingime.ime",
        "com.komoxo.octopusime",
        "com.google.android.inputmethod.latin",
        "com.touchtype.swiftkey",
        "com.google.android.inputmethod.jse",
        "com.baidu.input_mi",
        "com.iflytek.inputmethod.smartisan",
        "com.iflytek.inputmethod.google",
        "com.sohu.inputmethod.sogou.xiaomi",
        "com.sohu.inputmethod.sogou.chuizi",
        "com.emoji.keyboard.touchpal.oem"
    };
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private NotificationManager notificationManager = null;
    private FloatButtonReceiver receiver;
    /**
     * Takes newline-terminated shell command strings from performAction.
     */
    private RootCommandRunner shellExecutor;
    /**
     * Stays null until onCreate and is set back to null in onDestroy.
     */
    private DraggableTouchView floatButton = null;
    /**
     * Inflated once on first showQuickSettings and reused; it is added to and removed from the
     * window manager each time it opens and closes.
     */
    private View quickSettingsView = null;
    private SharedPreferences preferences;
    private DevicePolicyManager devicePolicyManager = null;
    private ComponentName adminComponent = null;
    private String swapUpAction;
    private String swapDownAction;
    private String swapLeftAction;
    private String swapRightAction;
    /**
     * Filled only when onAccessibilityEvent sees the foreground package change, so it is null
     * until a second distinct app has been seen.
     */
    private String previousPackage;
    private String previousClassName;
    private String foregroundPackage;
    private String foregroundClassName;
    /**
     * Rebuilt by the receiver on every package install, so a newly installed home app is filtered
     * out as well.
     */
    private List<String> launcherPackages;
    private List<String> inputMethodPackageList;
    private boolean autoHideEnabled;
    private boolean manualHideEnabled;
    private boolean screenAlwaysOn;
    public boolean tempMoveEnabled;
    private boolean coverByInputEnabled;
    public boolean vibrateEnabled;
    public boolean longPressVibrateEnabled;
    private boolean quickSettingsShown;
    private boolean idleAlphaEnabled;
    /**
     * Set to 1 when the user hides the button and 0 when landscape auto-hide does;
     * onConfigurationChanged only brings the button back by itself for 0.
     */
    private int hiddenMode;
    /**
     * Cached copy of the system ringer mode, read fresh in showQuickSettings and moved forward by
     * each ring-mode click.
     */
    private int ringerMode;
    private int orientation;
    private int idleAlpha;
    /**
     * Two fifths of screen height in pixels, e.g. 2 * 1920 / 5 = 768; recomputed when orientation
     * changes.
     */
    private int swipeThreshold;
    /**
     * Posted three seconds after the panel opens and after each ring-mode click; removed whenever
     * the panel closes early.
     */
    private Runnable hideQuickSettingsTask;
    /**
     * Dims the button to idleAlpha after the idle delay set in scheduleIdleAlpha.
     */
    private Runnable idleAlphaTask;
    private Handler handler;
    private Vibrator vibrator;
    private Intent homeIntent;
    public int screenWidth;
    public int screenHeight;
    public String singleClickAction;
    public String doubleClickAction;
    public String longPressAction;
    
    /**
     * Maps a fling on the button to one of the four swap actions, or to hiding the button when a
     * vertical fling is longer than swipeThreshold.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // While the button is unlocked for moving, flings do nothing here, so a drag is not
            // also read as a swipe.
            if (SmartTouchService.this.floatButton.getPositionLocked()) {
                float upDistance = e1.getY() - e2.getY();
                float downDistance = e2.getY() - e1.getY();
                float leftDistance = e1.getX() - e2.getX();
                float rightDistance = e2.getX() - e1.getX();
                // A short upward fling runs the up action: it must move more than 50 px, no more
                // than swipeThreshold, and more up than sideways. With threshold 768, an up move
                // of 300 px and side move of 100 px qualifies.
                if (upDistance > 50.0F && upDistance <= SmartTouchService.this.swipeThreshold && Math.abs(leftDistance) < upDistance) {
                    SmartTouchService.this.performAction(SmartTouchService.this.swapUpAction);
                }

                // A longer upward fling (e.g. 900 px with threshold 768) skips the swap action and
                // hides the button instead, only when manual hiding is on.
                if (upDistance > SmartTouchService.this.swipeThreshold && Math.abs(leftDistance) < upDistance && SmartTouchService.this.manualHideEnabled) {
                    SmartTouchService.this.hideToStatusBar(1);
                }

                if (downDistance > 50.0F && downDistance <= SmartTouchService.this.swipeThreshold && Math.abs(leftDistance) < downDistance) {
                    SmartTouchService.this.performAction(SmartTouchService.this.swapDownAction);
                }

                if (downDistance > SmartTouchService.this.swipeThreshold && Math.abs(leftDistance) < downDistance && SmartTouchService.this.manualHideEnabled) {
                    SmartTouchService.this.hideToStatusBar(1);
                }

                // Horizontal flings have no upper limit; moving 60 px left and 20 px up fires the
                // left action. A fling that is both more vertical and more horizontal than the
                // other axis cannot occur, so at most one direction fires.
                if (leftDistance > 50.0F && Math.abs(upDistance) < leftDistance) {
                    SmartTouchService.this.performAction(SmartTouchService.this.swapLeftAction);
                }

                if (rightDistance > 50.0F && Math.abs(upDistance) < rightDistance) {
                    SmartTouchService.this.performAction(SmartTouchService.this.swapRightAction);
                }
            }

            // The parent's result is returned, so the fling is not reported as consumed from here.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };
    /**
     * Handles taps on the quick-settings panel; every branch except ring mode closes the panel.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch(view.getId()) {
            case R.id.iv_ringmode:
                // The pending auto-hide is cancelled here and posted again after the change, so
                // each ring-mode tap restarts the three-second timer and the panel stays open.
                SmartTouchService.this.handler.removeCallbacks(SmartTouchService.this.hideQuickSettingsTask);
                // Cycles normal, vibrate, silent, then back to normal; any other cached mode
                // leaves the ringer untouched.
                if (SmartTouchService.this.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    ((AudioManager)SmartTouchService.this.getApplicationContext().getSystemService("audio")).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    SmartTouchService.this.ringerMode = AudioManager.RINGER_MODE_VIBRATE;
                    ((ImageView)view).setImageResource(R.drawable.ic_qs_ringmode_vibrate);
                } else if (SmartTouchService.this.ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    ((AudioManager)SmartTouchService.this.getApplicationContext().getSystemService("audio")).setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    SmartTouchService.this.ringerMode = AudioManager.RINGER_MODE_SILENT;
                    ((ImageView)view).setImageResource(R.drawable.ic_qs_ringmode_silent);
                } else if (SmartTouchService.this.ringerMode == AudioManager.RINGER_MODE_SILENT) {
                    ((AudioManager)SmartTouchService.this.getApplicationContext().getSystemService("audio")).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    SmartTouchService.this.ringerMode = AudioManager.RINGER_MODE_NORMAL;
                    ((ImageView)view).setImageResource(R.drawable.ic_qs_ringmode_normal);
                }

                SmartTouchService.this.handler.postDelayed(SmartTouchService.this.hideQuickSettingsTask, 3000L);
                break;
            // The panel is closed first, then the keep-screen-on flag is flipped and the icon is
            // drawn from the new state.
            case R.id.iv_screen:
                SmartTouchService.this.hideQuickSettings();
                SmartTouchService.this.setScreenAlwaysOn(!SmartTouchService.this.screenAlwaysOn);
                ((ImageView)view).setImageResource(SmartTouchService.this.screenAlwaysOn ? R.drawable.ic_qs_screen_always_on : R.drawable.ic_qs_screen_always_on_off);
                break;
            case R.id.iv_orientation://方向
                SmartTouchService.this.hideQuickSettings();
                // From Android M on, writing the rotation setting needs the write-settings grant;
                // without it the user is sent to the grant screen and nothing changes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(SmartTouchService.this.getApplicationContext())) {
                        Toast.makeText(SmartTouchService.this.getApplicationContext(), R.string.grant_write_setting_permission, Toast.LENGTH_SHORT).show();
                        SmartTouchService.this.requestWriteSettingsPermission();
                        return;
                    }

                    ((ImageView)view).setImageResource(!SmartTouchService.this.isAutoRotationEnabled() ? 
                    		R.drawable.ic_qs_rotation_locked : R.drawable.ic_qs_rotation_on);
                    Toast.makeText(SmartTouchService.this.getApplicationContext(), 
                    		SmartTouchService.this.isAutoRotationEnabled() ? R.string.auto_rotation_disabled : R.string.auto_rotation_enabled, 
                    				Toast.LENGTH_SHORT).show();
                    // Writes the inverse of the current setting: 1 becomes 0 and 0 becomes 1.
                    Settings.System.putInt(SmartTouchService.this.getContentResolver(), 
                    		"accelerometer_rotation", !SmartTouchService.this.isAutoRotationEnabled() ? 1 : 0);
                } else {
                    ((ImageView)view).setImageResource(!SmartTouchService.this.isAutoRotationEnabled() ?
                    		R.drawable.ic_qs_rotation_locked : R.drawable.ic_qs_rotation_on);
                    Toast.makeText(SmartTouchService.this.getApplicationContext(), 
                    		SmartTouchService.this.isAutoRotationEnabled() ? R.string.auto_rotation_disabled : R.string.auto_rotation_enabled, Toast.LENGTH_SHORT).show();
                    Settings.System.putInt(SmartTouchService.this.getContentResolver(), 
                    		"accelerometer_rotation", !SmartTouchService.this.isAutoRotationEnabled() ? 1 : 0);
                }
                break;
            // Icon and toast are picked from the state read before toggling; the adapter is then
            // disabled if enabled, or enabled if one exists.
            case R.id.iv_bluetooth://蓝牙
                SmartTouchService.this.hideQuickSettings();
                ((ImageView)view).setImageResource(SmartTouchService.this.isBluetoothEnabled() ? R.drawable.ic_qs_bluetooth_on : R.drawable.ic_qs_bluetooth_off);
                Toast.makeText(SmartTouchService.this.getApplicationContext(), 
                		SmartTouchService.this.isBluetoothEnabled() ? R.string.bluetooth_closing : R.string.bluetooth_opening, Toast.LENGTH_SHORT).show();
                if (SmartTouchService.this.isBluetoothEnabled()) {
                    BluetoothAdapter.getDefaultAdapter().disable();
                } else if (BluetoothAdapter.getDefaultAdapter() != null) {
                    BluetoothAdapter.getDefaultAdapter().enable();
                }
                break;
            // Reads the WiFi state for icon and toast, then asks the WifiManager for the opposite
            // state.
            case R.id.iv_wifi:
                SmartTouchService.this.hideQuickSettings();
                ((ImageView)view).setImageResource(SmartTouchService.this.isWifiEnabled() ? R.drawable.ic_qs_wifi_on : R.drawable.ic_qs_wifi_off);
                Toast.makeText(SmartTouchService.this.getApplicationContext(), 
                		SmartTouchService.this.isWifiEnabled() ? R.string.wifi_closing : R.string.wifi_opening, Toast.LENGTH_SHORT).show();
                ((WifiManager)SmartTouchService.this.getApplicationContext().getSystemService("wifi")).setWifiEnabled(!SmartTouchService.this.isWifiEnabled());
                break;
            case R.id.iv_volume:
                SmartTouchService.this.hideQuickSettings();
                SmartTouchService.this.adjustVolume();
                break;
            // Opens the system power dialog through the accessibility global action.
            case R.id.iv_power:
                SmartTouchService.this.hideQuickSettings();
                SmartTouchService.this.performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
            }

        }
    };
    /**
     * Long presses on WiFi, Bluetooth or volume open the matching system settings screen and close
     * the panel; other views only return.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View view) {
            switch(view.getId()) {
            case R.id.iv_wifi: {
                Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                // A new-task flag is needed because the activity is started from a non-activity
                // context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SmartTouchService.this.getApplicationContext().startActivity(intent);
                SmartTouchService.this.hideQuickSettings();
                break;
            }
            case R.id.iv_bluetooth:{ //蓝牙
                Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SmartTouchService.this.getApplicationContext().startActivity(intent);
                SmartTouchService.this.hideQuickSettings();
                break;
            }
            case R.id.iv_volume:
                Intent intent = new Intent("android.settings.SOUND_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SmartTouchService.this.getApplicationContext().startActivity(intent);
                SmartTouchService.this.hideQuickSettings();
            }

            // Returning false leaves the long press unconsumed, so the framework may also deliver
            // the regular click when the finger lifts.
            return false;
        }
    };

    /*
     * 查询所有桌面应用的包名
     */
    private List<String> queryHomePackages(Context context) {
        // Collects the package of every activity that answers the MAIN and HOME intent; empty if
        // none resolve.
        ArrayList<String> packages = new ArrayList<String>();
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Duplicates are kept when one package has several home activities; contains checks are
        // unaffected.
        for(int i = 0; i < resolveInfoList.size(); ++i) {
            packages.add(resolveInfoList.get(i).activityInfo.packageName);
        }

        return packages;
    }
    
    /*
     * 隐藏悬浮按钮，并在状态栏显示通知
     */
    private void hideToStatusBar(int hiddenType) {
        // Hiding needs a visible notification to bring the button back, so with notifications
        // blocked the button stays and a dialog explains why.
        if (this.areNotificationsEnabled()) {
            this.hiddenMode = hiddenType;
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_small).setContentTitle(this.getString(R.string.button_hidden_string_in_statusbar)).setContentText(this.getString(R.string.click_to_show_float_button));
            Intent intent = new Intent();
            intent.setAction("show_float_button_again");
            // Tapping the notification broadcasts the show action that FloatButtonReceiver handles
            // to make the button visible again.
            notificationBuilder.setContentIntent(PendingIntent.getBroadcast(this, 0, intent, 0));
            Notification notification = notificationBuilder.build();
            // The first assignment replaces any flags the builder set; the ongoing and auto-cancel
            // bits are then added on top.
            notification.flags = Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The same id is cancelled when the button is restored on rotation and in onDestroy.
            this.notificationManager.notify(25278, notification);
            // Keep-screen-on is tied to the button's window, so it is turned off before the button
            // goes away.
            if (this.screenAlwaysOn) {
                this.setScreenAlwaysOn(false);
            }

            this.floatButton.setVisibility(View.GONE);
        } else {
            this.showNotificationSettingsDialog();
        }

    }
    /*
     * 根据key更新按钮大小、透明度或空闲透明度
     */
    private void onIntPreferenceChanged(String key, int newValue) {
        // Size is 25 dp plus the slider value, e.g. value 25 gives 50 dp for both sides.
        if (key.equals("button_size")) {
            // Width from before the change is kept so the position can be shifted; width and
            // height are always set equal.
            int oldSize = this.layoutParams.width;
            this.layoutParams.height = IconManager.getInstance().dpToPx(this.getApplicationContext(), 25 + newValue);
            this.layoutParams.width = IconManager.getInstance().dpToPx(this.getApplicationContext(), 25 + newValue);
            if (this.preferences.getBoolean("keep_center_when_scale", true)) {
                // Moves the corner by half the size change so the center stays put: shrinking from
                // 150 px to 120 px adds 15 px to x and y.
                this.layoutParams.x += (oldSize - this.layoutParams.width) / 2;
                this.layoutParams.y += (oldSize - this.layoutParams.height) / 2;
            }
            if (this.windowManager != null && this.floatButton != null) {
                this.windowManager.updateViewLayout(this.floatButton, this.layoutParams);
            }
        }

        // A new base alpha is applied right away and the idle timer restarts, so dimming happens
        // again after the idle delay.
        if (key.equals("button_alpha") && this.floatButton != null) {
            this.floatButton.setImageAlpha(newValue);
            this.scheduleIdleAlpha();
        }

        // The button shows its normal alpha again until the idle timer fires with the new idle
        // value.
        if (key.equals("button_alpha_idle")) {
            this.idleAlpha = newValue;
            this.restoreButtonAlpha();
            this.scheduleIdleAlpha();
        }

    }
    /*
     * （根据key）更新 单击，双击，长按，swapUp，swapDown，swapLeft，swapRight
     */
    private void onStringPreferenceChanged(String key, String newValue) {
        // Each key updates one action field; an unknown key changes nothing. Later gestures read
        // these fields when they fire.
        if (key.equals("pref_key_single_click")) {
            this.singleClickAction = newValue;
        }

        if (key.equals("pref_key_double_click")) {
            this.doubleClickAction = newValue;
        }

        if (key.equals("pref_key_long_press")) {
            this.longPressAction = newValue;
        }

        if (key.equals("pref_key_swap_up")) {
            this.swapUpAction = newValue;
        }

        if (key.equals("pref_key_swap_down")) {
            this.swapDownAction = newValue;
        }

        if (key.equals("pref_key_swap_left")) {
            this.swapLeftAction = newValue;
        }

        if (key.equals("pref_key_swap_right")) {
            this.swapRightAction = newValue;
        }

    }
    /*
     * 更新其他设置项
     */
    private void onBooleanPreferenceChanged(String key, boolean newValue) {
        if (key.equals("isAutoHideEnabled")) {
            this.autoHideEnabled = newValue;
        }

        if (key.equals("isManualHideEnabled")) {
            this.manualHideEnabled = newValue;
        }

        if (key.equals("isTempMoveEnabled")) {
            this.tempMoveEnabled = newValue;
        }

        // The window flag follows the setting and the live window is updated when it exists.
        if (key.equals("isCoverByInput")) {
            this.coverByInputEnabled = newValue;
            if (this.coverByInputEnabled) {
                this.layoutParams.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            } else {
                this.layoutParams.flags ^= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            }

            if (this.windowManager != null && this.floatButton != null) {
                this.windowManager.updateViewLayout(this.floatButton, this.layoutParams);
            }
        }

        if (key.equals("isVibrateEnabled")) {
            this.vibrateEnabled = newValue;
        }

        if (key.equals("isLongpressVibrateEnabled")) {
            this.longPressVibrateEnabled = newValue;
        }

        // Turning idle dimming off cancels the pending dim and puts back the saved base alpha at
        // once.
        if (key.equals("isIdleAlphaEnabled")) {
            this.idleAlphaEnabled = newValue;
            if (!this.idleAlphaEnabled) {
                this.handler.removeCallbacks(this.idleAlphaTask);
                this.floatButton.setImageAlpha(this.preferences.getInt("button_alpha", 255));
            } else {
                this.scheduleIdleAlpha();
            }
        }

    }
    /*
     * 保持亮屏
     */
    private void setScreenAlwaysOn(boolean alwaysOn) {
        // Keep-screen-on is a flag on the button's window, so the window must be updated for it to
        // apply; the field is set after the toast so callers can read the new state.
        if (alwaysOn) {
            this.layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            this.windowManager.updateViewLayout(this.floatButton, this.layoutParams);
            Toast.makeText(this.getApplicationContext(), R.string.screen_always_on_enabled, Toast.LENGTH_SHORT).show();
            this.screenAlwaysOn = true;
        } else {
            this.layoutParams.flags ^= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            this.windowManager.updateViewLayout(this.floatButton, this.layoutParams);
            Toast.makeText(this.getApplicationContext(), R.string.screen_always_on_disabled, Toast.LENGTH_SHORT).show();
            this.screenAlwaysOn = false;
        }

    }
    
    /*
     * 是否为输入法应用
     */
    private boolean isInputMethod(String packageName) {
        // Matches the exact list first, then prefix-like substrings, so a package such as one
        // beginning with the platform input method prefix counts even when absent from the list.
        return (this.inputMethodPackageList != null && this.inputMethodPackageList.contains(packageName)) || packageName.contains("com.baidu.input") || packageName.contains("com.google.android.inputmethod") || packageName.contains("com.android.inputmethod") || packageName.contains("com.sohu.inputmethod") || packageName.contains("com.iflytek.inputmethod");
    }

    /**
     * Any exception from removal, such as the view not being attached, is ignored so callers can
     * remove unconditionally.
     */
    private void removeFloatButton() {
        if (this.windowManager != null) {
            try {
                this.windowManager.removeViewImmediate(this.floatButton);
            } catch (Exception ignored) {
            }
        }
    }
    /*
     * 添加floatButton，顺便设置显示位置，大小，alpha
     */
    private void addFloatButton() {
        // Flags are rebuilt from scratch on every add, then the keep-on and input-method bits are
        // restored from the fields, so flags set earlier on this object do not carry over.
        this.layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        this.layoutParams.format = PixelFormat.RGBA_8888;
        this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        if (this.coverByInputEnabled) {
            this.layoutParams.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        }

        if (this.screenAlwaysOn) {
            this.layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }

        this.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Portrait and landscape keep separate saved positions.
        boolean isPortrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // With no saved size the default 25 gives 50 dp sides.
        this.layoutParams.width = IconManager.getInstance().dpToPx(this.getApplicationContext(), this.preferences.getInt("button_size", 25) + 25);
        this.layoutParams.height = IconManager.getInstance().dpToPx(this.getApplicationContext(), this.preferences.getInt("button_size", 25) + 25);
        // Without a saved position x defaults to screen width and y centers the button vertically:
        // height 1920 and a 150 px button give y = 885.
        this.layoutParams.x = isPortrait ? this.preferences.getInt("layout_x_port", this.screenWidth) : this.preferences.getInt("layout_x_land", this.screenWidth);
        this.layoutParams.y = isPortrait ? this.preferences.getInt("layout_y_port", (this.screenHeight - this.layoutParams.height) / 2) : this.preferences.getInt("layout_y_land", (this.screenHeight - this.layoutParams.height) / 2);
        this.floatButton.setImageAlpha(this.preferences.getInt("button_alpha", 255));
        // Starts the idle-dim timer so a freshly added button dims after the idle delay.
        this.scheduleIdleAlpha();
        if (!this.preferences.getBoolean("isCustomIconUsed", false)) {
            this.floatButton.setImageResource(IconManager.getInstance().getIconResId(this.preferences.getString("cur_def_icon", "icon0")));
        } else {
            this.floatButton.setImageDrawable(IconManager.getInstance().loadCustomIcon(this.getApplicationContext()));
        }

        // The gesture listener is set before the view is added so flings work from the first
        // touch.
        this.floatButton.setSimpleOnGestureListener(this.gestureListener);

        // If the overlay cannot be added the user gets a toast and the service keeps running with
        // no visible button.
        try {
            this.windowManager.addView(this.floatButton, this.layoutParams);
        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), R.string.float_button_not_shown, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }
    /*
     * 手机锁屏
     */
    private void lockScreen() {
        // Locking needs device admin to be active for this app's admin component; otherwise only a
        // toast is shown.
        if (this.devicePolicyManager.isAdminActive(this.adminComponent)) {
            this.devicePolicyManager.lockNow();
        } else {
            Toast.makeText(this.getApplicationContext(), R.string.description, Toast.LENGTH_SHORT).show();
        }

    }
    
    /*
     * 加载保存的动作（小球）
     */
    private void loadKeyBindings() {
        // Defaults used when the user has never changed a binding: tap goes back, long press
        // starts moving, swipes lock, open notifications, go back and open recents.
        this.singleClickAction = this.preferences.getString("pref_key_single_click", "back");
        this.doubleClickAction = this.preferences.getString("pref_key_double_click", "none");
        this.longPressAction = this.preferences.getString("pref_key_long_press", "move_position");
        this.swapUpAction = this.preferences.getString("pref_key_swap_up", "lock");
        this.swapDownAction = this.preferences.getString("pref_key_swap_down", "notification");
        this.swapLeftAction = this.preferences.getString("pref_key_swap_left", "back");
        this.swapRightAction = this.preferences.getString("pref_key_swap_right", "recents");
    }
    /*
     * 显示快捷设置面板'layout_quick_settings'
     */
    private void showQuickSettings() {
        // Ringer mode is read fresh each time so the icon matches changes made outside the panel.
        this.ringerMode = ((AudioManager)this.getApplicationContext().getSystemService("audio")).getRingerMode();
        LayoutInflater layoutInflater = (LayoutInflater)this.getSystemService("layout_inflater");
        // The view is inflated once; listeners and icons are set again on every show so they
        // reflect current state.
        if (this.quickSettingsView == null) {
            this.quickSettingsView = layoutInflater.inflate(R.layout.layout_quick_settings, null);
        }

        ImageView screenView = (ImageView)this.quickSettingsView.findViewById(R.id.iv_screen);
        screenView.setImageResource(this.screenAlwaysOn ? R.drawable.ic_qs_screen_always_on : R.drawable.ic_qs_screen_always_on_off);
        screenView.setOnClickListener(this.clickListener);
        ImageView volumeView = (ImageView)this.quickSettingsView.findViewById(R.id.iv_volume);
        volumeView.setLongClickable(true);
        volumeView.setOnClickListener(this.clickListener);
        volumeView.setOnLongClickListener(this.longClickListener);
        ImageView ringModeView = (ImageView)this.quickSettingsView.findViewById(R.id.iv_ringmode);
        if (this.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            ringModeView.setImageResource(R.drawable.ic_qs_ringmode_normal);
        } else if (this.ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            ringModeView.setImageResource(R.drawable.ic_qs_ringmode_vibrate);
        } else if (this.ringerMode == AudioManager.RINGER_MODE_SILENT) {
            ringModeView.setImageResource(R.drawable.ic_qs_ringmode_silent);
        } else {
            ringModeView.setImageResource(R.drawable.ic_qs_ringmode_normal);
        }

        ringModeView.setOnClickListener(this.clickListener);
        ImageView wifiView = (ImageView)this.quickSettingsView.findViewById(R.id.iv_wifi);
        wifiView.setLongClickable(true);
        wifiView.setImageResource(this.isWifiEnabled() ? R.drawable.ic_qs_wifi_on : R.drawable.ic_qs_wifi_off);
        wifiView.setOnClickListener(this.clickListener);
        wifiView.setOnLongClickListener(this.longClickListener);
        ImageView bluetoothView = (ImageView)this.quickSettingsView.findViewById(R.id.iv_bluetooth);
        bluetoothView.setLongClickable(true);
        bluetoothView.setImageResource(this.isBluetoothEnabled() ? R.drawable.ic_qs_bluetooth_on : R.drawable.ic_qs_bluetooth_off);
        bluetoothView.setOnClickListener(this.clickListener);
        bluetoothView.setOnLongClickListener(this.longClickListener);
        ImageView orientationView = (ImageView)this.quickSettingsView.findViewById(R.id.iv_orientation);
        orientationView.setImageResource(this.isAutoRotationEnabled() ? R.drawable.ic_qs_rotation_on : R.drawable.ic_qs_rotation_locked);
        orientationView.setOnClickListener(this.clickListener);
        ImageView powerView = (ImageView)this.quickSettingsView.findViewById(R.id.iv_power);
        powerView.setOnClickListener(this.clickListener);
        // The panel is a full-width strip with 8 dp side margins, 40 dp tall, placed 60 dp above
        // the button's top. With a density of 3 and button y 885, y becomes 885 - 180 = 705.
        WindowManager.LayoutParams quickSettingsParams = new WindowManager.LayoutParams();
        quickSettingsParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        quickSettingsParams.format = PixelFormat.RGBA_8888;
        quickSettingsParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        quickSettingsParams.gravity = Gravity.TOP | Gravity.LEFT;
        quickSettingsParams.x = IconManager.getInstance().dpToPx(this.getApplicationContext(), 8.0F);
        quickSettingsParams.y = this.layoutParams.y - IconManager.getInstance().dpToPx(this.getApplicationContext(), 60.0F);
        quickSettingsParams.width = this.screenWidth - IconManager.getInstance().dpToPx(this.getApplicationContext(), 16.0F);
        quickSettingsParams.height = IconManager.getInstance().dpToPx(this.getApplicationContext(), 40.0F);
        // Callers check isShown before calling this, since the same view cannot be added twice
        // while attached.
        this.windowManager.addView(this.quickSettingsView, quickSettingsParams);
        this.quickSettingsShown = true;
        // The panel closes by itself after three seconds unless a ring-mode click restarts the
        // timer.
        this.handler.postDelayed(this.hideQuickSettingsTask, 3000L);
    }
    /*
     * 是否已开启通知
     */
    private boolean areNotificationsEnabled() {
        // Read through the compat library so the same check runs on every supported API level.
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }
    
    /*
     * dialog提示'需要打开通知'
     */
    private void showNotificationSettingsDialog() {
        AlertDialog dialog = (new AlertDialog.Builder(this)).setTitle(R.string.title).setMessage(R.string.open_notification_note).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        // The system-alert window type lets the dialog appear from a service, which has no
        // activity window to attach to.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }
    /*
     * 切换到最后一个应用
     */
    private void switchToLastApp() {
        // After Android M, recents is opened twice 220 ms apart, switching to the previous app; on
        // older versions the tracked previous package is launched instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {//大于6.0
            this.performGlobalAction(GLOBAL_ACTION_RECENTS);
            this.handler.postDelayed(new Runnable() {
                public void run() {
                    SmartTouchService.this.performGlobalAction(GLOBAL_ACTION_RECENTS);
                }
            }, 220L);
        } else if (this.previousClassName != null && this.previousPackage != null) {
            // The previous package's launch intent is used only for its component; a null intent,
            // such as for an app with no launcher activity, shows a failure toast.
            Intent lastAppLaunchIntent = this.getPackageManager().getLaunchIntentForPackage(this.previousPackage);
            Intent intent = null;
            if (lastAppLaunchIntent != null) {
                intent = new Intent();
                intent.setAction("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
                intent.setComponent(lastAppLaunchIntent.getComponent());
            }

            if (intent != null) {
                // These flags bring the existing task forward instead of starting a fresh copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                this.getApplicationContext().startActivity(intent);
            } else {
                Toast.makeText(this.getApplicationContext(), R.string.switch_fail, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this.getApplicationContext(), R.string.no_previous_app, Toast.LENGTH_SHORT).show();
        }

    }
    /*
     * 调节音量
     */
    private void adjustVolume() {
        ((AudioManager)this.getApplicationContext().getSystemService("audio")).adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }
    
    /*
     * 隐藏设置页
     */
    private void hideQuickSettings() {
        // Only acts when the panel is on screen; it also drops the pending auto-hide so it cannot
        // fire later against a removed view.
        if (this.windowManager != null) {
            if (this.quickSettingsView != null) {
                if (this.quickSettingsView.isShown()) {
                    this.handler.removeCallbacks(this.hideQuickSettingsTask);

                    try {
                        this.windowManager.removeViewImmediate(this.quickSettingsView);
                    } catch (Exception ignored) {
                    }

                    this.quickSettingsShown = false;
                }
            }
        }
    }
    /*
     * wifi是否开启
     */
    private boolean isWifiEnabled() {
        return ((WifiManager)this.getApplicationContext().getSystemService("wifi")).isWifiEnabled();
    }

    /*
     * 蓝牙
     */
    private boolean isBluetoothEnabled() {
        // Devices without Bluetooth have no default adapter and count as disabled.
        return BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled();
    }
    /*
     * 自动旋转是否开启
     */
    private boolean isAutoRotationEnabled() {
        // A missing setting is read as 0, so rotation is treated as locked.
        return Settings.System.getInt(this.getContentResolver(), "accelerometer_rotation", 0) == 1;
    }
    
    /*
     * 申请“修改系统设置”权限
     */
    private void requestWriteSettingsPermission() {
        // Opens the system screen where this package can be granted write-settings permission.
        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
        intent.setData(Uri.parse("package:" + this.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.getApplicationContext().startActivity(intent);
    }
    /*
     * 空闲多久后alpha  idleAlphaEnabled的时候
     */
    public void scheduleIdleAlpha() {
        // Each call restarts the countdown, so dimming happens only after the full idle time with
        // no new call. The setting is in seconds: 5 becomes 5000 ms.
        if (this.idleAlphaEnabled) {
            this.handler.removeCallbacks(this.idleAlphaTask);
            this.handler.postDelayed(this.idleAlphaTask, 1000L * this.preferences.getInt("idle_alpha_time", 5));
        }

    }
    
    /*
     * 执行double，swap等动作
     */
    public void performAction(String actionTitle) {
        // Each action name is checked in turn and at most one matches; an unknown name does
        // nothing. The name must not be null.
        if (actionTitle.equals("none")) {
            if (this.quickSettingsView != null && this.quickSettingsView.isShown()) {
                this.hideQuickSettings();
            }
        }

        if (actionTitle.equals("back")) {
            this.vibrate(this.vibrateEnabled);
            if (this.quickSettingsView != null && this.quickSettingsView.isShown()) {
                this.hideQuickSettings();
            } else {
                this.performGlobalAction(GLOBAL_ACTION_BACK);
            }
        }

        if (actionTitle.equals("home")) {
            this.vibrate(this.vibrateEnabled);
            // The home key uses either the accessibility global action or the stored HOME intent,
            // chosen by a preference.
            if (this.preferences.getBoolean("home_use_system_way", false)) {
                this.performGlobalAction(GLOBAL_ACTION_HOME);
            } else {
                this.startActivity(this.homeIntent);
            }
            this.hideQuickSettings();
        }
        if (actionTitle.equals("recents")) {
            this.vibrate(this.vibrateEnabled);
            this.performGlobalAction(GLOBAL_ACTION_RECENTS);
            this.hideQuickSettings();
        }
        if (actionTitle.equals("lastapp")) {
            this.vibrate(this.vibrateEnabled);
            this.switchToLastApp();
            this.hideQuickSettings();
        }

        if (actionTitle.equals("lock")) {
            this.vibrate(this.vibrateEnabled);
            this.lockScreen();
            this.hideQuickSettings();
        }

        // Unlocks the button so it can be dragged; flings are ignored until it is locked again.
        if (actionTitle.equals("move_position")) {
            this.vibrate(this.vibrateEnabled);
            this.floatButton.setPositionLocked(false);
            this.hideQuickSettings();
        }

        if (actionTitle.equals("notification")) {
            this.vibrate(this.vibrateEnabled);
            this.performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
            this.hideQuickSettings();
        }

        // Opens the panel, or when it is already open, closes it and pulls down the notification
        // shade.
        if (actionTitle.equals("quicksetting")) {
            this.vibrate(this.vibrateEnabled);
            if (this.quickSettingsView != null && this.quickSettingsView.isShown()) {
                this.performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                this.hideQuickSettings();
            } else {
                this.showQuickSettings();
            }
        }

        if (actionTitle.equals("hide")) {
            this.vibrate(this.vibrateEnabled);
            this.hideToStatusBar(1);
        }

        // Runs a key event through the shell executor instead of a global action.
        if (actionTitle.equals("menu_key")) {
            this.vibrate(this.vibrateEnabled);
            this.shellExecutor.execute("input keyevent 82\n");
            this.hideQuickSettings();
        }

        if (actionTitle.equals("close_cur_app")) {
            this.vibrate(this.vibrateEnabled);
            // Skips this app itself and any name not made of dot-separated letters, digits and
            // underscores before building the shell command. With no app tracked yet nothing is
            // stopped.
            if (this.foregroundPackage != null && !this.foregroundPackage.equals(this.getPackageName())
                    && this.foregroundPackage.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*")) {
                String killProcessCommand = "am force-stop " + this.foregroundPackage + "\n";
                this.shellExecutor.execute(killProcessCommand);
            }

            this.hideQuickSettings();
        }
        if (actionTitle.equals("lock_root")) {
            this.vibrate(this.vibrateEnabled);
            this.shellExecutor.execute("input keyevent 26\n");
            this.hideQuickSettings();
        }

    }
    /*
     * 震动长度
     */
    public void vibrate(boolean vibrate) {
        // Length comes from the saved setting in milliseconds, 30 by default; nothing happens
        // without a vibrator.
        if (vibrate && this.vibrator != null) {
            this.vibrator.vibrate(this.preferences.getInt("vibrate_length", 30));
        }

    }
    /*
     * 重置alpha
     */
    public void restoreButtonAlpha() {
        // Does nothing while idle dimming is off, since the alpha is never lowered then.
        if (this.idleAlphaEnabled) {
            this.handler.removeCallbacks(this.idleAlphaTask);
            this.floatButton.setImageAlpha(this.preferences.getInt("button_alpha", 255));
        }
    }

    
    /*
     * 记录前台应用和上一个应用，过滤掉：
     * 输入法（6.0以上）
     * launcherPackages（桌面应用）
     * com.android.systemui
     * className.contains("com.android.incallui")
     */
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window-state changes are considered; null package or class names become empty
        // strings so the checks below do not throw.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            String packageName = "";
            String className = "";
            if (event.getPackageName() != null) {
                packageName = event.getPackageName().toString();
            }

            if (event.getClassName() != null) {
                className = event.getClassName().toString();
            }

            // Home apps, the system UI, plain frame layouts and the in-call screen are always
            // skipped. After Android M, keyboards and events while the panel is open are skipped
            // as well, so tapping the panel or typing does not count as an app switch.
            if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || !this.quickSettingsShown && !this.isInputMethod(packageName)) && !this.launcherPackages.contains(packageName) && !"com.android.systemui".equals(packageName) && !"android.widget.FrameLayout".equals(className) && !className.contains("com.android.incallui")) {
                // The first accepted event sets the foreground only; the previous app stays null
                // until a different package follows.
                if (this.foregroundPackage == null) {
                    this.foregroundPackage = packageName;
                    this.foregroundClassName = className;
                } else if (!this.foregroundPackage.equals(packageName)) {
                    this.previousPackage = this.foregroundPackage;
                    this.previousClassName = this.foregroundClassName;
                    this.foregroundPackage = packageName;
                    this.foregroundClassName = className;
                }
            }
        }

    }
    
    /*
     * 屏幕方向改变时重新添加悬浮按钮
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // Any configuration change closes the panel, but the button is rebuilt only when
        // orientation actually changed.
        super.onConfigurationChanged(newConfig);
        this.hideQuickSettings();
        if (this.orientation != newConfig.orientation) {
            this.orientation = newConfig.orientation;
            this.screenWidth = this.windowManager.getDefaultDisplay().getWidth();
            this.screenHeight = this.windowManager.getDefaultDisplay().getHeight();
            // Threshold follows the new height, so landscape swipes need less distance.
            this.swipeThreshold = 2 * this.screenHeight / 5;
            // The button is removed and added again so size, saved position for the new
            // orientation and flags are read afresh.
            this.removeFloatButton();
            this.addFloatButton();
            // Landscape auto-hide marks the hide as mode 0; back in portrait only a mode-0 hide is
            // undone, so a hide the user chose stays until the notification is tapped.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (this.autoHideEnabled && this.floatButton.isShown()) {
                    this.hideToStatusBar(0);
                }
            } else if (!this.floatButton.isShown() && this.hiddenMode == 0) {
                this.floatButton.setVisibility(View.VISIBLE);
                this.notificationManager.cancel(25278);
            }
        }
    }

    /**
     * Order matters: preferences, window manager, shared layout parameters, handler, idle task and
     * screen size must all exist before addFloatButton, which reads each of them.
     */
    public void onCreate() {
        super.onCreate();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        this.screenAlwaysOn = false;
        this.autoHideEnabled = this.preferences.getBoolean("isAutoHideEnabled", false);
        this.manualHideEnabled = this.preferences.getBoolean("isManualHideEnabled", true);
        this.tempMoveEnabled = this.preferences.getBoolean("isTempMoveEnabled", false);
        this.coverByInputEnabled = this.preferences.getBoolean("isCoverByInput", true);
        this.vibrateEnabled = this.preferences.getBoolean("isVibrateEnabled", false);
        this.longPressVibrateEnabled = this.preferences.getBoolean("isLongpressVibrateEnabled", false);
        this.idleAlphaEnabled = this.preferences.getBoolean("isIdleAlphaEnabled", false);
        this.idleAlpha = this.preferences.getInt("button_alpha_idle", 255);
        this.quickSettingsShown = false;
        this.devicePolicyManager = (DevicePolicyManager)this.getApplicationContext().getSystemService("device_policy");
        this.adminComponent = new ComponentName(this, AdminReceiver.class);
        this.launcherPackages = this.queryHomePackages(this.getApplicationContext());
        this.inputMethodPackageList = Arrays.asList(INPUT_METHOD_PACKAGES);
        this.windowManager = (WindowManager)this.getApplicationContext().getSystemService("window");
        // Layout parameters come from the application object and are changed in place by every
        // method that resizes, moves or flags the button.
        this.layoutParams = ((STApplication)this.getApplication()).getLayoutParams();
        this.notificationManager = (NotificationManager)this.getApplicationContext().getSystemService("notification");
        this.handler = new Handler();
        this.hideQuickSettingsTask = new Runnable() {
            public void run() {
                SmartTouchService.this.hideQuickSettings();
            }
        };
        this.idleAlphaTask = new Runnable() {
            public void run() {
                SmartTouchService.this.floatButton.setImageAlpha(SmartTouchService.this.idleAlpha);
            }
        };
        this.orientation = this.getResources().getConfiguration().orientation;
        this.screenWidth = this.windowManager.getDefaultDisplay().getWidth();
        this.screenHeight = this.windowManager.getDefaultDisplay().getHeight();
        this.swipeThreshold = 2 * this.screenHeight / 5;
        this.vibrator = (Vibrator)this.getApplicationContext().getSystemService("vibrator");
        this.shellExecutor = new RootCommandRunner(this);
        this.loadKeyBindings();
        // The button gets this service so its touch handling can reach performAction and the
        // public settings fields.
        this.floatButton = new DraggableTouchView(this.getApplicationContext(), this);
        this.addFloatButton();
        this.homeIntent = new Intent("android.intent.action.MAIN");
        this.homeIntent.addCategory("android.intent.category.HOME");
        this.homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // One receiver serves both filters; the install filter needs the package data scheme or
        // package broadcasts would not match.
        this.receiver = new FloatButtonReceiver();
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("show_float_button_again");
        actionFilter.addAction("action_jian_gesture_function_changed");
        actionFilter.addAction("action_adj_dialog_setting_changed");
        actionFilter.addAction("action_icon_size_alpha_changed");
        actionFilter.addAction("update_button_icon");
        actionFilter.addAction("android.intent.action.SCREEN_OFF");
        actionFilter.addAction("action_launch_recent_apps");
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
        packageFilter.addDataScheme("package");
        this.registerReceiver(this.receiver, actionFilter, BROADCAST_PERMISSION, null);
        this.registerReceiver(this.receiver, packageFilter);
    }

    /**
     * The idle task is cancelled first so it cannot run against the button after it is removed.
     */
    public void onDestroy() {
        this.handler.removeCallbacks(this.idleAlphaTask);
        this.removeFloatButton();
        this.hideQuickSettings();
        if (this.receiver != null) {
            this.unregisterReceiver(this.receiver);
        }

        this.receiver = null;
        this.floatButton = null;
        this.windowManager = null;
        this.preferences = null;
        this.devicePolicyManager = null;
        this.adminComponent = null;
        this.shellExecutor = null;
        // Removes any hide notification, since its broadcast would no longer reach a live
        // receiver.
        this.notificationManager.cancel(25278);
        this.notificationManager = null;
        super.onDestroy();
    }

    /**
     * Nothing here needs to stop when the system interrupts feedback.
     */
    public void onInterrupt() {
    }
    
    /*
     * 接收按钮显示、手势、设置、图标变更以及锁屏、安装应用等广播
     */
    private class FloatButtonReceiver extends BroadcastReceiver {
        /**
         * Each action is checked separately; value extras default to false or 0 when missing, and
         * a missing key reaches the handlers as null.
         */
        public void onReceive(Context context, Intent intent) {
            // Only makes the button visible; the notification is cleared by its own auto-cancel
            // flag.
            if (intent.getAction().equals("show_float_button_again") && SmartTouchService.this.floatButton != null) {
                SmartTouchService.this.floatButton.setVisibility(View.VISIBLE);
            }

            String key;
            String newValue;
            if (intent.getAction().equals("action_jian_gesture_function_changed")) {
                key = intent.getStringExtra("key_changed");
                newValue = intent.getStringExtra("key_new_value");
                SmartTouchService.this.onStringPreferenceChanged(key, newValue);
            }

            if (intent.getAction().equals("action_adj_dialog_setting_changed")) {
                key = intent.getStringExtra("key_changed");
                boolean newBooleanValue = intent.getBooleanExtra("key_new_value", false);
                SmartTouchService.this.onBooleanPreferenceChanged(key, newBooleanValue);
            }

            if (intent.getAction().equals("action_icon_size_alpha_changed")) {
                key = intent.getStringExtra("key_changed");
                int newIntValue = intent.getIntExtra("key_new_value", 0);
                SmartTouchService.this.onIntPreferenceChanged(key, newIntValue);
            }

            // Reloads the icon using the same choice between custom and built-in icon as
            // addFloatButton.
            if (intent.getAction().equals("update_button_icon")) {
                if (SmartTouchService.this.preferences.getBoolean("isCustomIconUsed", false)) {
                    SmartTouchService.this.floatButton.setImageDrawable(IconManager.getInstance().loadCustomIcon(SmartTouchService.this.getApplicationContext()));
                } else {
                    SmartTouchService.this.floatButton.setImageResource(IconManager.getInstance().getIconResId(SmartTouchService.this.preferences.getString("cur_def_icon", "icon0")));
                }
            }

            // Keep-screen-on is turned off when the screen goes off, so it does not persist after
            // the screen comes back.
            if (intent.getAction().equals("android.intent.action.SCREEN_OFF") && SmartTouchService.this.screenAlwaysOn) {
                SmartTouchService.this.setScreenAlwaysOn(false);
            }

            if (intent.getAction().equals("action_launch_recent_apps")) {
                SmartTouchService.this.performGlobalAction(GLOBAL_ACTION_RECENTS);
            }

            // A new install may add a home app, so the home list is queried again.
            if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                SmartTouchService.this.launcherPackages = SmartTouchService.this.queryHomePackages(SmartTouchService.this.getApplicationContext());
            }

        }
    }
}
