/*
 * Exercises the shared helpers under Robolectric, so Android text spans, string resources and
 * toasts work in a plain JVM; Host supplies the application context. Each test checks one area on
 * its own: cipher round trips and key sensitivity, a chat message surviving its own XML, emoji
 * placeholders turned into image spans, and AppException kinds mapped to distinct toast texts.
 */
package com.ixvelio.kf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;

import com.ixvelio.kf.app.AppException;
import com.ixvelio.kf.bean.ChatMessage;
import com.ixvelio.kf.bean.Emoji;
import com.ixvelio.kf.utils.CyptoUtils;
import com.ixvelio.kf.utils.MsgHelper;
import com.ixvelio.kf.utils.StringUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules the app rests on: the ciphers, the message XML, emoji rendering, error messages. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest extends Host {

	@Test
	public void ciphersRoundTrip() throws Exception {
		String text = "login 登录 <a&b> \"q\"";
		// With true, authentication encodes into lowercase hex; with false, it decodes. The third
		// argument acts as a key, because a different one changes the output.
		String encoded = CyptoUtils.authentication(text, true, "");
		assertTrue(encoded.matches("[0-9a-f]+"));
		assertEquals(text, CyptoUtils.authentication(encoded, false, ""));
		assertNotEquals(encoded, CyptoUtils.authentication(text, true, "other key"));
		assertNotEquals(CyptoUtils.getDataSign("myactionlogin"), CyptoUtils.getDataSign("myactionlogout"));
		assertEquals("e10adc3949ba59abbe56e057f20f883e", CyptoUtils.MD5("123456"));

		String saved = CyptoUtils.AESEncrypt("s3cret 密码", "AES_KEY_PLACEHOLDER");
		// Two encryptions of the same text differ, so AESEncrypt must not be deterministic, yet
		// both still decrypt.
		assertNotEquals(saved, CyptoUtils.AESEncrypt("s3cret 密码", "AES_KEY_PLACEHOLDER"));
		assertEquals("s3cret 密码", CyptoUtils.AESDecrypt(saved, "AES_KEY_PLACEHOLDER"));
		// A wrong key must raise GeneralSecurityException instead of returning garbage text.
		assertThrows(GeneralSecurityException.class, () -> CyptoUtils.AESDecrypt(saved, "another key"));
		assertThrows(Exception.class, () -> CyptoUtils.AESDecrypt("", "AES_KEY_PLACEHOLDER"));
	}

	@Test
	public void messageXmlReadsBack() throws IOException, AppException {
		// The content mixes XML-special characters, a quote, a newline and two emoji codes, so the
		// round trip covers escaping as well as emoji extraction.
		ChatMessage sent = ChatMessage.msgBuilder("a<b & \"c\"\n/:801 d/:852");
		ChatMessage read = ChatMessage.parse(StringUtils.toConvertInputStream(MsgHelper.chatMsgXmlCreator(sent)));
		assertEquals(sent.getMsgContent(), read.getMsgContent());
		assertEquals(2, read.getEmojis().size());
		for (int i = 0; i < 2; i++) {
			Emoji emoji = read.getEmojis().get(i);
			// The 1 is boxed as an Integer, so isBuiltIn must return the int 1 for the arrays to
			// be equal.
			assertArrayEquals(new Object[] { sent.getEmojis().get(i).getPos(), sent.getEmojis().get(i).getSymol(), 1 },
					new Object[] { emoji.getPos(), emoji.getSymol(), emoji.isBuiltIn() });
		}
	}

	@Test
	public void emojisAreDrawnOnTheirPlaceholders() {
		Spanned shown = (Spanned) MsgHelper.convertChatMsg(Host.app(), ChatMessage.msgBuilder("hi/:801/:852!"));
		// Each emoji code becomes one character: "hi" fills indexes 0-1, the emojis take 2 and 3,
		// and "!" is at 4.
		assertEquals("hi  !", shown.toString());
		ImageSpan[] spans = shown.getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(2, spans.length);
		int[] ends = { shown.getSpanEnd(spans[0]), shown.getSpanEnd(spans[1]) };
		// getSpans promises no order, so the ends are sorted before comparing.
		Arrays.sort(ends);
		assertArrayEquals(new int[] { 3, 4 }, ends);
		assertEquals(2, ends[0] - shown.getSpanStart(spans[0]) + ends[1] - shown.getSpanStart(spans[1]));
		assertEquals("", MsgHelper.convertChatMsg(Host.app(), null).toString());
	}

	@Test
	public void errorKindsGiveTheirOwnMessages() {
		AppException.http(404).makeToast(Host.app());
		assertEquals(Host.app().getString(R.string.http_status_code_error, 404), ShadowToast.getTextOfLatestToast());
		AppException.http(new IOException()).makeToast(Host.app());
		assertEquals(Host.app().getString(R.string.http_exception_error), ShadowToast.getTextOfLatestToast());
		AppException.network(new IOException()).makeToast(Host.app());
		assertEquals(Host.app().getString(R.string.network_exception_error), ShadowToast.getTextOfLatestToast());
	}
}
