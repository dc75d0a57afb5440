/*
 * Builds chat messages from two sources. parse reads an XML stream whose m element holds the text
 * in attribute t, and whose f children each describe one emoji by position p, symbol c and
 * built-in flag b. msgBuilder scans typed text for emoji codes and swaps each one for a single
 * space. Both fill the content and the emoji list. That list is created with the object and is
 * only ever appended to. Neither parser sets sendTime, senderID or receivedID, so they stay 0
 * unless a caller sets them.
 */
package com.ixvelio.kf.bean;

import android.util.Xml;

import com.ixvelio.kf.app.AppException;
import com.ixvelio.kf.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * @Title: ChatMessage.java 
 * @Description: 解析客户端的消息
 */
public class ChatMessage extends Base {
	/*<m t="消息内容">
	  			<f p="表情的坐标" c="表情的文本内容" b="是否是系统表情" />
			</m>*/
	
	private int sendTime; //消息发送时间
	private int senderID; //消息发送者
	private int receivedID; //消息接受者
	private String msgContent = null; //消息内容
	public static final String STR_CHAT_RECORD = "m";
	public static final String STR_CHAT_TEXT = "t";
	public static final String STR_OBJECT_POS = "p";
	public static final String STR_OBJECT_SYMBOL = "c";
	public static final String STR_OBJECT_BUILTIN = "b";
	public static final String STR_OBJECT_FACE = "f";
	
	/**
	 * getEmojis hands out this same list, and both parsers add emojis to it through that getter.
	 */
	private List<Emoji> emojis = new ArrayList<Emoji>(); //包含的表情列表
	
	public int getSendTime() {
		return sendTime;
	}

	public void setSendTime(int sendTime) {
		this.sendTime = sendTime;
	}

	public int getSenderID() {
		return senderID;
	}

	public void setSenderID(int senderID) {
		this.senderID = senderID;
	}

	public int getReceivedID() {
		return receivedID;
	}

	public void setReceivedID(int receivedID) {
		this.receivedID = receivedID;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public List<Emoji> getEmojis() {
		return emojis;
	}

	/** 
	 * WEB 客户端发送过来的消息
	 */
	public static ChatMessage parse(InputStream inputStream) throws IOException, AppException {
		// Returns at the first closing m tag, so anything after it is ignored. With no closing m,
		// the loop runs to END_DOCUMENT and returns what it gathered.
		ChatMessage chatMsg = new ChatMessage();
		Emoji emoji = null;
		
		XmlPullParser xmlPullParser = Xml.newPullParser();
		try {
			xmlPullParser.setInput(inputStream, UTF8);
			int evtType = xmlPullParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				// getName is null on events that are not tags, such as text, so each comparison
				// calls equals on the constant.
				String tag = xmlPullParser.getName();
				switch (evtType) {
				case XmlPullParser.START_TAG:
					if (STR_CHAT_RECORD.equals(tag)) {
						if (null != xmlPullParser.getAttributeValue(null, STR_CHAT_TEXT))
							chatMsg.setMsgContent(xmlPullParser.getAttributeValue(null, STR_CHAT_TEXT));
					}
	                if (STR_OBJECT_FACE.equals(tag)) {
	                	// Each f start tag makes one Emoji and adds it at once. Attributes it
	                	// lacks leave their fields at 0 or null.
	                	emoji = new Emoji();
	                    if (null != xmlPullParser.getAttributeValue(null, STR_OBJECT_POS))
	                    	emoji.setPos(StringUtils.toInt(xmlPullParser.getAttributeValue(null, STR_OBJECT_POS), 0));
	                    if (null != xmlPullParser.getAttributeValue(null, STR_OBJECT_SYMBOL))
	                    	emoji.setSymol(xmlPullParser.getAttributeValue(null, STR_OBJECT_SYMBOL));
	                    if (null != xmlPullParser.getAttributeValue(null, STR_OBJECT_BUILTIN))
	                    	emoji.setBuiltIn(StringUtils.toInt(xmlPullParser.getAttributeValue(null, STR_OBJECT_BUILTIN), 0));
	                    chatMsg.getEmojis().add(emoji);
	                }				
					break;
					
				case XmlPullParser.END_TAG:
					if (STR_CHAT_RECORD.equals(tag)) {
						return chatMsg;
					}
					break;
					
				default:
	                break;
				} //end_switch
				evtType = xmlPullParser.next();
			} //end_while
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			// Closed on every path, so the caller must not read the stream again.
			inputStream.close();
		}
		return chatMsg;
	}
	
	/**
	 * @Title: msgBuilder
	 * @Description: 解析用户发送的消息，提取emoji的转义字符，在界面上显示
	 * @param msg
	 * @return
	 */
	public static ChatMessage msgBuilder(String msg)
	{
		Pattern p = null;
		Matcher m = null;
		int counter = 0;
		ChatMessage chatMsg ;
		
		chatMsg = new ChatMessage();
		
		// Matches a slash, a colon, 8, a digit 0-5, then any digit, so /:800 through /:859. Case
		// folding changes nothing for these characters.
		p = Pattern.compile("/:8[0-5][0-9]", Pattern.CASE_INSENSITIVE);
		m = p.matcher(msg);
		while (m.find()) {
			Emoji emoji = new Emoji();
			int pos = m.start();
			emoji.setSymol(m.group());
			// Each earlier code of five characters became one space, so the offset drops four for
			// each. In "hi/:801/:802" the second code starts at 7, so 7 - 4 = 3, its placeholder.
			emoji.setPos(pos - counter * 4);
			emoji.setBuiltIn(1); //暂时都是本地表情
			chatMsg.getEmojis().add(emoji);
			// Counts the codes already seen, which the position shift above needs.
			counter ++;
		}
		// Uses the same pattern as the scan, so each code becomes exactly one space and the stored
		// positions point at those spaces.
		chatMsg.setMsgContent(msg.replaceAll("/:8[0-5][0-9]", " "));

		return chatMsg;
	}
}
