package com.ixvelio.kf.bean;

import java.util.ArrayList;
import java.util.List;

public class FrequentSentenceListGroup 
{
	/*
	<group type="0" /> 
	< quicksentence id="0" title="发送满意度评价" type="0" />
	< /group>
	<group type="0" title="自定义术语">
	< /group>
	<group type="1" title="使用流程">
	< quicksentence id="0" title="如何做买卖？" type="0" />
	</group>*/
	
	public static final int OPERATER_GROUP = 0; //分类的组节点
	public static final int SENTENCE_GROUP = 1; //快捷语句的组节点
	private int groupType = SENTENCE_GROUP; //节点属性 0.分组
	private int id=0;
	private String title;
	/**
	 * Counts only children whose item type is not 0, so it can differ from childs.size().
	 */
	private int childCount = 0;
	private List<FrequentSentenceListItem> childs = new ArrayList<>();
	
	public int getGroupType() {
		return groupType;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}
	
	public List<FrequentSentenceListItem> getChilds() {
		return childs;
	}	
	
	public int getChildCount() {
		return childCount;
	}
	
	public FrequentSentenceListGroup(int nType)
	{
		this.groupType = nType;
	}

	/**
	 * index must be between 0 and childs.size(). The count is updated before the insert is tried.
	 */
	private void addChild(int index, FrequentSentenceListItem child) {
		// 类型为 0 的子节点不计入数量
		if(child.getItemType() != 0)
			childCount += 1;
		childs.add(index, child);
	}
	
	public void addChildInLast(FrequentSentenceListItem child) {
		addChild(childs.size(), child);
	}
	
	public void addChildInFirst(FrequentSentenceListItem child) {
		addChild(0, child);
	}

	/**
	 * The count drops only when child was in the list.
	 */
	public void removeChild(FrequentSentenceListItem child) {
		if(childs.remove(child) && child.getItemType() != 0)
			childCount -= 1;
	}
}
