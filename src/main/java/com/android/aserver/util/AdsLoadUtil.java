/*
 * Reads a named resource through this class and decodes it into a Bitmap.
 */
package com.android.aserver.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the library's own images, which ship in its jar beside this class.
 */
public class AdsLoadUtil {

	public static Bitmap getBitmap(Context context, String name) {
		// A name without a leading slash resolves against this class's package. A missing resource
		// gives a null stream and therefore a null bitmap.
		try (InputStream is = AdsLoadUtil.class.getResourceAsStream(name)) {
			// decodeStream also returns null when the data is not a decodable image.
			return is != null ? BitmapFactory.decodeStream(is) : null;
		} catch (IOException e) {
			LogUtils.e("getBitmap() catch " + e.getMessage(), e);
			return null;
		}
	}
}
