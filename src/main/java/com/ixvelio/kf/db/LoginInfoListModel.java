/*
 * Reads and writes saved login rows through the shared DBHelper. Each method locks on this model
 * instance, so two separate instances do not serialize each other's calls. loadLastLoginInfo
 * returns the row with the largest lastlogintime, or null. addLoginInfoList inserts a row and
 * updateLoginInfoList rewrites rows by username.
 */
package com.ixvelio.kf.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 登入信息操作
 */
public class LoginInfoListModel {

	/**
	 * A non-static inner class, so outside code creates one through a model instance, as model.new
	 * LoginInfoList().
	 */
	public class LoginInfoList {
		public String account;
		public String password;
		public int lasttime;
	}

	private Context context = null;
	private DBHelper helper = null;

	/**
	 * 构造函数，输入上下文
	 * 
	 * @param context
	 */
	public LoginInfoListModel(Context context) {
		this.context = context;
		helper = DBHelper.getInstance(context);
	}

	/**
	 * 获取最新一次登入信息,若没找到返回null
	 * 
	 * @return
	 */
	public LoginInfoList loadLastLoginInfo() {

		synchronized (this) {
			SQLiteDatabase db = helper.getReadableDatabase();
			if (null == db)
				return null;

			Cursor cursor = db
					.rawQuery(
							"SELECT * FROM LoginInfoList ORDER BY lastlogintime DESC LIMIT 1",
							null);

			cursor.moveToFirst();
			LoginInfoList list = null;
			// An empty table leaves the cursor after the last row, so null is returned.
			if (!cursor.isAfterLast()) {
				list = new LoginInfoList();
				list.account = cursor.getString(cursor
						.getColumnIndex(DBHelper.COLUMN_LOGIN_USER_NAME));
				list.password = cursor.getString(cursor
						.getColumnIndex(DBHelper.COLUMN_LOGIN_PASSWORD));
				list.lasttime = cursor.getInt(cursor
						.getColumnIndex(DBHelper.COLUMN_LOGIN_LAST_TIME));
			}
			cursor.close();
			return list;
		}
	}
	
	/**
	 * 加入用户登入信息
	 * @param list 用户登入信息
	 * @return 成功返回true,失败返回false
	 */
	public boolean addLoginInfoList(LoginInfoList list){
		
		synchronized (this) {
			SQLiteDatabase db = helper.getWritableDatabase();
			if (null == db)
				return false;
			
			// Arguments follow the INSERT's column order: account, password, lasttime. SQL errors
			// from execSQL are thrown, not turned into false.
			db.execSQL(DBHelper.INSERT_LOGIN_INFO_LIST, new Object[]{list.account,list.password, list.lasttime});
		}
		return true;
	}
	
	/**
	 * 更新用户登入信息
	 * @param list 用户登入信息
	 * @return 成功返回true,失败返回false
	 */
	public boolean updateLoginInfoList(LoginInfoList list){
		synchronized (this) {
			SQLiteDatabase db = helper.getWritableDatabase();
			if (null == db)
				return false;
			
			String updateLoginInfoList = "UPDATE LoginInfoList SET password=?,lastlogintime=? WHERE username=?";
			// Updates every row with this username and still returns true when no row matches.
			db.execSQL(updateLoginInfoList, new Object[]{list.password,list.lasttime,list.account});
			
		}
		return true;
	}
}
