/*
 * Checks that an exception thrown on a plain background thread ends in the app's error dialog,
 * that confirming the dialog starts a share intent carrying the stack trace, and that the open
 * screen then finishes.
 */
package com.ixvelio.kf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.ixvelio.kf.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** An uncaught exception offers the crash report. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest extends Host {

	@Test
	public void uncaughtExceptionOffersTheReport() throws Exception {
		// The settings screen is only the activity that is open when the crash happens; the test
		// reads its started intents and its finishing state afterwards.
		SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		// The worker dies from the uncaught exception, which goes to the thread's default handler;
		// join waits for that, and idling the main looper then runs whatever the handler posted,
		// such as the dialog.
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.app_error), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The started intent wraps the real report in EXTRA_INTENT, as a chooser does; the trace
		// text sits in that inner intent's EXTRA_TEXT.
		Intent report = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));
		assertTrue(screen.isFinishing());
	}
}
