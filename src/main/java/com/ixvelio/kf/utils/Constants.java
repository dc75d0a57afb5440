/*
 * Holds the broadcast action and permission names; LocalService registers its receiver with the
 * first pair.
 */
package com.ixvelio.kf.utils;

public class Constants {
	public static String ACTION_LOCAL_SERVICE = "com.ixvelio.kf.LOCALSERVICE";
	public static String PERMISSION_LOCAL_SERVICE = "com.ixvelio.kf.permission.LOCALSERVICE";
	public static String ACTION_LOGIN = "com.ixvelio.kf.LOGIN";
	public static String ACTION_MSG_RUN = "com.ixvelio.kf.MSGRUN";
	public static String ACTION_MSG_RECEIVED = "com.ixvelio.kf.MSG_RECEIVED";	
}
