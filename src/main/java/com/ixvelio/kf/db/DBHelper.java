/*
 * Owns the app's SQLite file and the SQL text for its three tables: saved logins, phrase
 * categories and phrases. Android calls onCreate on first open, and onUpgrade or onDowngrade when
 * the stored version differs from DATABASE_VERSION. Both of those drop all three tables and
 * recreate them, so any version change erases saved logins and phrases. getInstance hands out one
 * shared helper. Model classes such as LoginInfoListModel run the public INSERT strings with bound
 * arguments in the column order each string lists. queryLastInsertId reads SQLite's
 * last_insert_rowid on the helper's connection.
 */
package com.ixvelio.kf.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 数据库帮助类，里面对数据库进行了创建，分别创建了登入信息表和快捷短语的分类表和短语表 另外还添加了部份工具代码，主要是获取最后的插入的ID号和表更名的代码
 * 
 * 快捷短语分类表（FrequentCategory）
 * <id主健、自增量>、<userid申请快捷短语用户的ID，主要用于区分不同登入用户> [INTEGER NOT NULL ]
 * <title快捷短语分类的名称>[VARCHAR(250)默认空字符串]
 * 
 * 快捷短语表（FrequentSetence）
 * <id主健、自增量>、<cateid快捷短语分类的ID> [INTEGER NOT NULL]、<content短语内容]>[TEXT]
 */
public class DBHelper extends SQLiteOpenHelper {

	/** 登入信息表表名 COLUMN_ID 主键 自增量 */
	public static final String TABLE_LOGIN_INFO_LIST = "LoginInfoList";
	/**
	 * Every table uses this same primary-key column name.
	 */
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_LOGIN_USER_NAME = "username";
	public static final String COLUMN_LOGIN_PASSWORD = "password";
	public static final String COLUMN_LOGIN_LAST_TIME = "lastlogintime";

	/** 以下为快捷短语部份 */
	/** 临时表的后缀，用来做更名使用 */
	public static final String TEMP_SUFFIX = "_temp_suffix";
	/** 短语的分类表的表名 */
	public static final String TABLE_FREQUENT_CATEGORY = "FrequentCategory";
	/**
	 * 短语的分类表的用户ID列名（<userid申请快捷短语用户的ID，主要用于区分不同登入用户> [INTEGER
	 * NOT NULL ]）
	 * */
	public static final String COLUMN_CATEGORY_USER_ID = "userid";
	/**
	 * 短语的分类表的标题列名（<title快捷短语分类的名称>[VARCHAR(250)默认空字符串]）
	 * */
	public static final String COLUMN_CATEGORY_TITLE = "title";
	/** 短语的分类表建表语句,如果不存在就创建，不然就忽略 COLUMN_ID 主键 自增量 */
	public static final String CREATE_FREQUENT_CATEGORY = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_FREQUENT_CATEGORY
			+ " ("
			+ COLUMN_ID
			+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_CATEGORY_USER_ID
			+ " INTEGER NOT NULL, "
			+ COLUMN_CATEGORY_TITLE + " VARCHAR(250) NOT NULL DEFAULT \"\")";
	/** 短语的分类表删除表语句 */
	public static final String DROP_FREQUENT_CATEGORY = "DROP TABLE IF EXISTS "
			+ TABLE_FREQUENT_CATEGORY;
	/** 短语的分类表加入新短语类型语句 */
	public static final String INSERT_FREQUENT_CATEGORY = "INSERT INTO "
			+ TABLE_FREQUENT_CATEGORY + "(`" + COLUMN_CATEGORY_TITLE + "`, `"
			+ COLUMN_CATEGORY_USER_ID + "`)  VALUES( ?, ? )";

	/** 快捷短语表名 COLUMN_ID 主键 自增量 */
	public static final String TABLE_FREQUENT_SETENCE = "FrequentSetence";
	/**
	 * 快捷短语表的快捷短语对应的分类表的ID（<cateid快捷短语分类的ID> [INTEGER NOT
	 * NULL]、）
	 */
	public static final String COLUMN_SETENCE_CATE_ID = "cateid";
	/** 快捷短语表的快捷短语内容（<content短语内容]>[TEXT]） */
	public static final String COLUMN_SETENCE_CONTENT = "content";
	/** 快捷短语表创建语句 COLUMN_ID 主键 自增量 */
	public static final String CREATE_FREQUENT_SETENCE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_FREQUENT_SETENCE
			+ " ("
			+ COLUMN_ID
			+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_SETENCE_CATE_ID
			+ " INTEGER NOT NULL, "
			+ COLUMN_SETENCE_CONTENT + " TEXT NOT NULL)";
	/** 快捷短语表删除语句 */
	public static final String DROP_FREQUENT_SETENCE = "DROP TABLE IF EXISTS "
			+ TABLE_FREQUENT_SETENCE;
	/** 快捷短语表插入新的快捷短语语句 */
	public static final String INSERT_FREQUENT_SETENCE = "INSERT INTO "
			+ TABLE_FREQUENT_SETENCE + "(`" + COLUMN_SETENCE_CONTENT + "`, `"
			+ COLUMN_SETENCE_CATE_ID + "`)  VALUES( ?, ? )";

	/** 登入相关的SQL语句 */
	public static final String CREATE_LOGIN_INFO_LIST = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_LOGIN_INFO_LIST
			+ " ("
			+ COLUMN_ID
			+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_LOGIN_USER_NAME
			+ " VARCHAR(50) NOT NULL, "
			+ COLUMN_LOGIN_PASSWORD
			+ " VARCHAR(33) NOT NULL, "
			+ COLUMN_LOGIN_LAST_TIME
			+ " INTEGER DEFAULT 0)";
	/**
	 * Used by onUpgrade, which rebuilds the table empty.
	 */
	public static final String DROP_LOGIN_INFO_LIST = "DROP TABLE IF EXISTS "
			+ TABLE_LOGIN_INFO_LIST;
	/**
	 * Arguments must be bound as username, password, lastlogintime, matching the placeholders
	 * here.
	 */
	public static final String INSERT_LOGIN_INFO_LIST = "INSERT INTO "
			+ TABLE_LOGIN_INFO_LIST
			+ "(`"
			+ COLUMN_LOGIN_USER_NAME
			+ "`, `"
			+ COLUMN_LOGIN_PASSWORD
			+ "`, `"
			+ COLUMN_LOGIN_LAST_TIME + "`)  VALUES(?, ?, ?)";

	/** 打印出数据库详细信息的标签名 */
	private static final String DBTAG = "DBHelper";

	/** 数据库名 */
	private static final String DATABASE_NAME = "qykefu.db";

	/** 当前数据库的版本 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Created lazily on the first getInstance call and kept afterwards, so the Context from that
	 * first call is the one the helper keeps.
	 */
	private static DBHelper instance = null;

	/**
	 * 获取单例
	 * */
	public static DBHelper getInstance(Context context) {
		if (null == instance) {
			instance = new DBHelper(context);
		}
		return instance;
	}

	/**
	 * @param context
	 */
	public DBHelper(Context context) {
		// A null CursorFactory gives default cursors. The version passed here decides whether
		// onCreate, onUpgrade or onDowngrade runs when the database is first opened.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 获取数据库的版本号
	 * */
	public static int getVersion() {
		// Returns the compiled-in constant, not the version stored in an opened database file.
		return DATABASE_VERSION;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite
	 * .SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(DBTAG, "OnCreate");
		// IF NOT EXISTS keeps these statements harmless when onUpgrade calls onCreate again.
		db.execSQL(CREATE_LOGIN_INFO_LIST);
		db.execSQL(CREATE_FREQUENT_CATEGORY);
		db.execSQL(CREATE_FREQUENT_SETENCE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite
	 * .SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(DBTAG, "onUpgrade");
		// Dropping all tables loses every saved row; only the empty schema comes back through
		// onCreate below.
		db.execSQL(DROP_LOGIN_INFO_LIST);
		db.execSQL(DROP_FREQUENT_SETENCE);
		db.execSQL(DROP_FREQUENT_CATEGORY);
		onCreate(db);
	}

	/**
	 * 给表改名
	 * 
	 * @param oldTableName
	 * @return
	 */
	private String getAlterTableSQL(String oldTableName) {
		// With "FrequentCategory" this yields "ALTER TABLE FrequentCategory RENAME TO
		// FrequentCategory_temp_suffix".
		StringBuilder builder = new StringBuilder();
		builder.append("ALTER TABLE ").append(oldTableName).append(" RENAME TO ")
				.append(oldTableName).append(TEMP_SUFFIX);
		return builder.toString();
	}

	/**
	 * 构建删除表的语句
	 * 
	 * @param tableName
	 * @return
	 */
	private String getDropTableSQL(String tableName) {
		// With "LoginInfoList" this yields "DROP TABLE IF EXISTS LoginInfoList".
		StringBuilder builder = new StringBuilder();
		builder.append("DROP TABLE IF EXISTS ").append(tableName);

		return builder.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onOpen(android.database.sqlite
	 * .SQLiteDatabase)
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		Log.i(DBTAG, "onOpen DB");
		super.onOpen(db);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onDowngrade(android.database
	 * .sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(DBTAG, "onDowngrade DB");
		// A downgrade gets the same drop-and-rebuild as an upgrade, so it also ends with empty
		// tables.
		onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * 返回上一次插入信息的ID
	 * 
	 * @param tableName
	 * @return
	 */
	public int queryLastInsertId(String tableName) {
		// Stays 0 when the table is empty, the query fails, or no insert has happened on this
		// connection.
		int lastMsgId = 0;

		Cursor c = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			StringBuilder builder = new StringBuilder();
			// last_insert_rowid() is the rowid of the latest insert on this connection in any
			// table. FROM tableName only repeats it once per row, so a table with three rows
			// returns three identical rows and an empty table returns none.
			builder.append("SELECT last_insert_rowid() FROM ")
					.append(tableName);
			c = db.rawQuery(builder.toString(), null);
			if (c.moveToFirst()) {
				lastMsgId = c.getInt(0);
			}

		} catch (SQLException e) {
			// Errors are printed and the method falls back to 0 instead of throwing.
			e.printStackTrace();
		} finally {
			// Closed in finally so the cursor is released even when rawQuery or getInt fails.
			if (null != c)
				c.close();
		}

		return lastMsgId;
	}

}
