/*
 * Stand-in for the Facebook SDK 3.x share dialog, which no registry serves: only the members that
 * FreeCoinsActivity calls. present() hands the link, name and picture to the Facebook app by an
 * intent.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookDialog {

	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	public static final String EXTRA_PICTURE = "com.facebook.platform.extra.PICTURE";
	private static final int REQUEST_CODE = 64207;

	private final Activity activity;
	private final String link, name, picture;

	private FacebookDialog(ShareDialogBuilder builder) {
		activity = builder.activity;
		link = builder.link;
		name = builder.name;
		picture = builder.picture;
	}

	/**
	 * This sends a plain ACTION_SEND text intent to the Facebook app and returns a fixed request
	 * code, unlike the SDK's share dialog, which builds a native platform protocol call.
	 */
	public PendingCall present() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(FACEBOOK_PACKAGE);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, link);
		intent.putExtra(Intent.EXTRA_SUBJECT, name);
		intent.putExtra(EXTRA_PICTURE, picture);
		activity.startActivityForResult(intent, REQUEST_CODE);
		return new PendingCall(REQUEST_CODE);
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private String link, name, picture;

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setLink(String link) {
			this.link = link;
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			this.name = name;
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			this.picture = picture;
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(this);
		}
	}

	public static class PendingCall {
		private final int requestCode;

		PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}
}
