/*
 * Checks the settings screen for the logged-in alice: the account line, the sound and vibration
 * switches kept per user, the pages each row opens, and logout. Logout returns to the login
 * screen, empties the client state, and leaves the old session unusable on the server.
 */
package com.ixvelio.kf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvelio.kf.activity.AboutActivity;
import com.ixvelio.kf.activity.FrequentActivity;
import com.ixvelio.kf.activity.LoginActivity;
import com.ixvelio.kf.activity.SettingActivity;
import com.ixvelio.kf.api.ApiClient;
import com.ixvelio.kf.manager.ClerkManager;
import com.ixvelio.kf.manager.CommandDispatchClient;
import com.ixvelio.kf.manager.VisitorManager;
import com.ixvelio.kf.utils.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest extends Host {

	@Before
	public void logIn() throws Exception {
		login();
	}

	private static SettingActivity settings() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private static boolean checked(SettingActivity settings, int id) {
		return ((CheckBox) settings.findViewById(id)).isChecked();
	}

	/**
	 * Returns the started screen's short class name and its "title" extra; a missing extra prints
	 * as "null", as for the About and phrase screens.
	 */
	private static String opened(SettingActivity settings, int id) {
		settings.findViewById(id).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		return intent.getComponent().getShortClassName() + " " + intent.getStringExtra("title");
	}

	@Test
	public void accountSwitchesAndPages() {
		SettingActivity settings = settings();
		assertEquals("Alice " + Host.app().getString(R.string.user_state_online),
				((TextView) settings.findViewById(R.id.account_state_tv)).getText().toString());
		assertTrue(checked(settings, R.id.sound_remind_cb) && checked(settings, R.id.vibration_remind_cb));
		settings.findViewById(R.id.sound_remind_cb).performClick();
		settings.findViewById(R.id.vibration_remind_cb).performClick();
		// Every settings() call builds a new screen, so these unchecked boxes come from what was
		// saved, not from the widgets just tapped.
		assertFalse(checked(settings(), R.id.sound_remind_cb) || checked(settings(), R.id.vibration_remind_cb));
		Host.app().setUserId(1002);
		// After the switch to user 1002 both boxes are checked again, showing the switches are
		// kept per user and default to on.
		assertTrue(checked(settings(), R.id.sound_remind_cb) && checked(settings(), R.id.vibration_remind_cb));

		assertEquals(".activity.WebViewActivity " + settings.getString(R.string.setting_help_tip), opened(settings, R.id.ly_help));
		assertEquals(".activity.WebViewActivity " + settings.getString(R.string.setting_feedback_tip), opened(settings, R.id.ly_feedback));
		assertEquals("." + "activity." + AboutActivity.class.getSimpleName() + " null", opened(settings, R.id.ly_about));
		assertEquals(".activity." + FrequentActivity.class.getSimpleName() + " null", opened(settings, R.id.ly_frequent));
	}

	@Test
	public void logOutSignsOutAndClearsTheApp() throws Exception {
		// The session ID is read before logout so it can be tried against the server afterwards.
		String session = CommandDispatchClient.getCommandDispatchClient().getSession().getSessionid();
		SettingActivity settings = settings();
		settings.findViewById(R.id.exit_btn).performClick();
		// The exit button only opens a confirm popup; the logout starts with its OK button.
		shadowOf(Host.app()).getLatestPopupWindow().getContentView().findViewById(R.id.ok_btn).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());

		// Part of the logout runs in the background, so the test waits for the clerk ID to drop to
		// 0 before checking the managers.
		Host.waitFor(() -> 0 == Host.app().getClerkId());
		assertNull(ClerkManager.getClerkManager().getMyClerk());
		assertFalse(CommandDispatchClient.getCommandDispatchClient().isLogined());
		assertTrue(VisitorManager.getVisitorManager().getmVisitors().isEmpty());
		assertEquals(0, Host.app().getUserId());
		// A pulse sent with the old session gets an "err":2 answer from the server.
		assertTrue(StringUtils.toConvertString(ApiClient.pulse(Host.app(), 1001, session)).contains("\"err\":2"));
	}
}
