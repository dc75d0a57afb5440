/*
 * Manages a clerk's canned phrases, categories each holding sentences, cached in memory and stored
 * in two SQLite tables through DBHelper. loadData fills the cache once per login from the current
 * user's categories and then each category's sentences; the insert, update and delete methods
 * write to the database first and then patch the cache to match. The write methods return 0 on
 * success and negative codes when the helper or database is missing or an argument is rejected. A
 * write with no DBHelper set returns -1; doLogOut closes and drops the helper and empties the
 * cache.
 */
package com.ixvelio.kf.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvelio.kf.app.AppContext;
import com.ixvelio.kf.bean.FrequentCategory;
import com.ixvelio.kf.bean.FrequentSentence;
import com.ixvelio.kf.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class FrequentSentenceManager {
	
	private static FrequentSentenceManager frequentSentenceManager = null;
	/**
	 * Categories loaded for the current user, each owning its sentence list; getFrequentSentences
	 * returns this same list, so callers see later changes.
	 */
	private List<FrequentCategory> mFrequentSentences;
	/**
	 * Set once loadData has run and cleared by doLogOut, so the database is read at most once
	 * between logouts unless setbLoaded(false) is called.
	 */
	private boolean bLoaded;
	/**
	 * Used only to reach the application AppContext for the user ID.
	 */
	private Context context;
	private DBHelper dbHelper;
	
	private FrequentSentenceManager(Context context)
	{
		mFrequentSentences = new ArrayList<FrequentCategory>();
		bLoaded = false;
		dbHelper = null;
		this.context = context;
	}
	
	/**
	 * The context passed on the first call is kept; contexts passed on later calls are ignored.
	 */
	public static FrequentSentenceManager getFrequentSentenceManager(Context context)
	{
	
		if(null == frequentSentenceManager)
		{
			frequentSentenceManager = new FrequentSentenceManager(context);
		}
		
		return frequentSentenceManager;
	}
	
	
	public void setDbHelper(DBHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	public boolean isbLoaded() {
		return bLoaded;
	}

	public void setbLoaded(boolean bLoaded) {
		this.bLoaded = bLoaded;
	}

	public List<FrequentCategory> getFrequentSentences() {
		return mFrequentSentences;
	}

	/***
	 * 通过ID 检索常用语分类对象
	 * @param cateId 常用语分类ID
	 * @return
	 */
	public FrequentCategory getFrequentCateById(int cateId)
	{
		// Linear search of the cache; returns null when the ID is not loaded.
		for(FrequentCategory frequentCategory : mFrequentSentences)
		{
			if(frequentCategory.getId() == cateId)
			{
				return frequentCategory;
			}
		}
		
		return null;
	}
	
	/**
	 * A helper passed here is kept only if none is set yet. Categories are read first because each
	 * sentence row looks up its category in the cache. bLoaded is set even when the user has no
	 * categories, so an empty result is not read again.
	 */
	public void loadData(DBHelper dbHelper)
	{
		if(null == this.dbHelper)
		{
			this.dbHelper = dbHelper;
		}
		if(!bLoaded)
		{
			// The cast requires the application context to be the AppContext.
			int userId = ((AppContext)context.getApplicationContext()).getUserId();
			loadCateGoryByUserId(userId);
			
			if(getFrequentSentences().size() > 0)
			{
				for(FrequentCategory frequentCate : getFrequentSentences())
				{
					loadSentencesByCateId(frequentCate.getId());
				}
			}
			
			bLoaded = true;
		}

	}
	
	/**
	 * Returns null when either the category or the sentence within it is not cached.
	 */
	public FrequentSentence getSentenceById(int cateId,int sentenceId)
	{
		if(null != mFrequentSentences)
		{
			for(FrequentCategory frequentCategory : mFrequentSentences)
			{
				if(cateId ==  frequentCategory.getId())
				{
					for(FrequentSentence frequentSentence : frequentCategory.getSentens())
					{
						if(frequentSentence.getId() == sentenceId)
						{
							return frequentSentence;
						}
					}
				}
			}
			return null;
		}else{
			return null;
		}
		
	}
	
	/**
	 * 删除常用语分类及其包含的所有常用语(一个事务里)
	 * @param cateId
	 * @return 0 执行正确， -1 不存在DBHelper对象, -2 无法打开数据库， -3 事务执行异常
	 */
	public int deleteCategroy(int cateId)
	{
		if(null == dbHelper)
		{
			return -1;
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(null == db)
		{
			return -2;
		}
		//开启事务处理
		db.beginTransaction();
		
		// Sentences are deleted first, then the category, inside one transaction, so both deletes
		// are kept or neither is.
		try {
			
			String strSql = "DELETE FROM FrequentSetence WHERE cateid="+cateId;
			db.execSQL(strSql);
			
			strSql = "DELETE FROM FrequentCategory WHERE id="+cateId;
			db.execSQL(strSql);
			
			// Marked successful before the cache update; the commit happens in endTransaction in
			// the finally block, which rolls back instead if an execSQL call threw before this
			// line.
			db.setTransactionSuccessful();
			
			// The removal from the list being iterated is followed at once by break, so iteration
			// never continues after it.
			for(FrequentCategory ct : mFrequentSentences)
			{
				if(ct.getId() == cateId)
				{
					ct.getSentens().clear();
					mFrequentSentences.remove(ct);
					break;
				}
			}
		} catch (Exception e) {
		
			return -3;
		}finally{
			db.endTransaction();
		}

		return 0;
	}
	
	/**
	 * @param cateId 所属常用语分类ID
	 * @param content 内容
	 * @return -1 无法连接数据库 ,-2 未连接到数据库， -3 没填写所属ID
	 */
	public int insertSentence(int cateId,String content)
	{
		if(null == dbHelper)
		{
			return -1;
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(null==db)
		{
			return -2;
		}
		
		// -1 is the only rejected category ID; content is not checked here.
		if(-1 == cateId)
		{
			return -3;
		}
		
		db.execSQL("INSERT INTO FrequentSetence(`content`, `cateid`)  VALUES( ?, ? )", new Object[]{content,cateId});
		
		// The new row's ID is read back right after the insert. The cache gets the sentence only
		// if its category is loaded and the ID is not 0; otherwise the row exists only in the
		// database.
		int nLastId = dbHelper.queryLastInsertId("FrequentSetence");
		//将数据存入缓存
		FrequentCategory frequentCategory =  getFrequentCateById(cateId);
		if(null != frequentCategory && 0!= nLastId)
		{
			FrequentSentence frequentSentence = new FrequentSentence();
			frequentSentence.setCateid(cateId);
			frequentSentence.setId(nLastId);
			frequentSentence.setContent(content);
			frequentCategory.getSentens().add(frequentSentence);
		}
		
		return 0;
	}
	
	
	/**
	 * 更新常用语记录
	 * @param oldCateId 原来的所属分类ID记录
	 * @param cateId 新的所属分类ID记录
	 * @param sentenceId 常用语ID
	 * @param content 内容记录
	 * @return -1 无法连接数据库 ,-2 未连接到数据库， -3 没填写内容,-4 没填写所属ID, -5 没填写常用语ID
	 */
	public int updateSentence(int oldCateId, int cateId, int sentenceId,String content)
	{
		if(null == dbHelper)
		{
			return -1;
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(null==db)
		{
			return -2;
		}
		
		// content must be non-null; whitespace-only text is rejected with -3.
		if("".equals(content.trim()))
		{
			return -3;
		}
		
		if(-1 == cateId)
		{
			return -4;
		}
		
		if(-1 == sentenceId)
		{
			return -5;
		}
		
		String strSql = "UPDATE FrequentSetence SET cateid = ?, content = ? WHERE id=?";
		
		db.execSQL(strSql, new Object[]{cateId,content,sentenceId});
		
		
		// A move to another category removes the cached sentence from the old category and adds a
		// new object to the new one, so references to the old object stop tracking it; a sentence
		// staying in its category is edited in place.
		if(oldCateId != cateId)
		{	

			FrequentCategory oldCategory = getFrequentCateById(oldCateId);
			if(null != oldCategory)
			{
				for(FrequentSentence sentence : oldCategory.getSentens())
				{
					if(sentence.getId() == sentenceId)
					{
						oldCategory.getSentens().remove(sentence);
						break;
					}
				}
			}
			
			FrequentCategory newCateGory = getFrequentCateById(cateId);
			if(null != newCateGory)
			{
				FrequentSentence nSentence = new FrequentSentence();
				nSentence.setId(sentenceId);
				nSentence.setCateid(cateId);
				nSentence.setContent(content);
				newCateGory.getSentens().add(nSentence);
			}
			
		}else{
			FrequentSentence frequentSentence = getSentenceById(cateId, sentenceId);
			if(null != frequentSentence)
			{
				frequentSentence.setContent(content);
			}
		}
		
		return 0;
	}
	
	/**
	 * 插入一条记录到常用语分类表
	 * @param userId 所属用户ID
	 * @param title 标题
	 * @return  -1 无法连接数据库 ,-2 未连接到数据库
	 */
	public int insertCategroy(int userId, String title)
	{
		if(null == dbHelper)
		{
			return -1;
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(null==db)
		{
			return -2;
		}
		
		// Unlike insertSentence, the category is cached whatever ID is read back, and without its
		// user ID set.
		db.execSQL("INSERT INTO FrequentCategory(`title`, `userid`)  VALUES( ?, ? )", new Object[]{title,userId});
		
		//读取刚插入的记录ID
		int nLastId = dbHelper.queryLastInsertId("FrequentCategory");
		
		//将数据存入缓存
		FrequentCategory frequentCategory = new FrequentCategory();
		frequentCategory.setId(nLastId);
		frequentCategory.setTitle(title);
		
		mFrequentSentences.add(frequentCategory);
		
		return 0;
	}
	
	/**
	 * 通过ID 更新常用语分类记录内容
	 * @param cateId 常用语分类ID
	 * @param title 新的常用语分类
	 * @return -1 无法连接数据库 ,-2 未连接到数据库
	 */
	public int updateCategroyById(int cateId,String title)
	{
		if(null == dbHelper)
		{
			return -1;
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(null==db)
		{
			return -2;
		}
		
		String strSql = "UPDATE FrequentCategory SET title = ? WHERE id=?";
		// The cache is updated only if the category was loaded.
		db.execSQL(strSql, new Object[]{title,cateId});
		//更新缓存数据
		FrequentCategory frequentCategory = getFrequentCateById(cateId);
		if(null != frequentCategory)
		{
			frequentCategory.setTitle(title);
		}
		
		return 0;
	}
	
	//根据用户ID装载常用语分类数据
	private void loadCateGoryByUserId(int uId)
	{
		// On an empty result moveToFirst leaves isAfterLast true, so the loop body never runs.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if(null != db)
		{
			String strSql = "SELECT * FROM FrequentCategory WHERE userid="+uId;
			Cursor cursor = db.rawQuery(strSql, null);
			
			cursor.moveToFirst();
			
			while(!cursor.isAfterLast())
			{
				FrequentCategory frequentCategory = new FrequentCategory();
				frequentCategory.setId(cursor.getInt(cursor.getColumnIndex("id")));
				frequentCategory.setUserid(cursor.getInt(cursor.getColumnIndex("userid")));
				frequentCategory.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				
				getFrequentSentences().add(frequentCategory);
				cursor.moveToNext();
			}
			cursor.close();
		}
	}
	
	//根据分类ID装载常用语词句数据
	private void loadSentencesByCateId(int cateId)
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if(null != db)
		{
			String strSql = "SELECT * FROM FrequentSetence WHERE cateid="+cateId;
			Cursor cursor = db.rawQuery(strSql, null);
			
			cursor.moveToFirst();
			
			while(!cursor.isAfterLast())
			{
				FrequentSentence frequentSentence = new FrequentSentence();
				frequentSentence.setId(cursor.getInt(cursor.getColumnIndex("id")));
				frequentSentence.setCateid(cursor.getInt(cursor.getColumnIndex("cateid")));
				frequentSentence.setContent(cursor.getString(cursor.getColumnIndex("content")));
				
				FrequentCategory frequentCate = getFrequentCateById(cateId);
				// Each row looks up its category again, so rows whose category is not cached are
				// dropped.
				if(null != frequentCate)
				{
					frequentCate.getSentens().add(frequentSentence);
				}
				
				cursor.moveToNext();
			}
			cursor.close();
		}
	}
	
	/**
	 * 删除一条常用语
	 * @param cateId 常用语所属分类ID
	 * @param sentenceId 常用语记录ID
	 * @return 是否执行成功; 0 执行正确， -1 不存在DBHelper对象, -2 无法打开数据库
	 */
	public int deleteSentenceById(int cateId,int sentenceId)
	{
		if(null == dbHelper)
		{
			return -1;
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(null != db)
		{
			// The row is deleted by sentence ID alone; cateId is used only to find the cached
			// copy, and 0 is returned whether or not one was found.
			String strSql = "DELETE FROM FrequentSetence WHERE id="+sentenceId;
			db.execSQL(strSql);
			
			for(FrequentCategory ct : mFrequentSentences)
			{
				if(ct.getId() == cateId)
				{
					for(FrequentSentence sen : ct.getSentens())
					{
						if(sentenceId == sen.getId())
						{
							ct.getSentens().remove(sen);
							return 0;
						}
					}
				}
			}
			
			return 0;
		}else{
			return -2;
		}

	}
	
	/**
	 * Afterwards a new DBHelper and a fresh loadData are needed before the cache is filled again.
	 */
	public void doLogOut()
	{
		mFrequentSentences.clear();
		bLoaded = false;
		dbHelper.close();
		dbHelper = null;
	}
	
	public int getLastSentenceInsertID()
	{
		// -1 when no helper is set, otherwise whatever queryLastInsertId reports for the table.
		return null == dbHelper ? -1 : dbHelper.queryLastInsertId("FrequentSetence");
	}
	
	public int getLastCategoryInsertID()
	{
		return null == dbHelper ? -1 : dbHelper.queryLastInsertId("FrequentCategory");
	}
}
