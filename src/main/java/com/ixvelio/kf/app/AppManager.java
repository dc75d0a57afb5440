package com.ixvelio.kf.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixvelio.kf.service.LocalService;

import java.util.Stack;

/**
 * 应用程序Activity管理类: 用于Activity管理和应用程序退出
 */
public class AppManager {

	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static AppManager instance;

	public static AppManager getAppManager() {
		if (null == instance) {
			instance = new AppManager();
		}
		return instance;
	}

	/**
	 * 添加Activity到堆栈
	 */
	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * 获取当前Activity(堆栈中最后一个压入的), 没有时为 null
	 */
	public Activity currentActivity() {
		return activityStack.isEmpty() ? null : activityStack.lastElement();
	}

	/**
	 * 结束指定的Activity
	 */
	public void finishActivity(Activity activity) {
		activityStack.remove(activity);
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}

	/**
	 * 结束所有Activity
	 */
	public void finishAllActivity() {
		for (Activity activity : activityStack.toArray(new Activity[0])) {
			finishActivity(activity);
		}
	}

	/**
	 * 退出应用程序: closes every screen and stops the background service; the process stays.
	 */
	public void AppExit(Context context) {
		finishAllActivity();
		context.stopService(new Intent(context, LocalService.class));
	}
}
