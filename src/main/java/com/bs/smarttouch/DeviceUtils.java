/*
 * Reports the device brand lower-cased with Locale.ROOT, so brand matches don't depend on the
 * user's locale.
 */
package com.bs.smarttouch;

import android.os.Build;

import java.util.Locale;

class DeviceUtils {
    static String getBrand() {
        return Build.BRAND.toLowerCase(Locale.ROOT);
    }
}
