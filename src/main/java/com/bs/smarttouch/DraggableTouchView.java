/*
 * Turns touches on the floating button into gesture actions or into moves of its overlay window.
 * onTouchEvent keeps state from touch down to release: it arms its own long-press timer, starts a
 * drag once the finger passes the touch slop, and lets a GestureDetector see events for taps,
 * double taps and flings only while the position is locked and no long press has fired. Every move
 * edits the layout object shared through STApplication by way of moveTo, which keeps the window on
 * screen. A temporary move remembers where it started, and a timer later returns the button there.
 */
package com.bs.smarttouch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * The floating button. Locked, it turns taps, double taps, long presses and flings into the
 * service's actions, and with temp move on a drag moves it aside for a while. Unlocked by the
 * move_position action, it follows the finger and saves its place on release.
 */
public class DraggableTouchView extends ImageView {
    private final SmartTouchService service;
    private final SharedPreferences preferences;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final GestureDetector gestureDetector;
    private final int touchSlop;
    private GestureDetector.SimpleOnGestureListener flingListener;
    /**
     * Starts true; only setPositionLocked(false) frees the button, and the next finished drag
     * saves the place and sets it back.
     */
    private boolean positionLocked = true;
    /**
     * Per-gesture flags, reset on each ACTION_DOWN, except tempMoved, which lasts until
     * moveBackTask runs.
     */
    private boolean longPressed;
    private boolean dragging;
    private boolean tempMoved;
    /**
     * Raw screen coordinates, because the view itself moves during a drag and its local
     * coordinates would shift with it.
     */
    private float downRawX;
    private float downRawY;
    private int downX;
    private int downY;
    /**
     * Where a temporary move started; written once per temporary move, so a second drag before the
     * return keeps the first spot.
     */
    private int savedX;
    private int savedY;

    private final Runnable longPressTask = new Runnable() {
        public void run() {
            longPressed = true;
            // A synthetic cancel makes the detector drop its pending tap, so lifting the finger
            // after a long press fires no single or double tap.
            MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            gestureDetector.onTouchEvent(cancel);
            cancel.recycle();
            service.vibrate(service.longPressVibrateEnabled);
            service.performAction(service.longPressAction);
        }
    };

    private final Runnable moveBackTask = new Runnable() {
        public void run() {
            tempMoved = false;
            moveTo(savedX, savedY);
        }
    };

    public DraggableTouchView(Context context, final SmartTouchService service) {
        super(context);
        this.service = service;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = ((STApplication) context.getApplicationContext()).getLayoutParams();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            public boolean onSingleTapConfirmed(MotionEvent e) {
                service.performAction(service.singleClickAction);
                return true;
            }

            public boolean onDoubleTap(MotionEvent e) {
                service.performAction(service.doubleClickAction);
                return true;
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return flingListener != null && flingListener.onFling(e1, e2, velocityX, velocityY);
            }
        });
        // Long presses come from longPressTask instead, whose delay is the configurable
        // long_press_time.
        gestureDetector.setIsLongpressEnabled(false);
    }

    public boolean getPositionLocked() {
        return positionLocked;
    }

    public void setPositionLocked(boolean locked) {
        positionLocked = locked;
    }

    public void setSimpleOnGestureListener(GestureDetector.SimpleOnGestureListener listener) {
        flingListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            service.restoreButtonAlpha();
            longPressed = false;
            dragging = false;
            downRawX = event.getRawX();
            downRawY = event.getRawY();
            downX = layoutParams.x;
            downY = layoutParams.y;
            if (positionLocked) {
                // Default 300 ms; only a locked button arms it, since an unlocked one only moves.
                postDelayed(longPressTask, preferences.getInt("long_press_time", 300));
            }
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = event.getRawX() - downRawX;
            float dy = event.getRawY() - downRawY;
            // Example: with a touch slop of 8 px, dx = 6 and dy = 6 give a distance of about 8.5,
            // so dragging starts and the pending long press is cancelled.
            if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                dragging = true;
                removeCallbacks(longPressTask);
            }
            if (dragging && (!positionLocked || service.tempMoveEnabled)) {
                if (positionLocked && !tempMoved) {
                    tempMoved = true;
                    savedX = downX;
                    savedY = downY;
                }
                // Offsets from the window's position at touch down, so the button follows the
                // finger without drifting.
                moveTo(downX + (int) dx, downY + (int) dy);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            removeCallbacks(longPressTask);
            service.scheduleIdleAlpha();
            // A tap while unlocked leaves the button unlocked; only a real drag saves the place
            // and relocks.
            if (!positionLocked && dragging) {
                savePosition();
                positionLocked = true;
            } else if (tempMoved && dragging) {
                removeCallbacks(moveBackTask);
                // Each release restarts the wait, counted in seconds: the default 2 gives 2000 ms
                // before moveBackTask returns the button.
                postDelayed(moveBackTask, 1000L * preferences.getInt("temp_move_time", 2));
            }
            break;
        }
        // Unlocked moves, and the rest of a gesture after a long press, never reach the detector.
        if (positionLocked && !longPressed) {
            gestureDetector.onTouchEvent(event);
        }
        // Always consumes the event, which keeps the later moves and the release of the gesture
        // coming to this view.
        return true;
    }

    private void moveTo(int x, int y) {
        // Example: a screen width of 1080 and a button width of 120 clamp x = 1000 to 960, and a
        // negative x becomes 0.
        layoutParams.x = Math.max(0, Math.min(x, service.screenWidth - layoutParams.width));
        layoutParams.y = Math.max(0, Math.min(y, service.screenHeight - layoutParams.height));
        windowManager.updateViewLayout(this, layoutParams);
    }

    private void savePosition() {
        // Positions are kept apart per orientation, so a landscape save leaves the portrait place
        // alone.
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        preferences.edit()
                .putInt(portrait ? "layout_x_port" : "layout_x_land", layoutParams.x)
                .putInt(portrait ? "layout_y_port" : "layout_y_land", layoutParams.y)
                .apply();
    }
}
