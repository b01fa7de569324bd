/*
 * Static helpers: screen metrics, the status bar height, query strings built from a map, and
 * decoding a Base64 image into a Bitmap. init must run before metrics or wdp are read, because
 * both stay unset until then.
 */
package com.quatadex.coronaads;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.util.Map;

class Utils {
	static DisplayMetrics metrics;
	// screen width in dp
	static float wdp;

	// The close button's image: a PNG placeholder, a red square with a white "X".
	static String closeimagestr = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAIAAAD8GO2jAAAAcElEQVR42u2Vuw3AIAxEbxz2HyJrgZQqlXUceRKFLUrbz/irZwz0qQENgADzFd9LoV8BTEatrMzMV9OJsROE4gDNLypLsV8kBWXcagFtNeJX/h+0wPtNADZFbJHZNmUHjV0V7LLD1zV+cProN+AqwALg7haIbQ/+bgAAAABJRU5ErkJggg==";

	static void init(Context context) {
		metrics = context.getResources().getDisplayMetrics();
		// For example, 1080 px at density 3.0 gives 360 dp.
		wdp = metrics.widthPixels / metrics.density;
	}

	static int getStatusBarHeight() {
		Resources res = Resources.getSystem();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		// A status bar height resource that is not found gives 0.
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}

	static String getQueryString(Map<String, String> params) {
		return getQueryString(params, "&");
	}

	static String getQueryString(Map<String, String> params, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			// Keys and values are joined unencoded and in the map's order; for example, {a=1, b=2}
			// gives "a=1&b=2" or "b=2&a=1" with a HashMap.
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	static Bitmap decodeBase64(String input) {
		byte[] bytes = Base64.decode(input, Base64.DEFAULT);
		// decodeByteArray returns null when the bytes are not an image.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
