/*
 * Stand-in for the Facebook SDK 3.x class of this name, which no registry serves: only the members
 * that FreeCoinsActivity calls. It follows the screen's life cycle and hands the result of a
 * dialog's share back to the callback.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	private final Activity activity;
	private FacebookDialog.PendingCall pendingCall;

	/** statusCallback: a session callback in the SDK; no session is kept here. */
	public UiLifecycleHelper(Activity activity, Object statusCallback) {
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		this.pendingCall = pendingCall;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
		if (pendingCall == null || pendingCall.getRequestCode() != requestCode) {
			return;
		}
		Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
		if (resultCode == Activity.RESULT_OK) {
			callback.onComplete(pendingCall, extras);
		} else {
			callback.onError(pendingCall, new Exception("Share was not completed"), extras);
		}
		pendingCall = null;
	}
}
