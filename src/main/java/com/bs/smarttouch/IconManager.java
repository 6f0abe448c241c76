/*
 * Turns a user-chosen image into the floating button's custom icon, and maps built-in icon names
 * to drawables. loadCustomIconAsync starts CustomIconTask. The task shows a progress dialog that
 * cannot be cancelled, decodes the image at reduced size off the UI thread, saves it as
 * "float_icon_custom.png" in app-private storage and broadcasts "ready_to_update_custom_icon".
 * loadCustomIcon reads that same file back.
 */
package com.bs.smarttouch;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import com.bs.smarttouch.gp.R;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class IconManager {
	/**
	 * Created by getInstance on its first call; the class holds no other state.
	 */
	private static IconManager instance = null;

	private IconManager() {
		// nothing
	}

	/**
	 * Computes a power-of-two sample size so that the decoded image
	 * stays at least as large as the requested size.
	 * @param options Options holding the original image bounds.
	 * @param reqWidth Requested width.
	 * @param reqHeight Requested height.
	 * @return Sample size.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// The loop divides half of each side by the ratio and doubles the ratio while both results
		// exceed the request. Example: a 1600×1200 image with 100×100 requested uses 800 and 600.
		// Ratios 1, 2 and 4 all stay above 100, so the ratio reaches 8. There 600/8=75 stops the
		// loop, and decoding at 8 gives 200×150. An image no larger than the request gets 1.
		int width = options.outWidth;
		int height = options.outHeight;
		int ratio = 1;
		if (height > reqHeight || width > reqWidth) {
			int offsetHeight = height / 2;
			int offsetWidth = width / 2;
			while ((offsetHeight / ratio) > reqHeight
					&& (offsetWidth / ratio) > reqWidth) {
				ratio *= 2;
			}
		}
		return ratio;
	}

	public static IconManager getInstance() {
		if (instance == null) {
		    instance = new IconManager();
		}
		return instance;
	}

	/**
	 * 保存图标 Save the icon
	 * 
	 * @throws FileNotFoundException
	 */
	private void saveCustomIcon(Context context, Bitmap bmp) throws FileNotFoundException {
		// MODE_PRIVATE replaces any earlier custom icon stored under the same name.
		FileOutputStream fos = context.openFileOutput("float_icon_custom.png",
				Context.MODE_PRIVATE);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把URI转换为Bitmap获取图片 Convert the URI to a Bitmap to
	 * get the image
	 * 
	 * @throws IOException
	 */
	private Bitmap loadBitmapFromUri(Context context, Uri uri) throws IOException {
		ParcelFileDescriptor pfd = context.getContentResolver()
                .openFileDescriptor(uri, "r");
        FileDescriptor fd = pfd.getFileDescriptor();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the bounds into options. The second pass decodes the pixels
        // with the sample size derived from those bounds, so a large photo is not decoded at full
        // size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        options.inSampleSize = calculateInSampleSize(options, 100, 100);
        options.inJustDecodeBounds = false; 
        Bitmap bm = BitmapFactory.decodeFileDescriptor(fd, null, options);
        pfd.close();
        return bm;
	}

	public int dpToPx(Context context, float dp) {
		final Resources res = context.getResources();
		final DisplayMetrics metrics = res.getDisplayMetrics();
		// Adding 0.5 before truncating rounds to the nearest pixel: a density of 1.5 and 25 dp
		// give 37.5 + 0.5 = 38.
		int pixel = (int)(metrics.density * dp + 0.5f);
		return pixel;
	}
	
	public int getIconResId(String iconName) {
	    // Any name other than the four listed keeps this first built-in icon as the result.
	    int id = R.drawable.float_icon_transparent;
	    if (iconName.equals("icon0")) {
	        id = R.drawable.float_icon_transparent;
	    } else if (iconName.equals("icon1")) {
            id = R.drawable.float_icon_transparent_1;
        } else if (iconName.equals("icon2")) {
            id = R.drawable.float_icon_transparent_2;
        } else if (iconName.equals("icon3")) {
            id = R.drawable.float_icon_transparent_3;
        }
	    
	    return id;
	}
	
	/**
	 * 加载悬浮球图标
	 * Load the floating ball icon
	 */
	public Drawable loadCustomIcon(Context context) {
		// If no custom image has been saved yet, the file is missing and the method returns null.
		FileInputStream fis = null;
		try {
            fis = context.openFileInput("float_icon_custom.png");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Drawable drawable = null;
        if (fis != null) {
            drawable = new BitmapDrawable(context.getResources(), fis);
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return drawable;
	}
	
	public void loadCustomIconAsync(Context context, Uri uri) {
		CustomIconTask task = new CustomIconTask(context, uri);
		task.execute();
	}
	
	class CustomIconTask extends AsyncTask<Void, Void, Bitmap> {
		private Context context = null;
		private Uri imageUri = null;
		private ProgressDialog progressDialog = null;
		
		public CustomIconTask(Context context, Uri imageUri) {
			this.context = context;
			this.imageUri = imageUri;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bm = null;
			try {
				bm = loadBitmapFromUri(context, imageUri);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bm;
		}
		
		@Override
		protected void onPostExecute(Bitmap bm) {
			// The dialog is dismissed before the result is checked, so it also closes when
			// decoding failed and bm is null.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			if (bm != null) {
				try {
					// Saving comes before the broadcast so that a receiver loading the icon finds
					// the new file. If saving throws, no broadcast is sent.
					saveCustomIcon(context, bm);
					Intent intent = new Intent("ready_to_update_custom_icon");
					context.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. setCancelable(false) keeps the user
			// from dismissing the dialog until onPostExecute closes it.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getResources().
					getString(R.string.image_processing));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
}
