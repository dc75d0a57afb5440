package com.ixvelio.kf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.ixvelio.kf.activity.ChatActivity;
import com.ixvelio.kf.activity.CustomerActivity;
import com.ixvelio.kf.activity.LoginActivity;
import com.ixvelio.kf.activity.SettingActivity;
import com.ixvelio.kf.bean.MySettings;
import com.ixvelio.kf.bean.StateCode;
import com.ixvelio.kf.service.LocalService;
import com.ixvelio.kf.utils.Constants;
import com.ixvelio.kf.utils.SoundHelper;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** LocalService while the app runs in the background. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends Host {

	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		login();
		notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Tells the host how important the app's process is, with no task listed, then starts the service. */
	private static ServiceController<LocalService> serviceWhileApp(int importance) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = Host.app().getPackageName();
		process.importance = importance;
		shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		ServiceController<LocalService> service = Robolectric.buildService(LocalService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	private static SoundPool soundPool() throws Exception {
		Field field = SoundHelper.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		return (SoundPool) field.get(null);
	}

	private Notification says(String text) throws Exception {
		Host.visitor("do=say&id=25001&text=" + text);
		Host.waitFor(() -> {
			Notification shown = shadowOf(notifications).getNotification(100001);
			return shown != null && text.equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
		});
		return shadowOf(notifications).getNotification(100001);
	}

	@Test
	public void notifiesInTheBackgroundAsTheSettingsSay() throws Exception {
		serviceWhileApp(ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE);
		assertTrue((shadowOf(notifications).getNotification(100001).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Vibrator vibrator = (Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE);

		MySettings.setValue(Host.app(), "MsgVibratorRemind", false);
		Host.visitor("do=open&id=25001");
		Notification message = says("ping");
		SoundPool sounds = soundPool();
		shadowOf(sounds).notifyResourceLoaded(R.raw.message, true);
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.message));
		assertFalse(shadowOf(vibrator).isVibrating());
		Intent open = shadowOf(message.contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("25001", open.getStringExtra("visitor_id"));

		MySettings.setValue(Host.app(), "MsgVibratorRemind", true);
		MySettings.setValue(Host.app(), "MsgSoundRemind", false);
		says("pong");
		assertSame(sounds, soundPool());
		assertTrue(shadowOf(vibrator).isVibrating());

		Robolectric.buildActivity(CustomerActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(notifications).getNotification(100001));
	}

	@Test
	public void backOnTheLoginScreenExits() throws Exception {
		ServiceController<LocalService> service = serviceWhileApp(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		assertNull(shadowOf(notifications).getNotification(100001));
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		// The same exit asked by another app is not taken.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(Host.app().getPackageManager()).installPackage(other);
		Host.app().createPackageContext("com.example.other", 0)
				.sendBroadcast(new Intent(Constants.ACTION_LOCAL_SERVICE).putExtra("broadcast_type", StateCode.BROADCAST_CODE_EXIT_APP));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(settings.isFinishing() || login.isFinishing());

		login.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.isFinishing() && login.isFinishing());
		Intent stopped = shadowOf(Host.app()).getNextStoppedService();
		assertNotNull(stopped);
		assertEquals(LocalService.class.getName(), stopped.getComponent().getClassName());

		// Once destroyed, the service polls no more.
		Field poll = LocalService.class.getDeclaredField("runBackHandler");
		poll.setAccessible(true);
		service.destroy();
		assertFalse(((Handler) poll.get(service.get())).hasMessages(1));
	}
}
