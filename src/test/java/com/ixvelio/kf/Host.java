package com.ixvelio.kf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixvelio.kf.adapter.EmojisGridAdapter;
import com.ixvelio.kf.app.AppConfig;
import com.ixvelio.kf.app.AppContext;
import com.ixvelio.kf.app.AppManager;
import com.ixvelio.kf.db.DBHelper;
import com.ixvelio.kf.manager.ChatMessageManager;
import com.ixvelio.kf.manager.ClerkManager;
import com.ixvelio.kf.manager.CommandDispatchClient;
import com.ixvelio.kf.manager.FrequentSentenceManager;
import com.ixvelio.kf.manager.PluseManager;
import com.ixvelio.kf.manager.VisitorManager;
import com.ixvelio.kf.service.LocalService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Stack;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import vendor.VendorServer;

/** What the tests share: the stand-in server, a fresh app state, and waiting on background work. */
public abstract class Host {

	@Before
	public void startFresh() throws Exception {
		reset();
	}

	@After
	public void stopPolling() throws InterruptedException {
		PluseManager.stopPluse();
		// A screen's own worker threads end, and their answers are handled, inside the test that started them.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getClass().getName().startsWith("com.ixvelio.kf.")));
		shadowOf(Looper.getMainLooper()).idle();
		System.clearProperty("stub.version");
		System.clearProperty("stub.fail");
	}

	/** Starts the stand-in server and clears the app's singletons, which outlive a test in its sandbox. */
	private static void reset() throws Exception {
		VendorServer.start();
		PluseManager.stopPluse();
		Class<?>[] owners = { CommandDispatchClient.class, VisitorManager.class, ChatMessageManager.class,
				ClerkManager.class, FrequentSentenceManager.class, DBHelper.class, EmojisGridAdapter.class,
				AppConfig.class, AppManager.class };
		String[] names = { "commandDispatchClient", "visitorManager", "chatMessageManager", "clerkManager",
				"frequentSentenceManager", "instance", "adapter", "appConfig", "instance" };
		for (int i = 0; i < owners.length; i++)
			set(owners[i], names[i], null);
		set(AppManager.class, "activityStack", new Stack<>());
		set(LocalService.class, "isbackgrounrun", false);
	}

	private static void set(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	public static AppContext app() {
		return (AppContext) RuntimeEnvironment.getApplication();
	}

	/** Logs alice in the way LoginActivity does; polling starts. */
	public static void login() throws Exception {
		assertTrue(app().doUserLogin("alice", "alice123").OK());
	}

	/** Runs the main looper until the condition holds, while background threads work. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Plays a visitor on the stand-in server: do=open|say|close|inbox. */
	public static String visitor(String query) throws Exception {
		try (InputStream in = new URL("https://cc.kefu-service.example/visitor?" + query).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
