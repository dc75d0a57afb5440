package com.ixvelio.kf.bean;

/**
 * 常用语, a row of FrequentSetence
 */
public class FrequentSentence extends Base {
	private int id;
	private int cateid;
	private String content;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCateid() {
		return cateid;
	}

	public void setCateid(int cateid) {
		this.cateid = cateid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
