/*
 * Runs one shell command with superuser rights by starting "su" and writing the command text to
 * its standard input. It then closes the streams without waiting for the process to finish. Any
 * failure, such as a device without su, shows a short toast.
 */
package com.bs.smarttouch;

import android.content.Context;
import android.widget.Toast;

import com.bs.smarttouch.gp.R;

import java.io.OutputStream;

class RootCommandRunner {
	private OutputStream outputStream = null;
	private Context context = null;

	public RootCommandRunner(Context context) {
		this.context = context;
	}

	public void execute(String command) {
		try {
			Process process = Runtime.getRuntime().exec("su");
			outputStream = process.getOutputStream();
			outputStream.write(command.getBytes());
			outputStream.flush();
			process.getInputStream().close();
			process.getErrorStream().close();
		} catch (Exception e) {
			Toast.makeText(context, R.string.device_unroot,
					Toast.LENGTH_SHORT).show();
		} finally {
			// Closing and clearing the field in finally means no stream from one call is kept for
			// the next.
			if (outputStream != null) {
				try {
					outputStream.close();
					outputStream = null;
				} catch (Exception e) {
				}
			}
		}
	}
}
