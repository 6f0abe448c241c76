/*
 * Lives for the whole process, so every getLayoutParams call returns the same mutable object, and
 * a change by one holder shows to the other.
 */
package com.bs.smarttouch;

import android.app.Application;
import android.view.WindowManager;

/**
 * Keeps the one window layout of the floating button, shared by SmartTouchService and the button.
 */
public class STApplication extends Application {
    private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }
}
