/*
 * Runs a timed launch router. onCreate sets up a full-screen portrait window, reads the login
 * state once and posts a single delayed task on a Handler. When the task fires, it checks a
 * per-version flag in shared preferences and otherwise routes by the stored login state. onDestroy
 * cancels the task if it is still pending.
 */
package com.ixvelio.kf.activity;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.ixvelio.kf.R;
import com.ixvelio.kf.app.AppConfig;
import com.ixvelio.kf.manager.CommandDispatchClient;
import com.ixvelio.kf.utils.UIHelper;
import com.ixvelio.kf.utils.UpdateManager;

/**
 * Splash screen: shows the welcome layout, then after SPLASH_DELAY_TIME opens the guide on the first
 * run of this app version, else the main screen if already logged in, or the login screen otherwise.
 */
public class WelcomeActivity extends BaseActivity
{
	private static final int SPLASH_DELAY_TIME = 1000;
	
	private Handler mHandler;
	/**
	 * Read once in onCreate, before the task is posted, so a login change during the delay is not
	 * seen.
	 */
	private boolean isLogined = false;
	
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (isGoGuidePage()) {
				// The flag is written before the guide opens, so later launches of the same
				// version code skip the guide.
				saveGuideRunInfo();
				UIHelper.showGuide(WelcomeActivity.this);
			} else if (isLogined) {
				UIHelper.showMain(WelcomeActivity.this);
			} else {
				UIHelper.showLogin(WelcomeActivity.this);
			}
		}
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
		this.setContentView(R.layout.welcome);
		
		this.checkIsLogined();	
		this.createSplashView();
	}
	
	
	@Override
	protected void onDestroy() {
		// Removing the pending task stops it from opening another screen after this one is gone;
		// mHandler is set because onCreate always calls createSplashView.
		mHandler.removeCallbacks(runnable);
		super.onDestroy();
	}
	
	private void createSplashView() {
		mHandler = new Handler();
		mHandler.postDelayed(runnable, SPLASH_DELAY_TIME);
	}
	
	/**
	 * 是否进入引导页
	 */
	boolean isGoGuidePage(){
		SharedPreferences pref = AppConfig.getSharedPreferences(this);
		// The key is the version code as a string, and a missing key defaults to true, so a fresh
		// install or an upgrade returns true until saveGuideRunInfo stores false.
		return pref.getBoolean(String.valueOf(UpdateManager.getAppVersionCode(this)), true);
	}
	
	/**
	 * 保存引导向导信息
	 */
	void saveGuideRunInfo(){
		SharedPreferences pref = AppConfig.getSharedPreferences(this);
		Editor editor = pref.edit();
		editor.putBoolean(String.valueOf(UpdateManager.getAppVersionCode(this)), false);
		editor.commit();
	}
	
	private void checkIsLogined(){
		this.isLogined = CommandDispatchClient.getCommandDispatchClient().isLogined();
	}
}
