/*
 * Stand-in for an image loader library that no registry serves: only the constructor that the
 * adapters call. The adapters load their images with AQuery.
 */
package com.photoloader.android;

import android.content.Context;

public class ImageLoader {

	public ImageLoader(Context context) {
	}
}
