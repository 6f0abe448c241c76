package com.bs.smarttouch;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device administrator that the lock action needs active before it locks the screen.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
