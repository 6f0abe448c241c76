/*
 * Lets the user open three collapsible help rows about keeping the app running in the background.
 * Each row has a button that reaches the matching system or vendor settings screen. onCreate binds
 * the views into the fields and routes every row and button click to onClick, which either toggles
 * a row or dispatches on the view id. Vendor screens are reached by an explicit component or a
 * launch intent, trying candidate packages in order and showing a toast when none opens. The
 * battery button first asks PowerManager whether the exemption is already granted, and only
 * otherwise raises the system request dialog.
 */
package com.bs.smarttouch;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bs.smarttouch.gp.R;

import java.util.List;

public class BackgroundSettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The indicator, tip, button and divider fields of the three rows are filled once in onCreate
     * and read on every click, so onClick assumes they are non-null.
     */
    private ImageView lockInRecentAppsIndicator;
    private ImageView allowBackgroundTaskIndicator;
    private ImageView ignoreBatteryIndicator;
    private TextView lockInRecentAppsTip;
    private TextView allowBackgroundTaskTip;
    private TextView ignoreBatteryTip;
    private Button recentAppsButton;
    private Button backgroundTaskButton;
    private Button ignoreBatteryButton;
    private ImageView lockInRecentAppsDivider;
    private ImageView allowBackgroundTaskDivider;
    private ImageView ignoreBatteryDivider;

    /**
     * Starts the launcher entry of another installed package. It catches nothing, so callers rely
     * on any failure here to move on to their next candidate package.
     */
    private void launchPackage(String pkgName) {

        PackageManager pm = getPackageManager();
        final Intent intent = pm.getLaunchIntentForPackage(pkgName);
        startActivity(intent);
    }

    /**
     * Opens one named activity in another package, and NEW_TASK puts it in a task of its own. An
     * absent component makes startActivity throw, and the callers catch that as their signal to
     * fall back.
     */
    private void launchComponent(String pkgName,String compName) {
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkgName, compName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 判断辅助功能是否开启
     */
    private boolean isAccessibilityServiceEnabled(Context context) {
        // Only services with generic feedback are listed. The match is on the exact package/class
        // id of the service in the gp package, so the same service under another package name
        // reads as disabled.
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> serviceInfos = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
        for (AccessibilityServiceInfo info : serviceInfos) {
            if (info.getId().equals("com.bs.smarttouch.gp/com.bs.smarttouch.SmartTouchService")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the newer startup-manager activity first, then the older boot-start one. Only when
     * both throw does the user see the not-found toast.
     */
    private void openHuaweiStartupSettings() {
        try {
            launchComponent("com.huawei.systemmanager","com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        } catch (Exception e) {
            try {
                launchComponent("com.huawei.systemmanager","com.huawei.systemmanager.optimize.bootstart.BootStartActivity");
            } catch (Exception e2) {
                e2.printStackTrace();
                showSettingNotFoundToast();
            }
        }
    }

    /**
     * Four candidate packages are tried in order, each inside the catch of the one before. The
     * first that launches wins, and the toast appears only after all four have failed.
     */
    private void openOppoSafeSettings() {
        try {
            launchPackage("com.coloros.phonemanager");
        } catch (Exception e) {
            try {
                launchPackage("com.oppo.safe");
            } catch (Exception e2) {

                try {
                    launchPackage("com.coloros.oppoguardelf");
                } catch (Exception e3) {
                    try {
                        launchPackage("com.coloros.safecenter");
                    } catch (Exception e4) {
                        e4.printStackTrace();
                        showSettingNotFoundToast();
                    }
                }
            }
        }
    }

    private void openIqooSettings() {
        try {
            launchPackage("com.iqoo.secure");
        } catch (Exception e) {
            e.printStackTrace();
            showSettingNotFoundToast();
        }
    }


    private void openXiaomiAutoStartSettings() {
        try {
            String packageName = "com.miui.securitycenter";
            String activityName = "com.miui.permcenter.autostart.AutoStartManagementActivity";
            launchComponent(packageName,activityName);
        } catch (Exception e) {
            e.printStackTrace();
            showSettingNotFoundToast();
        }
    }


    /**
     * Stays false when the power service is unavailable, which leads the caller to request the
     * exemption rather than report it as already done.
     */
    private boolean isIgnoringBatteryOptimizations() {
        boolean ignoring = false;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            ignoring = pm.isIgnoringBatteryOptimizations(getPackageName());
        }

        return ignoring;
    }


    /**
     * Shared by every vendor opener as the last step when no candidate screen could be started.
     */
    private void showSettingNotFoundToast() {
        Toast.makeText(this,R.string.cannot_goto_setting, Toast.LENGTH_LONG).show();
    }



    /**
     * The system dialog needs a "package:" URI naming this app. A failure shows the not-supported
     * toast.
     */
    public void requestIgnoreBatteryOptimization() {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this,R.string.function_not_support, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * A row click flips visibility. Each view is toggled on its own, so the tip, divider and
     * button stay in step only if they start in the same state. The arrow icon follows the tip's
     * new state, showing fold when expanded and expand when collapsed.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.ll_lock_in_recentapps:
                lockInRecentAppsTip.setVisibility(lockInRecentAppsTip.getVisibility() == View.VISIBLE?View.GONE:View.VISIBLE);
                lockInRecentAppsDivider.setVisibility(lockInRecentAppsDivider.getVisibility() == View.VISIBLE?View.GONE:View.VISIBLE);
                recentAppsButton.setVisibility(recentAppsButton.getVisibility() == View.VISIBLE?View.GONE:View.VISIBLE);
                if(lockInRecentAppsTip.getVisibility() == View.VISIBLE){
                    lockInRecentAppsIndicator.setImageResource(R.drawable.ic_fold);
                }else {
                    lockInRecentAppsIndicator.setImageResource(R.drawable.ic_expand);
                }
                break;
            // The button of this row is not toggled. It is shown only for a listed brand on
            // expand, and hidden in every other case.
            case R.id.ll_allow_background_task:
                allowBackgroundTaskTip.setVisibility(allowBackgroundTaskTip.getVisibility() == View.VISIBLE?View.GONE:View.VISIBLE);
                allowBackgroundTaskDivider.setVisibility(allowBackgroundTaskDivider.getVisibility() == View.VISIBLE?View.GONE:View.VISIBLE);
                if(allowBackgroundTaskTip.getVisibility() == View.VISIBLE){
                    allowBackgroundTaskIndicator.setImageResource(R.drawable.ic_fold);
                    String brand = DeviceUtils.getBrand();
                    // A listed brand sets its own tip text, shows the button and returns, which
                    // skips the hide below. Any other brand, or a collapse, reaches the hide. For
                    // example, expanding on an unlisted brand shows the common tip with no button.
                    switch (brand){
                        case "huawei":
                        case "honor":
                            allowBackgroundTaskTip.setText(R.string.allow_background_task_tip_huawei);
                            backgroundTaskButton.setVisibility(View.VISIBLE);
                            return;

                        case "xiaomi":
                        case "oppo":
                        case "vivo":
                            allowBackgroundTaskTip.setText(R.string.allow_background_task_tip_xiaomi_oppo_vivo);
                            backgroundTaskButton.setVisibility(View.VISIBLE);
                            return;
                        default:
                            allowBackgroundTaskTip.setText(R.string.allow_background_task_tip_common);
                            break;

                    }
                }else {
                    allowBackgroundTaskIndicator.setImageResource(R.drawable.ic_expand);
                }
                backgroundTaskButton.setVisibility(View.GONE);
                break;
            case R.id.ll_ignore_battery_optimization:
                ignoreBatteryTip.setVisibility(ignoreBatteryTip.getVisibility() == View.VISIBLE?View.GONE:View.VISIBLE);
                ignoreBatteryDivider.setVisibility(ignoreBatteryDivider.getVisibility() == View.VISIBLE?View.GONE:View.VISIBLE);
                ignoreBatteryButton.setVisibility(ignoreBatteryButton.getVisibility() == View.VISIBLE?View.GONE:View.VISIBLE);
                if(ignoreBatteryTip.getVisibility() == View.VISIBLE){
                    ignoreBatteryIndicator.setImageResource(R.drawable.ic_fold);
                }else {
                    ignoreBatteryIndicator.setImageResource(R.drawable.ic_expand);
                }
                break;

            case R.id.btn_goto_recentapps_setting:
                // With the accessibility service on, the request goes out as a broadcast limited
                // to this package. Without it, the user is told to lock the app in recent apps by
                // hand.
                if(isAccessibilityServiceEnabled(this)){
                    Intent intent = new Intent("action_launch_recent_apps");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }else {
                    Toast.makeText(this,R.string.manually_open_recentapps, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_goto_background_task_setting:
                // Each listed brand gets its own opener. Any other brand goes straight to the
                // not-found toast, which matches the row hiding the button for those brands.
                switch (DeviceUtils.getBrand()) {
                    case "huawei":
                    case "honor":
                        openHuaweiStartupSettings();
                        break;

                    case "xiaomi":
                        openXiaomiAutoStartSettings();
                        break;

                    case "oppo":
                        openOppoSafeSettings();
                        break;

                    case "vivo":
                        openIqooSettings();
                        break;

                    default:
                        showSettingNotFoundToast();
                        break;
                }
                break;
            case R.id.btn_goto_ignore_battery_optimization_setting:
                // The exemption query and request exist from API 23 on. An exemption that is
                // already granted only shows a confirmation. requestIgnoreBatteryOptimization
                // catches its own failures, so the outer catch effectively covers the status
                // query.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        boolean ignoring = isIgnoringBatteryOptimizations();
                        if(ignoring){
                            Toast.makeText(this,R.string.ignore_battery_optimization_done, Toast.LENGTH_LONG).show();
                        }else {
                            requestIgnoreBatteryOptimization();
                        }
                    }catch (Exception e){
                        Toast.makeText(this,R.string.function_not_support, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }else {
                    Toast.makeText(this,R.string.function_not_support, Toast.LENGTH_LONG).show();
                }
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById below depends on this layout. An id missing from it would leave its
        // field null and fail later inside onClick.
        setContentView(R.layout.activity_keep_background);
        lockInRecentAppsTip = (TextView) findViewById(R.id.tv_lock_in_recentapps_tip);
        lockInRecentAppsDivider = (ImageView)findViewById(R.id.divider_lock_in_recentapps_tip);
        lockInRecentAppsIndicator = (ImageView)findViewById(R.id.iv_lock_in_recentapps_indicator);
        recentAppsButton = (Button) findViewById(R.id.btn_goto_recentapps_setting);

        allowBackgroundTaskTip = (TextView) findViewById(R.id.tv_allow_background_task_tip);
        allowBackgroundTaskDivider = (ImageView) findViewById(R.id.divider_allow_background_task_tip);
        allowBackgroundTaskIndicator = (ImageView) findViewById(R.id.iv_allow_background_task_indicator);
        backgroundTaskButton = (Button)findViewById(R.id.btn_goto_background_task_setting);

        ignoreBatteryTip = (TextView) findViewById(R.id.tv_ignore_battery_optimization_tip);
        ignoreBatteryDivider = (ImageView) findViewById(R.id.divider_ignore_battery_optimization_tip);
        ignoreBatteryIndicator = (ImageView) findViewById(R.id.iv_ignore_battery_optimization_indicator);
        ignoreBatteryButton = (Button)findViewById(R.id.btn_goto_ignore_battery_optimization_setting);

        // The three row headers and the three buttons all share this activity's onClick, which
        // tells them apart by view id.
        findViewById(R.id.ll_lock_in_recentapps).setOnClickListener(this);
        findViewById(R.id.ll_allow_background_task).setOnClickListener(this);
        findViewById(R.id.ll_ignore_battery_optimization).setOnClickListener(this);

        recentAppsButton.setOnClickListener(this);
        backgroundTaskButton.setOnClickListener(this);

        ignoreBatteryButton.setOnClickListener(this);

        // getSupportActionBar can return null when the theme has no action bar. The empty catch
        // lets the screen open anyway, just without the back arrow.
        try{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
