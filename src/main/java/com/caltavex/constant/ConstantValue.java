/*
 * Static helpers for the screens: two dialog builders that move onto the activity's UI thread
 * first, a check for an installed package, a date re-formatter, a file download run on a worker
 * thread, and shortcuts to the keyboard and the app settings page. Only isFirstTimeLogin keeps
 * state between calls; the other helpers work from their arguments alone.
 */
package com.caltavex.constant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.caltavex.livesubcountandroid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Dialogs and small helpers shared by the screens.
 */
public class ConstantValue {

	/**
	 * A process-wide flag that starts false; nothing in this class sets it.
	 */
	public static boolean isFirstTimeLogin = false;

	public static void ShowErrorDialog(final Activity activity, final String title, final String message) {
		// Posting through runOnUiThread lets callers on Parse or worker threads use this method,
		// since the dialog's views are created on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
				// requestFeature has to come before setContentView; after content is set, the
				// window throws.
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.error_dialog);
				((TextView) dialog.findViewById(R.id.txtDialogTitle)).setText(title);
				((TextView) dialog.findViewById(R.id.txtDialogMessage)).setText(message);
				((Button) dialog.findViewById(R.id.btnDialogDissmiss)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				// When the activity is finishing the dialog is built but never shown, which avoids
				// showing it on a window that is going away.
				if (!activity.isFinishing()) {
					dialog.show();
				}
			}
		});
	}

	/** An alert with one OK button in the given AlertDialog theme; a null listener only closes it. */
	public static void ShowAlertDialog(final Activity activity, final String title, final String message,
			final DialogInterface.OnClickListener listener, final int theme) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity, theme).setTitle(title).setMessage(message)
						.setPositiveButton("OK", listener).show();
			}
		});
	}

	public static boolean appInstalledOrNot(Context context, String packageName) {
		try {
			// Any exception counts as not installed, not only the NameNotFoundException thrown for
			// a missing package.
			context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Formats a Date.toString() text, e.g. "Tue Mar 05 10:20:30 UTC 2024", in the given pattern. */
	public static String dateconvert(String format, String text) {
		try {
			// Locale.US keeps the English day and month names parsable whatever the device locale
			// is.
			SimpleDateFormat in = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
			return new SimpleDateFormat(format, Locale.US).format(in.parse(text));
		} catch (java.text.ParseException e) {
			// Text that cannot be parsed comes back unchanged, e.g. ("dd/MM", "yesterday") gives
			// "yesterday". A null text or a bad output pattern still throws, because only
			// ParseException is caught.
			return text;
		}
	}

	/**
	 * Returns the file Subscribers/fileName on external storage at once and fetches url into it on
	 * a background thread.
	 */
	public static File downloadFile(Context context, final String url, String fileName) {
		// The result of mkdirs is ignored, so the File is returned whether or not the directory
		// could be made.
		File dir = new File(Environment.getExternalStorageDirectory(), "Subscribers");
		dir.mkdirs();
		final File file = new File(dir, fileName);
		// The copy runs after this method returns, so the caller may find the file missing or
		// partly written, and no signal marks completion.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
					out.close();
					in.close();
				} catch (Exception e) {
					// Failures are only logged, and the caller is never told.
					Log.e("downloadFile", e.toString());
				}
			}
		}).start();
		return file;
	}

	public static void hideKeyboard(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard however it was opened; the window token ties the request to
		// the EditText's window.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/** Opens this app's page in the system settings. */
	public static void startInstalledAppDetailsActivity(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + activity.getPackageName()));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// NEW_TASK opens the settings page in a task of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
