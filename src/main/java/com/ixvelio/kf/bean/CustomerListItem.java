package com.ixvelio.kf.bean;

import com.ixvelio.kf.manager.ChatMessageManager;

import java.util.List;

/**
 * 访客列表的一项, filled from a Visitor and its last message in ChatMessageManager
 */
public class CustomerListItem {
	private int visitorId;
	private int status;
	private String name;
	private int unRead;
	private String district;
	private String referece;
	private String keyword;
	private int enterTime;
	private ChatMessage lastMessage;

	public CustomerListItem(Visitor visitor, int unRead) {
		this.visitorId = visitor.getVisitorID();
		this.status = visitor.getStatus();
		this.name = visitor.getName();
		this.unRead = unRead;
		this.district = visitor.getDistrict();
		this.referece = visitor.getReferece();
		this.keyword = visitor.getKeyword();
		this.enterTime = visitor.getEnterTime();
		List<ChatMessage> messages = ChatMessageManager.getChatMessageManager().getChatMessage(visitorId);
		this.lastMessage = messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public int getVisitorId() {
		return visitorId;
	}

	public int getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}

	public int getUnRead() {
		return unRead;
	}

	public String getDistrict() {
		return district;
	}

	public String getReferece() {
		return referece;
	}

	public String getKeyword() {
		return keyword;
	}

	public int getEnterTime() {
		return enterTime;
	}

	public ChatMessage getLastMessage() {
		return lastMessage;
	}
}
