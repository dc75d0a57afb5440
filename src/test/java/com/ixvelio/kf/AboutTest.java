package com.ixvelio.kf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixvelio.kf.activity.AboutActivity;
import com.ixvelio.kf.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The about screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest extends Host {

	private static String text(AboutActivity about, int id) {
		return ((TextView) about.findViewById(id)).getText().toString();
	}

	@Test
	public void versionUpdateCheckDialAndWebSite() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("1.0.0", text(about, R.id.vercode));

		about.findViewById(R.id.cckf_version).performClick();
		Host.waitFor(() -> about.getString(R.string.app_update_latest).equals(ShadowToast.getTextOfLatestToast()));
		System.setProperty("stub.version", "2");
		about.findViewById(R.id.cckf_version).performClick();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://cc.kefu-service.example/download/kf.apk", shadowOf(about).getNextStartedActivity().getDataString());

		about.findViewById(R.id.cckf_tel).performClick();
		Intent dial = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + text(about, R.id.qytel), dial.getDataString());
		about.findViewById(R.id.cckf_url).performClick();
		Intent site = shadowOf(about).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), site.getComponent().getClassName());
		assertEquals(text(about, R.id.qyurl), site.getStringExtra("url"));
	}
}
