package com.bs.smarttouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.bs.smarttouch.gp.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SmartTouchServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private SmartTouchService service;
    private long downTime;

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

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private DraggableTouchView button() {
        for (View view : windows()) {
            if (view instanceof DraggableTouchView) return (DraggableTouchView) view;
        }
        throw new AssertionError("no floating button in the window manager");
    }

    private WindowManager.LayoutParams place() {
        return (WindowManager.LayoutParams) button().getLayoutParams();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        button().dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        idle(50);
        touch(MotionEvent.ACTION_UP, 10, 10);
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        idle(10);
        touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2);
        idle(10);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    private List<Integer> globalActions() {
        return shadowOf(service).getGlobalActionsPerformed();
    }

    @Test
    public void buttonShowsAtItsSavedPlaceSizeAlphaAndIcon() {
        start("layout_x_port", 30, "layout_y_port", 40, "button_size", 15, "button_alpha", 200, "cur_def_icon", "icon2");

        assertEquals(1, windows().size());
        assertEquals(30, place().x);
        assertEquals(40, place().y);
        assertEquals(40, place().width);
        assertEquals(200, button().getImageAlpha());
        assertEquals(R.drawable.float_icon_transparent_2, shadowOf(button().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapDoubleTapAndLongPressRunTheirActions() {
        start("pref_key_single_click", "back", "pref_key_double_click", "recents", "pref_key_long_press", "notification");

        tap();
        idle(500);
        assertEquals(Arrays.asList(1), globalActions());

        tap();
        idle(60);
        tap();
        idle(500);
        assertEquals(Arrays.asList(1, 3), globalActions());

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        idle(350);
        touch(MotionEvent.ACTION_UP, 10, 10);
        idle(500);
        assertEquals(Arrays.asList(1, 3, 4), globalActions());
    }

    @Test
    public void longPressWaitsForTheLongPressTimeSetting() {
        start("long_press_time", 1000, "pref_key_long_press", "notification");

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        idle(600);
        assertTrue(globalActions().isEmpty());
        idle(500);
        assertEquals(Arrays.asList(4), globalActions());
    }

    @Test
    public void moveFollowsTheFingerThenSavesThePlaceAndLocks() {
        start("layout_x_port", 100, "layout_y_port", 100);

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        idle(350);
        assertFalse(button().getPositionLocked());
        touch(MotionEvent.ACTION_MOVE, 40, 60);
        touch(MotionEvent.ACTION_UP, 40, 60);

        assertEquals(130, place().x);
        assertEquals(150, place().y);
        assertEquals(130, prefs.getInt("layout_x_port", 0));
        assertEquals(150, prefs.getInt("layout_y_port", 0));
        assertTrue(button().getPositionLocked());

        service.performAction("move_position");
        drag(10, 10, 1000, -1000);
        assertEquals(320 - place().width, place().x);
        assertEquals(0, place().y);
    }

    @Test
    public void tempMoveMovesTheLockedButtonAsideThenBack() {
        start("layout_x_port", 100, "layout_y_port", 100, "isTempMoveEnabled", true, "temp_move_time", 3);

        drag(10, 10, 60, 10);
        assertEquals(150, place().x);
        assertEquals(100, prefs.getInt("layout_x_port", 0));
        idle(2500);
        assertEquals(150, place().x);
        idle(600);
        assertEquals(100, place().x);
        assertEquals(100, place().y);
        assertTrue(button().getPositionLocked());
    }
}
