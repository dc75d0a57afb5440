/*
 * Plain holder for one command: its id, sender and receiver ids, name, time as an int, content and
 * type. The static strings give the command names for an incoming text message, a session opening,
 * a status notice, a session closing and a repeated sign-in. No method here compares or checks any
 * field.
 */
package com.ixvelio.kf.bean;

public class Command extends Base {
	/**
	 * These name strings are static but not final, so any code can reassign them.
	 */
	public static String RECEIVED_TEXT_MSG = "TEXTMSG";
	public static String SESSION_OPEN_MSG = "SESSOPEN";
	public static String STATUS_NOTIFY_MSG = "STATUS";
	public static String SESSION_CLOSE_MSG = "SESSCLOS";
	public static String USER_RESIGNIN_MSG = "RESIGNIN";
	
	private int id; 
	private int receiverId; //userId
	private int senderId;
	private String commandName; 
	private int commandTime;

	private String content;
	private String type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(int receiverId) {
		this.receiverId = receiverId;
	}

	public int getSenderId() {
		return senderId;
	}

	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}

	public String getCommandName() {
		return commandName;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	public int getCommandTime() {
		return commandTime;
	}

	public void setCommandTime(int commandTime) {
		this.commandTime = commandTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
