package com.ixvelio.kf;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvelio.kf.activity.CardActivity;
import com.ixvelio.kf.activity.ChatActivity;
import com.ixvelio.kf.manager.CommandDispatchClient;
import com.ixvelio.kf.manager.VisitorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The visitor card. */
@RunWith(RobolectricTestRunner.class)
public class CardTest extends Host {

	@Before
	public void logIn() throws Exception {
		login();
	}

	private static CardActivity card(String name) {
		Intent intent = new Intent(Host.app(), CardActivity.class).putExtra("visitor_id", 25004);
		CardActivity card = Robolectric.buildActivity(CardActivity.class, intent).setup().get();
		((EditText) card.findViewById(R.id.card_name_et)).setText(name);
		((EditText) card.findViewById(R.id.card_qq_et)).setText("55667788");
		card.findViewById(R.id.finish_tv).performClick();
		return card;
	}

	@Test
	public void savedCardChangesTheVisitorEverywhere() throws Exception {
		ChatActivity chat = ChatTest.chatWith(25004, null);
		String name = "Card " + System.nanoTime();
		card(name);
		Host.waitFor(() -> Host.app().getString(R.string.card_alter_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(name, ((TextView) chat.findViewById(R.id.chat_title_tv)).getText().toString());

		VisitorManager.getVisitorManager().addVisitor(25004);
		Host.app().checkVisitorInfo(25004, CommandDispatchClient.getCommandDispatchClient().getTokenkey());
		assertEquals(name, VisitorManager.getVisitorManager().getVisitor(25004).getName());
		assertEquals("55667788", VisitorManager.getVisitorManager().getVisitor(25004).getQQNumber());
	}

	@Test
	public void emptyNameIsRefused() {
		card("");
		assertEquals(Host.app().getString(R.string.card_info_name_empty_tip), ShadowToast.getTextOfLatestToast());
	}
}
