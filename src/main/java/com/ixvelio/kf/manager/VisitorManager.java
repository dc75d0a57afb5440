/*
 * Keeps the known visitors in memory keyed by visitor ID, in one lazily created shared instance;
 * adding a visitor whose ID is already present replaces the stored one, and doLogOut forgets them
 * all.
 */
package com.ixvelio.kf.manager;

import com.ixvelio.kf.bean.Visitor;

import java.util.HashMap;
import java.util.Map;

public class VisitorManager {
	
	private static VisitorManager visitorManager = null;
	
	private Map<Integer,Visitor>  mVisitors = new HashMap<Integer,Visitor>();
	
	public static VisitorManager getVisitorManager()
	{
		if(null == visitorManager)
		{
			visitorManager = new VisitorManager();
		}
		return visitorManager;
	}
	
	public void addVisitor(Visitor v)
	{
		mVisitors.put(v.getVisitorID(), v);
	}
	
	public Visitor getVisitor(int nVisitorid)
	{
		return mVisitors.get(nVisitorid);
	}
	
	//通过访客ID添加一个访客，名称默认为ID
	public void addVisitor(int nId)
	{
		// The placeholder gets only its ID and a name equal to it, so ID 42 is named "42"; other
		// fields keep the Visitor defaults.
		Visitor visitor = new Visitor();
		visitor.setVisitorID(nId);
		visitor.setName(String.valueOf(nId));
		addVisitor(visitor);
	}
	
	public boolean isExists(int id)
	{
		return mVisitors.containsKey(id);
	}
	
	/**
	 * Returns the live map, so changes made by callers affect the stored visitors.
	 */
	public Map<Integer, Visitor> getmVisitors() {
		return mVisitors;
	}

	public void doLogOut()
	{
		mVisitors.clear();
	}
}
