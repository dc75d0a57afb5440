/*
 * Builds the server endpoints the client calls from scheme, host constant, slash and path, so
 * changing one host constant moves every endpoint on it.
 */
package com.ixvelio.kf.utils;

/**
 * 接口URL实体类
 *
 */
public class URLs {

	
	private final static String URL_SPLITTER = "/";
	private final static String URL_UNDERLINE = "_";
	public static final String HTTP = "http://";
	public static final String HTTPS = "https://";
	public static final String APIHOST = "desk.example/api"; 
	public static final String HOST = "desk.example/mobileclient"; 
	public static final String WECHATHOST = "desk.example/kf";

	/**
	 * These three endpoints are put together once at class load from the host constants above.
	 */
	public final static String UER_API_ENTRY_URL = HTTPS + APIHOST + URL_SPLITTER + "api.action.php";
	public final static String MOBILE_PROXY_URL = HTTPS + HOST + URL_SPLITTER + "index.php";
	public final static String WECHAT_SEND_MSG_URL = HTTPS + WECHATHOST + URL_SPLITTER + "wechat/client.php";	
	/**
	 * The help and contact pages carry the same address, with query strings fixed in the text.
	 */
	public final static String SETTING_HELP_URL = HTTP + "desk.example" + URL_SPLITTER + "vclient/chat/?websiteid=7987&groupid=24573&clienturl=http%3A%2F%2Fwww.vendor.example%2Fkf%2F";
	public final static String SETTING_FEEDBACK_URL = HTTP + "desk.example" + URL_SPLITTER + "feedback/feedback_add.php?product_id=2";
	public final static String CONTACT_CLERK_URL = HTTP + "desk.example" + URL_SPLITTER + "vclient/chat/?websiteid=7987&groupid=24573&clienturl=http%3A%2F%2Fwww.vendor.example%2Fkf%2F";
	public final static String FORGET_PASSWORD_URL = HTTP + "desk.example" + URL_SPLITTER + "user.php?action=getpwd";
}
