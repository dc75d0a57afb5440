/*
 * Common serializable parent that carries a Notice and the UTF-8 charset name the XML parsers here
 * pass to setInput.
 */
package com.ixvelio.kf.bean;

import java.io.Serializable;

/**
 * 基类
 */
public class Base implements Serializable{
	public final static String UTF8 = "UTF-8"; 
	protected Notice notice;
	
	public Notice getNotice() {
		return notice;
	}

	public void setNotice(Notice notice) {
		this.notice = notice;
	}
}
