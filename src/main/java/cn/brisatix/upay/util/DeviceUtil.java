/*
 * Small screen helpers: pad detection by size class, dp to pixel conversion and the display's
 * current width.
 */
package cn.brisatix.upay.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DeviceUtil {

	/**
	 * A screen of the large size class or above counts as a pad.
	 */
	public static boolean isPad(Context context) {
		// screenLayout packs several fields; the mask keeps only the size class, whose LARGE and
		// XLARGE values are above NORMAL and SMALL.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int dpToPx(int dp, Context context) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
		// 0.5 = 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getWindowWidth(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Width in pixels of the default display in its current orientation.
		return metrics.widthPixels;
	}
}
