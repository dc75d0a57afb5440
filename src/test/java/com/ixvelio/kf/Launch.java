/*
 * Boots the app the way a launcher would and prints what ends up on screen. Starting from the
 * package's launch intent, it builds each activity in turn. After each one it idles two seconds of
 * main-looper time and starts any services that were requested. It then follows the next activity
 * that was started, and stops when none is. It does not extend Host, so no singletons are reset
 * and nobody logs in first.
 */
package com.ixvelio.kf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import vendor.VendorServer;

/**
 * The start: runs the app in its host, Robolectric, against the stand-in server of stubs/, and
 * prints the screen it shows. Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		VendorServer.start();
		Application app = RuntimeEnvironment.getApplication();

		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity shown = null;
		while (next != null) {
			// The class name in the intent's component is loaded by reflection, so whatever screen
			// the previous one started is built with that same intent.
			shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			// Idling two seconds of looper time lets delayed posts, such as a splash timer, fire
			// and start the next screen.
			ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
			// Each requested service is created and given one start command, so work the screens
			// hand to services runs before the next screen is taken.
			for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;)
				Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
						.create().startCommand(0, 1);
			next = shadowOf(app).getNextStartedActivity();
		}
		System.out.println("Screen: " + shown.getClass().getSimpleName());
		print(shown.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A hidden view ends the walk for its whole subtree, so text behind gone or invisible
		// containers is never printed.
		if (!view.isShown())
			return;
		// Only non-empty text is printed, visiting the tree depth-first in child order, one line
		// per TextView.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
