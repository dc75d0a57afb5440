/*
 * One emoji inside a chat message: its character offset in the text, its symbol code, and a
 * built-in flag kept as an int, which msgBuilder sets to 1.
 */
package com.ixvelio.kf.bean;

/**
 * @Title: Emoji.java 
 * @Description: 表情符号
 */
public class Emoji extends Base {
	/**      <f p="22" c="/:868" b="1" />*/
	private int pos;
	private int isBuiltIn;
	private String symol;
	
	public int getPos() {
		return pos;
	}
	public void setPos(int pos) {
		this.pos = pos;
	}
	public int isBuiltIn() {
		return isBuiltIn;
	}
	public void setBuiltIn(int isBuiltIn) {
		this.isBuiltIn = isBuiltIn;
	}
	public String getSymol() {
		return symol;
	}
	public void setSymol(String symol) {
		this.symol = symol;
	}
}
