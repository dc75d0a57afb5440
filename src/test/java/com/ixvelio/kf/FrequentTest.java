/*
 * Tests the phrase screen, which shows categories as groups and phrases as children and keeps them
 * in SQLite. The helpers tap rows by turning packed group and child positions into flat ones, and
 * pick modify or delete from the row's popup. An editor started for a result is run as a separate
 * activity, and its result is fed back to the list screen. reload makes the manager forget its
 * lists and read the database again, so each check sees what was stored rather than what is in
 * memory. The screen lists categories newest first, while reload returns them in stored order.
 */
package com.ixvelio.kf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.ixvelio.kf.activity.FrequentActivity;
import com.ixvelio.kf.activity.FrequentCategroyEditorActivity;
import com.ixvelio.kf.activity.FrequentSentenceEditorActivity;
import com.ixvelio.kf.bean.FrequentCategory;
import com.ixvelio.kf.bean.FrequentSentenceListGroup;
import com.ixvelio.kf.bean.FrequentSentenceListItem;
import com.ixvelio.kf.db.DBHelper;
import com.ixvelio.kf.manager.FrequentSentenceManager;

import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Phrase categories and phrases, kept in SQLite. */
@RunWith(RobolectricTestRunner.class)
public class FrequentTest extends Host {

	/**
	 * Set fresh in setUp for every test; the adapter is read once there, and every later assertion
	 * reads that same instance.
	 */
	private FrequentActivity phrases;
	private ExpandableListView list;
	private ExpandableListAdapter adapter;

	@Before
	public void setUp() throws Exception {
		login();
		phrases = Robolectric.buildActivity(FrequentActivity.class).setup().get();
		list = (ExpandableListView) phrases.findViewById(R.id.frequent_lv);
		adapter = list.getExpandableListAdapter();
	}

	/**
	 * The last group is the row that adds a category, so addCategory taps group getGroupCount() -
	 * 1; after two categories are added the count is 3.
	 */
	private void clickGroup(int group) {
		list.performItemClick(adapter.getGroupView(group, false, null, list),
				list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
	}

	/**
	 * Calls the long-click listener directly, because performItemClick fires only the ordinary
	 * click.
	 */
	private void longClickGroup(int group) {
		list.getOnItemLongClickListener().onItemLongClick(list, adapter.getGroupView(group, false, null, list),
				list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
	}

	/**
	 * The group is expanded first, since a child of a collapsed group has no flat position in the
	 * list.
	 */
	private void clickChild(int group, int child) {
		list.expandGroup(group);
		list.performItemClick(adapter.getChildView(group, child, false, null, list),
				list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
	}

	/** Taps modify or delete in the popup menu of the row just tapped. */
	private void menu(int button) {
		shadowOf(Host.app()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
	}

	/** Runs the editor the screen started for a result: checks what it shows, types the text, taps finish. */
	private <T extends Activity> void edit(Class<T> editor, int field, String text, Consumer<T> check) {
		// Takes the intent the list screen started for a result, checks that it targets the
		// expected editor, and builds that editor from the same intent so it sees the same extras.
		Intent request = shadowOf(phrases).getNextStartedActivityForResult().intent;
		assertEquals(editor.getName(), request.getComponent().getClassName());
		T screen = Robolectric.buildActivity(editor, request).setup().get();
		check.accept(screen);
		((EditText) screen.findViewById(field)).setText(text);
		screen.findViewById(R.id.finish_tv).performClick();
		// Hands the editor's result code and data back to the list screen, which updates its
		// groups from them.
		shadowOf(phrases).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/**
	 * Runs the editor without checking what it first shows.
	 */
	private <T extends Activity> void edit(Class<T> editor, int field, String text) {
		edit(editor, field, text, screen -> {
		});
	}

	private String title(int group) {
		return ((FrequentSentenceListGroup) adapter.getGroup(group)).getTitle();
	}

	private String phrase(int group, int child) {
		return ((FrequentSentenceListItem) adapter.getChild(group, child)).getContent();
	}

	/** What SQLite holds, read anew as at the next login. */
	private static List<FrequentCategory> reload() {
		FrequentSentenceManager manager = FrequentSentenceManager.getFrequentSentenceManager(Host.app());
		manager.doLogOut();
		manager.loadData(DBHelper.getInstance(Host.app()));
		return manager.getFrequentSentences();
	}

	private void addCategory(String title) {
		clickGroup(adapter.getGroupCount() - 1);
		edit(FrequentCategroyEditorActivity.class, R.id.cate_name_et, title);
	}

	@Test
	public void addRenameAndDeleteCategories() {
		// A title of only spaces is refused with a toast, so no category is added.
		addCategory("  ");
		assertEquals(phrases.getString(R.string.frequent_categroy_empty_tip), ShadowToast.getTextOfLatestToast());
		addCategory("Greetings");
		addCategory("Orders");
		// The newer "Orders" comes first on screen, ahead of "Greetings".
		assertEquals("Orders", title(0));
		assertEquals("Greetings", title(1));

		longClickGroup(1);
		menu(R.id.modify_btn);
		edit(FrequentCategroyEditorActivity.class, R.id.cate_name_et, "Welcome");
		assertEquals("Welcome", title(1));
		// Stored order is the reverse of the screen's, so the renamed category, shown at index 1,
		// is get(0) in storage.
		assertEquals("Welcome", reload().get(0).getTitle());

		longClickGroup(0);
		menu(R.id.delete_btn);
		// Nothing is removed until the confirmation dialog's positive button is tapped and the
		// main looper has run its work; one category row plus the add row remain.
		assertEquals(3, adapter.getGroupCount());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, adapter.getGroupCount());
		assertEquals(1, reload().size());
	}

	@Test
	public void addEditMoveAndDeletePhrases() {
		addCategory("Greetings");
		addCategory("Orders");
		// Group 1 is "Greetings"; tapping its child 0 while it holds no phrase opens the editor
		// for a new one, and a blank phrase is refused there.
		clickChild(1, 0);
		edit(FrequentSentenceEditorActivity.class, R.id.sentence_et, " ");
		assertEquals(phrases.getString(R.string.frequent_sentence_empty_tip), ShadowToast.getTextOfLatestToast());
		clickChild(1, 0);
		edit(FrequentSentenceEditorActivity.class, R.id.sentence_et, "Hello!");
		assertEquals("Hello!", phrase(1, 0));

		// Tapping a row that holds a phrase opens its popup instead of the editor.
		clickChild(1, 0);
		menu(R.id.modify_btn);
		edit(FrequentSentenceEditorActivity.class, R.id.sentence_et, "Hello again!", editor -> {
			assertEquals("Hello!", ((EditText) editor.findViewById(R.id.sentence_et)).getText().toString());
			editor.findViewById(R.id.ly_combox).performClick();
			ListView choices = (ListView) shadowOf(Host.app()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
			// Choice 1 in the category dropdown moves the phrase, which then shows as child 0 of
			// group 0 ("Orders") and is stored under get(1), since storage puts "Greetings" first.
			choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		});
		assertEquals("Hello again!", phrase(0, 0));
		assertEquals(1, adapter.getChildrenCount(1));
		List<FrequentCategory> stored = reload();
		assertEquals("Hello again!", stored.get(1).getSentens().get(0).getContent());
		assertTrue(stored.get(0).getSentens().isEmpty());

		clickChild(0, 0);
		// A touch-down is sent to the screen between the two taps on the same row.
		phrases.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		clickChild(0, 0);
		menu(R.id.delete_btn);
		// After the delete, group 0 keeps one child row, and the stored "Orders" category has no
		// phrases left.
		assertEquals(1, adapter.getChildrenCount(0));
		assertTrue(reload().get(1).getSentens().isEmpty());
	}
}
