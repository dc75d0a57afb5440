/*
 * Reads and writes settings in a SharedPreferences file named after the logged-in user's id from
 * AppContext, so each user has a separate store.
 */
package com.ixvelio.kf.bean;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvelio.kf.app.AppContext;

public class MySettings {
	/**
	 * The application context must be an AppContext, or the cast throws ClassCastException.
	 */
	public static void setValue(Context context, String key, Object value) {
		AppContext appContext = (AppContext) context
				.getApplicationContext();
		SharedPreferences preference = context.getSharedPreferences(String
				.valueOf(appContext.getUserId()), Context.MODE_PRIVATE); //登录的时候信息保存到用户对应的文件
		SharedPreferences.Editor editor = preference.edit();
		// Only String and Boolean values are written. Any other type leaves the store unchanged,
		// though commit still runs.
		if (value instanceof String)
			editor.putString(key, value.toString());
		else if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		// commit writes synchronously and returns a success flag, which is ignored here.
		editor.commit();
	}
	
	/**
	 * 获取设置内容 
	 * 
	 * @param context
	 * @return
	 */
	public static Object getValue(Context context, String key, String datatype, Object defaultValue) {
		AppContext appContext = (AppContext) context
				.getApplicationContext();
		// datatype must be exactly "String" or "Boolean". Any other value returns an empty string
		// without reading the key.
		SharedPreferences preference = context.getSharedPreferences(String
				.valueOf(appContext.getUserId()), Context.MODE_PRIVATE);
		// defaultValue must be a String for "String" and a Boolean for "Boolean".
		if (datatype.equals("String"))
			return preference.getString(key, (String) defaultValue);
		else if (datatype.equals("Boolean"))
			return preference.getBoolean(key, (Boolean) defaultValue);
		else
			return "";
	}
}
