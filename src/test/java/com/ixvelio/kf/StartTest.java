/*
 * Follows the start-up path. The splash leads to the guide on the first start. Once the guide has
 * been gone through, the splash leads to login, and after the client is marked logged in it leads
 * to the main screen. Each splash run is a fresh activity, so the results depend on state saved by
 * earlier runs in the same test.
 */
package com.ixvelio.kf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.ixvelio.kf.activity.CustomerActivity;
import com.ixvelio.kf.activity.GuideActivity;
import com.ixvelio.kf.activity.LoginActivity;
import com.ixvelio.kf.activity.WelcomeActivity;
import com.ixvelio.kf.manager.CommandDispatchClient;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The splash leads to the guide once per version, then to login or, when logged in, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends Host {

	private String afterSplash() {
		// A new splash is built every time, so each call sees what the earlier runs saved.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// One second of looper time is enough for the splash's delayed move to the next screen.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void guideOnFirstStartThenLoginOrMain() {
		assertEquals(GuideActivity.class.getName(), afterSplash());
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.phizlayoutpage);
		assertEquals(3, pager.getAdapter().getCount());
		// Moves to the third and last page; every child of the pager that has a click listener is
		// then tapped, and one of them starts the login screen.
		pager.setCurrentItem(2);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).hasOnClickListeners())
				pager.getChildAt(i).performClick();
		Intent login = shadowOf(guide).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		// The guide has been shown for this version now, so the splash goes straight to login.
		assertEquals(LoginActivity.class.getName(), afterSplash());
		// Marking the client as logged in is enough for the splash to pick the main screen.
		CommandDispatchClient.getCommandDispatchClient().setLogined(true);
		assertEquals(CustomerActivity.class.getName(), afterSplash());
	}
}
