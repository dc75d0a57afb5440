package com.ixvelio.kf.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 常用语分类, a row of FrequentCategory with its phrases
 */
public class FrequentCategory extends Base {
	private int id;
	private int userid;
	private String title;
	private List<FrequentSentence> sentens = new ArrayList<FrequentSentence>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<FrequentSentence> getSentens() {
		return sentens;
	}
}
