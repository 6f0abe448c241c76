/*
 * Starts the app's launcher activity and SmartTouchService under Robolectric, then prints the
 * launcher screen's texts and the floating button window's type, position, size and alpha.
 */
package com.bs.smarttouch;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The README's start, not one of the tests: Robolectric plays the host. It opens the activity that
 * the manifest's launcher intent names, starts SmartTouchService as the system does once the user
 * turns it on, and prints what the screen shows. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Null if the manifest declares no launcher activity, which would make the next line throw
        // NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and visible, so its layout is
        // inflated before it is printed.
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Launcher screen " + launcher.getSimpleName() + ":");
        print((ViewGroup) main.findViewById(android.R.id.content));

        // Creating the service adds the button window, which is then found among the views the
        // window manager shadow holds.
        Robolectric.setupService(SmartTouchService.class);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof DraggableTouchView) {
                WindowManager.LayoutParams window = (WindowManager.LayoutParams) view.getLayoutParams();
                System.out.println("Floating button window: type " + window.type + " at (" + window.x + ", " + window.y
                        + "), " + window.width + "x" + window.height + " px, alpha " + ((DraggableTouchView) view).getImageAlpha());
            }
        }
    }

    /**
     * Walks the view tree depth-first and prints the text of every TextView, buttons and edit
     * fields included as subclasses; other views print nothing, but their children are still
     * visited.
     */
    private static void print(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) System.out.println("  " + ((TextView) child).getText());
            if (child instanceof ViewGroup) print((ViewGroup) child);
        }
    }
}
