/*
 * Integer constants in separate groups: request outcomes, server error reasons, message date
 * markers and broadcast codes. The same numbers appear in several groups, so a value means
 * something only within its own group.
 */
package com.ixvelio.kf.bean;

public class StateCode {
    public static final int OK = 1;
    public static final int FAILED = 0;
    public static final int EXCEPTION = -1;
	/**
	 * The token, session and repeat-login errors call for a new login, per their notes. Busy and
	 * network errors do not.
	 */
	public static final int ERR_SERVER_TOKEN = 1; //token 错误，需要重新登录
	public static final int ERR_SERVER_SESSION = 2; //session 错误，需要重新登录
	public static final int ERR_SERVER_RESIGN = 3; //重复登录了，被服务器踢了, 需要重新登录
	public static final int ERR_SERVER_BUSY = 4; //服务器忙 
	public static final int ERR_SERVER_NETWORK = 5; //网络堵塞
	
	public static final int MSG_DATE_OLD = 1;
	public static final int MSG_DATE_NOW = 2;
	
	public static final int BROADCAST_CODE_UI_RESUME = 1;
	public static final int BROADCAST_CODE_EXIT_APP = 2;
	public static final int BROADCAST_CODE_SESSION_OPEN = 20;
	public static final int BROADCAST_CODE_SESSION_CLOSE = 21;
	public static final int BROADCAST_CODE_STATUS_CHANGED = 22;
	public static final int BROADCAST_CODE_VISITOR_CHANGED = 23;
	public static final int BROADCAST_CODE_MESSAGE_RECEIVED = 24;
}
