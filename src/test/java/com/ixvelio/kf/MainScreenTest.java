package com.ixvelio.kf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvelio.kf.activity.ChatActivity;
import com.ixvelio.kf.activity.CustomerActivity;
import com.ixvelio.kf.activity.SettingActivity;
import com.ixvelio.kf.bean.CustomerListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The visitor list kept current by polling, and a reply that reaches the visitor. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Host {

	@Before
	public void logIn() throws Exception {
		login();
	}

	/** The row of visitor 25001 in the group, or null. */
	private static View row(ExpandableListView list, int group) {
		// Looks the row up by visitor ID rather than by index, so another visitor in the same
		// group does not change which row is checked.
		for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(group); i++)
			if (((CustomerListItem) list.getExpandableListAdapter().getChild(group, i)).getVisitorId() == 25001)
				return list.getExpandableListAdapter().getChildView(group, i, false, null, list);
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void visitorSessionMessageReplyAndClose() throws Exception {
		CustomerActivity main = Robolectric.buildActivity(CustomerActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.customer_lv);
		Host.visitor("do=open&id=25001");
		Host.visitor("do=say&id=25001&text=Hello%20there");
		// Polling fills the list, so the wait checks both that the row exists and that it already
		// shows the latest message.
		Host.waitFor(() -> row(list, 0) != null && text(row(list, 0), R.id.visitor_message_tv).equals("Hello there"));
		View row = row(list, 0);
		assertEquals("Zhang Wei", text(row, R.id.visitor_name_tv));
		assertEquals("1", text(row, R.id.visitor_unread_tv));
		assertEquals(View.VISIBLE, row.findViewById(R.id.visitor_unread_tv).getVisibility());
		assertEquals("Beijing | http://search.example.com/?q=bulk+tea | bulk tea", text(row, R.id.visitor_from_title_tv));

		// The click uses child 0 of group 0, which assumes visitor 25001 is the first child there.
		list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		Intent chat = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		ChatActivity chatActivity = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
		ListView log = (ListView) chatActivity.findViewById(R.id.chat_log_lv);
		assertEquals(1, log.getAdapter().getCount());
		assertEquals("Hello there", text(log.getAdapter().getView(0, null, log), R.id.msgtext_tv));

		((EditText) chatActivity.findViewById(R.id.inputtext_et)).setText("How can I help?");
		chatActivity.findViewById(R.id.send_btn).performClick();
		Host.waitFor(() -> {
			try {
				return Host.visitor("do=inbox&id=25001").contains("msg\t<m t=\"How can I help?\"></m>");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		chatActivity.findViewById(R.id.back_btn).performClick();
		// The chat's result is handed back by hand, and the list then redraws the row without its
		// unread count.
		shadowOf(main).receiveResult(chat, shadowOf(chatActivity).getResultCode(), null);
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.visitor_unread_tv).getVisibility());

		Host.visitor("do=close&id=25001");
		// After the close, the visitor shows up in group 2 and is no longer found in group 0.
		Host.waitFor(() -> row(list, 2) != null);
		assertEquals(null, row(list, 0));

		main.findViewById(R.id.titlerightbutton).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
