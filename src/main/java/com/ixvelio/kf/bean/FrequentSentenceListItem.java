package com.ixvelio.kf.bean;

/**
 * 常用语列表的子项: type 0 is the add-phrase row, type 1 a phrase
 */
public class FrequentSentenceListItem {
	private int itemType;
	private int id = -1;
	private int groupId = -1;
	private String content = "";

	public FrequentSentenceListItem(int nType) {
		this.itemType = nType;
	}

	public int getItemType() {
		return itemType;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
