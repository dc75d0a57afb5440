package com.ixvelio.kf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvelio.kf.activity.CustomerActivity;
import com.ixvelio.kf.activity.LoginActivity;
import com.ixvelio.kf.activity.WebViewActivity;
import com.ixvelio.kf.app.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in, its refusals, the update check at login, and the two links. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Host {

	/**
	 * Fills both fields and taps login; checks that run off the main thread have to be awaited by
	 * the caller.
	 */
	private LoginActivity loginWith(String account, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.account_edt)).setText(account);
		((EditText) login.findViewById(R.id.password_edt)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	private static boolean toasted(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginReachesMainAndIsFilledInNextTime() throws Exception {
		loginWith("alice", "alice123");
		// The login request runs in the background, so the test waits until some activity has been
		// started before reading it.
		Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
		assertEquals(CustomerActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		// The password is not stored in plain text, yet the next screen shows "alice123", so the
		// screen turns the stored form back into the typed text.
		assertNotEquals("alice123", AppConfig.getSharedPreferences(Host.app()).getString("password", ""));

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("alice", ((TextView) again.findViewById(R.id.account_edt)).getText().toString());
		assertEquals("alice123", ((TextView) again.findViewById(R.id.password_edt)).getText().toString());
	}

	@Test
	public void eachRefusalShowsItsMessage() throws Exception {
		// Empty fields are checked before any request, so these toasts can be read right away.
		loginWith("", "alice123");
		assertTrue(toasted(Host.app().getString(R.string.login_user_empty_msg)));
		loginWith("alice", "");
		assertTrue(toasted(Host.app().getString(R.string.login_pwd_emtpy)));
		loginWith("alice", "wrong");
		// A refusal from the server is shown after a network round trip, so it is awaited; its
		// text is the fixed prefix followed by the server's reason.
		Host.waitFor(() -> toasted(Host.app().getString(R.string.login_failed_msg) + "wrong password"));

		// With no active network, the login is stopped before any request: only the toast appears
		// and no activity is started.
		shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		loginWith("alice", "alice123");
		assertTrue(toasted(Host.app().getString(R.string.network_not_connected)));
		assertEquals(null, shadowOf(Host.app()).peekNextStartedActivity());
	}

	@Test
	public void newerVersionIsOfferedAtLogin() throws Exception {
		System.setProperty("stub.version", "2");
		Robolectric.buildActivity(LoginActivity.class).setup();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("9.9.9"));
	}

	@Test
	public void linksOpenTheirPages() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forget_password_tv).performClick();
		Intent forget = shadowOf(login).getNextStartedActivity();
		login.findViewById(R.id.contact_clerk_tv).performClick();
		Intent contact = shadowOf(login).getNextStartedActivity();

		assertEquals(WebViewActivity.class.getName(), forget.getComponent().getClassName());
		assertTrue(forget.getStringExtra("url").endsWith("user.php?action=getpwd"));
		assertTrue(contact.getStringExtra("url").contains("/vclient/chat/"));
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, contact).setup().get();
		assertEquals(login.getString(R.string.login_contact_clerk), page.getTitle());
		// The WebView is the only child of the page's content frame, and it must have loaded
		// exactly the URL from the intent.
		assertEquals(contact.getStringExtra("url"), shadowOf((android.webkit.WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
	}
}
