/*
 * Plain stand-in for the AdColony ad service: no ads are shown, so pause() and resume() do nothing;
 * isTablet() tells a large screen from the screen's size class.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

public class AdColony {

	public static void pause() {
	}

	public static void resume(Activity activity) {
	}

	public static boolean isTablet() {
		int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
