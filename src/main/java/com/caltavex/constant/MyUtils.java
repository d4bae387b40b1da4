/*
 * Keeps at most one progress dialog in a static field: showing a new one first dismisses the old
 * one, and dismissing does nothing when no dialog is up.
 */
package com.caltavex.constant;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * One progress dialog at a time.
 */
public class MyUtils {

	private static ProgressDialog progressDialog;

	public static void showProgress(Activity activity, String text) {
		dismissProgress();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(text);
		// Because it is not cancelable, only dismissProgress closes it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public static void dismissProgress() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (RuntimeException e) {
			// its window is already gone
		}
		progressDialog = null;
	}
}
