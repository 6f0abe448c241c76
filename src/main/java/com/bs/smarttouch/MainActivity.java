/*
 * Shows each gesture's bound action, lets the user rebind it from a list, and relays the icon
 * picker between the AdjustDialog and the system. The gesture index i ties together the row id,
 * the preference key, the default and the gesture label; an action is stored by its name and shown
 * through its position in ACTIONS. A broadcast receiver, live from onCreate to onDestroy and
 * limited to senders holding the service's permission, either starts the image picker or tells the
 * open dialog to refresh. A picked Uri goes on to IconManager.
 */
package com.bs.smarttouch;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bs.smarttouch.gp.R;

import java.util.Arrays;

/**
 * The launcher screen: the user turns the service on in the accessibility settings, opens the
 * float button settings dialog, and binds an action to each of the button's seven gestures.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code that onActivityResult checks to know that the result is the picked image.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * Indexed by gesture, in parallel with GESTURE_DEFAULTS, GESTURE_ROWS and
     * R.array.gesture_labels.
     */
    private static final String[] GESTURE_KEYS = {"pref_key_single_click", "pref_key_double_click",
            "pref_key_long_press", "pref_key_swap_up", "pref_key_swap_down", "pref_key_swap_left",
            "pref_key_swap_right"};
    // The defaults of SmartTouchService.loadKeyBindings().
    private static final String[] GESTURE_DEFAULTS = {"back", "none", "move_position", "lock",
            "notification", "back", "recents"};
    private static final int[] GESTURE_ROWS = {R.id.tv_single_click, R.id.tv_double_click,
            R.id.tv_long_press, R.id.tv_swap_up, R.id.tv_swap_down, R.id.tv_swap_left,
            R.id.tv_swap_right};
    // The actions that SmartTouchService.performAction() knows, in the order of R.array.action_labels.
    private static final String[] ACTIONS = {"none", "back", "home", "recents", "lastapp", "lock",
            "move_position", "notification", "quicksetting", "hide", "menu_key", "close_cur_app",
            "lock_root"};

    private SharedPreferences prefs;
    private AdjustDialog adjustDialog;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("get_image_resource_from_gallery".equals(intent.getAction())) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, PICK_IMAGE);
            } else if (adjustDialog != null) {
                adjustDialog.applyCustomIcon();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_main);
        findViewById(R.id.tv_enable_service).setOnClickListener(this);
        findViewById(R.id.tv_float_button_settings).setOnClickListener(this);
        // showBinding fills each row's text from the saved preferences at start.
        for (int i = 0; i < GESTURE_ROWS.length; i++) {
            findViewById(GESTURE_ROWS[i]).setOnClickListener(this);
            showBinding(i);
        }
        IntentFilter filter = new IntentFilter("get_image_resource_from_gallery");
        filter.addAction("ready_to_update_custom_icon");
        // Only broadcasters holding this permission are delivered, so another app's broadcast
        // cannot start the picker.
        registerReceiver(receiver, filter, SmartTouchService.BROADCAST_PERMISSION, null);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_enable_service) {
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        } else if (id == R.id.tv_float_button_settings) {
            adjustDialog = new AdjustDialog(this);
            adjustDialog.show();
        } else {
            // Any other clicked view is one of the gesture rows, and its index picks the keys and
            // labels used.
            for (int i = 0; i < GESTURE_ROWS.length; i++) {
                if (GESTURE_ROWS[i] == id) {
                    chooseAction(i);
                }
            }
        }
    }

    private void chooseAction(final int gesture) {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getStringArray(R.array.gesture_labels)[gesture])
                .setItems(R.array.action_labels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped position in R.array.action_labels, so item 3 stores
                        // recents.
                        prefs.edit().putString(GESTURE_KEYS[gesture], ACTIONS[which]).commit();
                        // Announces the change with the changed key and its new action as extras.
                        Intent intent = new Intent("action_jian_gesture_function_changed");
                        intent.putExtra("key_changed", GESTURE_KEYS[gesture]);
                        intent.putExtra("key_new_value", ACTIONS[which]);
                        sendBroadcast(intent);
                        showBinding(gesture);
                    }
                }).show();
    }

    private void showBinding(int gesture) {
        // An unset key shows the default; for example, single click falls back to back, which is
        // ACTIONS[1] and so takes the label at index 1.
        String action = prefs.getString(GESTURE_KEYS[gesture], GESTURE_DEFAULTS[gesture]);
        String label = getResources().getStringArray(R.array.action_labels)[Arrays.asList(ACTIONS).indexOf(action)];
        ((TextView) findViewById(GESTURE_ROWS[gesture])).setText(getString(R.string.gesture_binding,
                getResources().getStringArray(R.array.gesture_labels)[gesture], label));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a Uri, is ignored.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            IconManager.getInstance().loadCustomIconAsync(this, data.getData());
        }
    }
}
