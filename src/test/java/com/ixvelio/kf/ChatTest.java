package com.ixvelio.kf;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvelio.kf.activity.ChatActivity;
import com.ixvelio.kf.manager.FrequentSentenceManager;
import com.ixvelio.kf.manager.VisitorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat screen with a visitor. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends Host {

	@Before
	public void logIn() throws Exception {
		login();
	}

	/** Opens visitor id's session, waits until the app has the visitor, and opens the chat. */
	static ChatActivity chatWith(int id, String says) throws Exception {
		return chat(id, says).get();
	}

	/**
	 * Returns the controller rather than the activity so a test can call recreate(); a null says
	 * skips the "say" step, leaving the visitor with no message.
	 */
	static ActivityController<ChatActivity> chat(int id, String says) throws Exception {
		Host.visitor("do=open&id=" + id);
		if (null != says)
			Host.visitor("do=say&id=" + id + "&text=" + says);
		// Existence alone isn't enough; the screen is built only once the visitor entry also
		// carries a website ID above zero, so its details are already in place.
		Host.waitFor(() -> VisitorManager.getVisitorManager().isExists(id)
				&& VisitorManager.getVisitorManager().getVisitor(id).getWebsiteID() > 0);
		Intent intent = new Intent(Host.app(), ChatActivity.class).putExtra("visitor_id", id);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Turns the checked exception of the HTTP call into an AssertionError, because the
	 * BooleanSupplier given to waitFor cannot throw checked exceptions.
	 */
	private static boolean inbox(int id, String line) {
		try {
			return Host.visitor("do=inbox&id=" + id).contains(line);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void detailsHistoryAndEmptyMessage() throws Exception {
		// recreate() destroys and rebuilds the activity, so the single "hi" entry awaited below
		// must be restored into the new screen's log.
		ChatActivity chat = chat(25003, "hi").recreate().get();
		View screen = chat.getWindow().getDecorView();
		ListView log = (ListView) chat.findViewById(R.id.chat_log_lv);
		Host.waitFor(() -> log.getAdapter().getCount() == 1);
		assertEquals("李娜", text(screen, R.id.chat_title_tv));
		assertEquals("Shanghai | " + chat.getString(R.string.direct_input_tip), text(screen, R.id.chat_visitor_from_tv));
		assertEquals("198.51.100.4", text(screen, R.id.ip_tv));
		assertEquals(String.format(chat.getString(R.string.talk_count_fromat), 2, 1), text(screen, R.id.talk_count_tv));
		assertEquals("Home", text(screen, R.id.browing_tv));

		// With the input left empty, the send tap only shows a toast; the log count stays at 1.
		chat.findViewById(R.id.send_btn).performClick();
		assertEquals(chat.getString(R.string.chat_send_empty_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(1, log.getAdapter().getCount());
	}

	@Test
	public void serverOutagesLoseNoMessage() throws Exception {
		// The visitor's message is kept though the identity call fails.
		System.setProperty("stub.fail", "valter");
		// The failure flag is set before the session opens, so the failing call happens while the
		// visitor arrives, yet the "hello" still reaches the log.
		ChatActivity chat = chatWith(25001, "hello");
		ListView log = (ListView) chat.findViewById(R.id.chat_log_lv);
		Host.waitFor(() -> log.getAdapter().getCount() == 1);

		// A message the server can't take is told as not sent.
		System.setProperty("stub.fail", "msg");
		((EditText) chat.findViewById(R.id.inputtext_et)).setText("Hello back");
		// Sending runs off the main thread, so the failure toast is awaited rather than checked
		// right after the tap.
		chat.findViewById(R.id.send_btn).performClick();
		Host.waitFor(() -> chat.getString(R.string.chat_send_failed_tip).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void weChatVisitorIsAnsweredThroughTheRelay() throws Exception {
		ChatActivity chat = chatWith(25005, null);
		((EditText) chat.findViewById(R.id.inputtext_et)).setText("Hi from the desk");
		chat.findViewById(R.id.send_btn).performClick();
		// The reply shows up in the visitor's inbox with a "wechat" prefix, where an ordinary
		// visitor's reply starts with "msg".
		Host.waitFor(() -> inbox(25005, "wechat\t<m t=\"Hi from the desk\"></m>"));
	}

	@Test
	public void pickedEmojiAndPhraseLandInTheInput() throws Exception {
		// The category and phrase are stored before the chat opens, so the phrase dialog has a
		// group 0 with a child 0 to pick.
		FrequentSentenceManager phrases = FrequentSentenceManager.getFrequentSentenceManager(Host.app());
		phrases.insertCategroy(Host.app().getUserId(), "Greetings");
		phrases.insertSentence(phrases.getLastCategoryInsertID(), "Welcome!");
		ChatActivity chat = chatWith(25002, null);
		EditText input = (EditText) chat.findViewById(R.id.inputtext_et);

		chat.findViewById(R.id.emoji_btn).performClick();
		GridView grid = (GridView) content(ShadowDialog.getLatestDialog());
		assertEquals(52, grid.getAdapter().getCount());
		// Item 2 of the 52-cell grid puts the five characters "/:803" into the input, with one
		// ImageSpan drawing them as a picture.
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		assertEquals("/:803", input.getText().toString());
		assertEquals(1, input.getText().getSpans(0, 5, ImageSpan.class).length);

		chat.findViewById(R.id.sentence_btn).performClick();
		ExpandableListView list = (ExpandableListView) content(ShadowDialog.getLatestDialog());
		list.expandGroup(0);
		// performItemClick takes a flat position, so the packed child position is converted; with
		// group 0 expanded, its child 0 sits at flat position 1.
		list.performItemClick(list.getExpandableListAdapter().getChildView(0, 0, true, null, list),
				list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		// The phrase is appended after the emoji text rather than replacing it.
		assertEquals("/:803Welcome!", input.getText().toString());
	}

	/**
	 * Returns the view the dialog set as its content: the single child of its android.R.id.content
	 * frame.
	 */
	private static View content(Dialog dialog) {
		return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}
}
