package com.ixvelio.kf.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ixvelio.kf.utils.UIHelper;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 应用程序崩溃处理: becomes the default uncaught-exception handler and offers the crash report
 * (app version, device, stack trace) to the user through UIHelper.sendAppCrashReport.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;
	private AppContext appContext;

	public static CrashHandler getInstance() {
		if (null == instance) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		appContext = (AppContext) context.getApplicationContext();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ex.printStackTrace();
		final String crashReport = getCrashReport(ex);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Context context = AppManager.getAppManager().currentActivity();
				UIHelper.sendAppCrashReport(null != context ? context : appContext, crashReport);
			}
		});
	}

	private String getCrashReport(Throwable ex) {
		PackageInfo pinfo = appContext.getPackageInfo();
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		return "Version: " + pinfo.versionName + "(" + pinfo.versionCode + ")\n"
				+ "Android: " + Build.VERSION.RELEASE + "(" + Build.MODEL + ")\n"
				+ "Exception: " + trace;
	}
}
