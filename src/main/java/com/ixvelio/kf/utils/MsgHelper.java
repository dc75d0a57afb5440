package com.ixvelio.kf.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.ixvelio.kf.bean.ChatMessage;
import com.ixvelio.kf.bean.Emoji;

/**
 * 聊天消息的转换: to the XML text sent to the server, and to the text shown in a list row
 */
public class MsgHelper {

	/**
	 * 生成消息XML: <m t="内容"><f p="位置" c="表情" b="是否系统表情"/></m>, as ChatMessage.parse reads it
	 */
	public static String chatMsgXmlCreator(ChatMessage msg) {
		StringBuilder sb = new StringBuilder("<m t=\"").append(escape(msg.getMsgContent())).append("\">");
		for (Emoji emoji : msg.getEmojis()) {
			sb.append("<f p=\"").append(emoji.getPos()).append("\" c=\"").append(escape(emoji.getSymol()))
					.append("\" b=\"").append(emoji.isBuiltIn()).append("\"/>");
		}
		return sb.append("</m>").toString();
	}

	/**
	 * 消息显示文本: each emoji is drawn over its placeholder, the space at pos that msgBuilder left
	 * for its code.
	 */
	public static CharSequence convertChatMsg(Context context, ChatMessage msg) {
		if (null == msg || null == msg.getMsgContent()) {
			return "";
		}
		SpannableString text = new SpannableString(msg.getMsgContent());
		for (Emoji emoji : msg.getEmojis()) {
			int index = emoji.getPos();
			int imgId = context.getResources().getIdentifier(EmojiHelper.emoji(emoji.getSymol()),
					"drawable", context.getPackageName());
			if (0 < imgId && 0 <= index && index < text.length()) {
				text.setSpan(new ImageSpan(context, imgId), index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return text;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\n", "&#10;");
	}
}
