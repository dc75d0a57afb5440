/*
 * Holds the signed-in clerk in one lazily created shared instance; the clerk is null until
 * setMyClerk is called and again after doLogOut.
 */
package com.ixvelio.kf.manager;

import android.util.Log;

import com.ixvelio.kf.bean.Clerk;

public class ClerkManager {
	
	private static ClerkManager clerkManager = null;
	
	private Clerk myClerk = null;
	
	public static ClerkManager getClerkManager()
	{
		if(null == clerkManager)
		{
			clerkManager = new ClerkManager();
		}
		return clerkManager;
	}
	
	public Clerk getMyClerk() {
		return myClerk;
	}

	public void setMyClerk(Clerk myClerk) {
		this.myClerk = myClerk;
	}



	public void doLogOut()
	{
		Log.i("MyTag", "ClerkManager doLogOut");
		myClerk = null;
	}
	
}
