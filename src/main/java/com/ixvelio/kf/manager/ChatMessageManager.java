/*
 * Keeps each visitor's chat messages in memory, keyed by visitor ID, in one lazily created shared
 * instance; messages are appended in arrival order and doLogOut drops every visitor's messages.
 */
package com.ixvelio.kf.manager;

import com.ixvelio.kf.bean.ChatMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageManager {
	private static ChatMessageManager chatMessageManager=null;
	
	//以访客ID为键存放访客的消息
	private Map<Integer,List<ChatMessage>> messageMap = new HashMap<Integer,List<ChatMessage>>();
	
	public static ChatMessageManager getChatMessageManager()
	{
		if(null==chatMessageManager)
		{
			chatMessageManager = new ChatMessageManager();
		}
		return chatMessageManager;
	}
	
	public void addChatMessage(int nId , ChatMessage msg)
	{
		if(messageMap.containsKey(nId))
		{
			messageMap.get(nId).add(msg);
		}else{
			List<ChatMessage> ls = new ArrayList<ChatMessage>();
			ls.add(msg);
			messageMap.put(nId, ls);
		}
	}
	
	public List<ChatMessage> getChatMessage(int nId)
	{
		if(messageMap.containsKey(nId))
		{
			return messageMap.get(nId);
		}else{
			// An unknown ID gets a new empty list stored under it, so a caller holding that list
			// later sees messages that addChatMessage appends.
			List<ChatMessage> ls = new ArrayList<ChatMessage>();
			messageMap.put(nId, ls);
			
			return ls;
		}
	}
	
	public void doLogOut()
	{
		messageMap.clear();
	}
}
