package com.ixvelio.kf.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibratorHelper {
	public static void vibratorPhone(Context context, long milliseconds) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(milliseconds);
	}
}
