/*
 * Converts between dp, px and sp using the display density of the given context.
 */
package com.ixvelio.kf.utils;

import android.content.Context;

public class DensityUtil {
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds non-negative results to nearest, for example 7 dp
		// at density 1.5 gives 10.5 + 0.5 = 11 px.
		return (int)(dipValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int)(pxValue / scale + 0.5f);
	}

	public static int px2sp(Context context, float pxValue) {
		// scaledDensity includes the user's font-size setting, so the result can differ from
		// px2dip.
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int)(pxValue / scale + 0.5f);
	}
}
