/*
 * Runs the launcher activity together with SmartTouchService under Robolectric and drives them as
 * a user would. The tests click the main screen's rows, work the AdjustDialog's controls and feed
 * touches to the floating button found in the window manager. They then check the saved
 * preferences, the button's drawable, alpha and size, and the global actions the service's shadow
 * recorded. The picker tests stand in for a gallery with a content provider that serves files from
 * the cache directory, and cover a decodable image, bytes that fail to decode and a request from
 * another app.
 */
package com.bs.smarttouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bs.smarttouch.gp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private SmartTouchService service;
    private Activity main;

    @Before
    public void startAppAndService() {
        // Makes AsyncTask work run inline on the thread that starts it instead of on a background
        // pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest makes MainActivity the launcher entry before the tests use it.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so the receiver from
        // onCreate is registered.
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Started after the activity, so each test has both the screen and the running service
        // with its floating button.
        service = Robolectric.setupService(SmartTouchService.class);
    }

    private void idle() {
        // The main looper is paused in these tests, so posted tasks and delivered broadcasts run
        // only when this drains it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ImageView button() {
        // Looks among the views Robolectric's window manager has been given, since the button
        // lives in an overlay window and not in the activity.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof DraggableTouchView) return (ImageView) view;
        }
        throw new AssertionError("no floating button in the window manager");
    }

    private AdjustDialog openAdjustDialog() {
        main.findViewById(R.id.tv_float_button_settings).performClick();
        // MainActivity.onClick creates and shows the AdjustDialog, so it is the latest dialog.
        return (AdjustDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void launcherScreenOpensTheAccessibilitySettings() {
        // Unset preferences show GESTURE_DEFAULTS: back for single click and move_position for
        // long press.
        assertEquals("Single click: Back", ((TextView) main.findViewById(R.id.tv_single_click)).getText().toString());
        assertEquals("Long press: Move the button", ((TextView) main.findViewById(R.id.tv_long_press)).getText().toString());
        main.findViewById(R.id.tv_enable_service).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void chosenGestureActionIsSavedAndRunByTheService() {
        main.findViewById(R.id.tv_single_click).performClick();
        // Item 3 of the action list is recents.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        assertEquals("recents", prefs.getString("pref_key_single_click", null));
        assertEquals("Single click: Recent apps", ((TextView) main.findViewById(R.id.tv_single_click)).getText().toString());

        long down = SystemClock.uptimeMillis();
        button().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Waiting 500 ms passes the double-tap timeout, so the detector confirms a single tap; the
        // release has already removed the 300 ms long-press timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // 3 is AccessibilityService.GLOBAL_ACTION_RECENTS, the global action the service ran for
        // the tap.
        assertEquals(Collections.singletonList(3), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void adjustDialogChangesTheRunningButton() {
        AdjustDialog dialog = openAdjustDialog();
        dialog.findViewById(R.id.iv_style1).performClick();
        idle();
        assertEquals("icon1", prefs.getString("cur_def_icon", null));
        // The running button changes at once, not only the stored preference.
        assertEquals(R.drawable.float_icon_transparent_1, shadowOf(button().getDrawable()).getCreatedFromResId());

        ((CheckBox) dialog.findViewById(R.id.temp_move)).setChecked(true);
        idle();
        assertTrue(prefs.getBoolean("isTempMoveEnabled", false));
        assertTrue(service.tempMoveEnabled);

        SeekBar alpha = dialog.findViewById(R.id.skbar_alpha);
        // The alpha bar stays disabled while its default box is checked, so that box is cleared
        // before the bar is set to 100.
        assertFalse(alpha.isEnabled());
        ((CheckBox) dialog.findViewById(R.id.alpha_default)).setChecked(false);
        alpha.setProgress(100);
        idle();
        assertEquals(100, prefs.getInt("button_alpha", 0));
        assertEquals(100, button().getImageAlpha());

        SeekBar size = dialog.findViewById(R.id.skbar_size);
        ((CheckBox) dialog.findViewById(R.id.size_default)).setChecked(false);
        size.setProgress(35);
        idle();
        assertEquals(60, button().getLayoutParams().width);
        ((CheckBox) dialog.findViewById(R.id.size_default)).setChecked(true);
        idle();
        assertEquals(25, size.getProgress());
        assertFalse(size.isEnabled());
        assertEquals(50, button().getLayoutParams().width);

        // The tip icon opens an AlertDialog with the temp move explanation.
        dialog.findViewById(R.id.tip_temp_move).performClick();
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tip.isShowing());
        assertEquals(app.getString(R.string.temp_move_tip), shadowOf(tip).getMessage().toString());
    }

    /**
     * The gallery's side of the picker: it hands the picked file over by a content Uri. Robolectric's
     * decoder, unlike Android's, leaves a descriptor at its end after the bounds pass, so the
     * gallery tells it the real size of the image that it serves.
     */
    public static class Gallery extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The Uri's last segment names a file that pickImage wrote into the cache directory.
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            // Bytes that don't decode give no width, so no hint is given and the descriptor stays
            // undecodable.
            if (bounds.outWidth > 0) {
                ShadowBitmapFactory.provideWidthAndHeightHints(descriptor.getFileDescriptor(), bounds.outWidth, bounds.outHeight);
            }
            return descriptor;
        }

        /**
         * Stubs that satisfy ContentProvider; getType reports a PNG for every Uri.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    private AdjustDialog pickImage(String name, byte[] content) throws Exception {
        // Writes the image where Gallery.openFile looks for it, then registers Gallery under the
        // authority gallery.
        Files.write(new File(app.getCacheDir(), name).toPath(), content);
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        AdjustDialog dialog = openAdjustDialog();
        // The picker request appears only after idle(), once the main looper has run what the tap
        // queued.
        dialog.findViewById(R.id.tv_customize).performClick();
        idle();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Answers as a gallery would, with a content Uri that Gallery serves; onActivityResult
        // hands it to IconManager.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/" + name)));
        idle();
        return dialog;
    }

    @Test
    public void pickedImageIsShrunkSavedAndShown() throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image);
        AdjustDialog dialog = pickImage("picked.png", image.toByteArray());

        Bitmap saved = BitmapFactory.decodeFile(new File(app.getFilesDir(), "float_icon_custom.png").getPath());
        // A 1000 x 800 pick is saved at 250 x 200, a quarter on each side with the aspect ratio
        // kept.
        assertEquals(250, saved.getWidth());
        assertEquals(200, saved.getHeight());
        assertTrue(prefs.getBoolean("isCustomIconUsed", false));
        ImageView preview = dialog.findViewById(R.id.iv_current_style);
        assertEquals(saved.getWidth(), ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        // The dialog preview and the running button both show a bitmap of the saved width.
        assertEquals(saved.getWidth(), ((BitmapDrawable) button().getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void imageThatDoesNotDecodeChangesNothing() throws Exception {
        // Without this, Robolectric would decode any bytes to a bitmap; with it, the text fails to
        // decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        pickImage("broken.png", "not an image".getBytes());

        assertFalse(new File(app.getFilesDir(), "float_icon_custom.png").exists());
        assertFalse(prefs.getBoolean("isCustomIconUsed", false));
        // The button keeps the default transparent icon.
        assertEquals(R.drawable.float_icon_transparent, shadowOf(button().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anotherAppsBroadcastOpensNoPicker() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example";
        shadowOf(app.getPackageManager()).installPackage(info);
        // The broadcast comes from another installed package's context, which holds none of the
        // receiver's required permission.
        app.createPackageContext("com.example", 0).sendBroadcast(new Intent("get_image_resource_from_gallery"));
        idle();
        // No picker request was started, so the permission check kept the receiver from running.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
