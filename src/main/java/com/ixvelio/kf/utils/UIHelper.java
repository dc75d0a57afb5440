/*
 * Holds static helpers for moving between screens, showing toasts and the crash-report dialog, and
 * hiding the keyboard.
 */
package com.ixvelio.kf.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ixvelio.kf.R;
import com.ixvelio.kf.activity.AboutActivity;
import com.ixvelio.kf.activity.CustomerActivity;
import com.ixvelio.kf.activity.FrequentActivity;
import com.ixvelio.kf.activity.FrequentCategroyEditorActivity;
import com.ixvelio.kf.activity.FrequentSentenceEditorActivity;
import com.ixvelio.kf.activity.GuideActivity;
import com.ixvelio.kf.activity.LoginActivity;
import com.ixvelio.kf.activity.SettingActivity;
import com.ixvelio.kf.activity.WebViewActivity;
import com.ixvelio.kf.app.AppManager;

public class UIHelper {
	public static void showMain(Activity activity) {
		Intent intent = new Intent(activity, CustomerActivity.class);
		activity.startActivity(intent);
		// Main, login and guide finish the caller, so Back does not return to it; the other
		// screens stay on top of it.
		activity.finish();
	}
	
	public static void showLogin(Activity activity) {
		Intent intent = new Intent(activity, LoginActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}
	
	public static void showGuide(Activity activity) {
		Intent intent = new Intent(activity, GuideActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}	

	public static void showUserSetting(Activity activity) {
		Intent intent = new Intent(activity, SettingActivity.class);
		activity.startActivity(intent);
	}	
	
	public static void showAbout(Activity activity) {
		Intent intent = new Intent(activity, AboutActivity.class);
		activity.startActivity(intent);		
	}
	
	public static void showFrequent(Activity activity) {
		Intent intent = new Intent(activity, FrequentActivity.class);
		activity.startActivity(intent);		
	}
	
	public static void showWebBrowser(Activity activity, String url, String title) {
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		activity.startActivity(intent);
	}	
	
	public static void showSentenceEditor(Activity activity, int sentence_id, int categroy_id, String content) {
		Intent intent = new Intent(activity, FrequentSentenceEditorActivity.class);
		intent.putExtra("cateid", categroy_id);
		// Edit mode needs both non-empty content and an id other than -1; otherwise only the
		// category goes along and no op extra is set.
		if(!"".equals(content) && -1 != sentence_id) {
			intent.putExtra("op", FrequentSentenceEditorActivity.OPERATE_MODIFY);
			intent.putExtra("id", sentence_id);
			intent.putExtra("content", content);
		}
		activity.startActivity(intent);
	}
	
	public static void showCategroyEditor(Activity activity, int categroy_id, String categroy) {
		Intent intent = new Intent(activity, FrequentCategroyEditorActivity.class);
		// Same rule as the sentence editor, but add mode sends no extras at all.
		if(!"".equals(categroy) && -1 != categroy_id) {
			intent.putExtra("op", FrequentCategroyEditorActivity.OPERATE_MODIFY);
			intent.putExtra("id", categroy_id);
			intent.putExtra("cate_title", categroy);
		}
		activity.startActivity(intent);
	}	
	
	public static void ToastMessage(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * This overload takes a string resource id instead of text.
	 */
	public static void ToastMessage(Context cont, int msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}
	
	public static void ToastMessage(Context cont, String msg, int time) {
		// time is the toast duration, so it should be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
		Toast.makeText(cont, msg, time).show();
	}
	
	/**
	 * Both buttons end by exiting the app; only the positive one first offers the report.
	 */
	public static void sendAppCrashReport(final Context cont, final String crashReport) { 
		AlertDialog.Builder builder = new AlertDialog.Builder(cont);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.app_error);
		builder.setMessage(R.string.app_error_message);
		builder.setPositiveButton(R.string.submit_report,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						dialog.dismiss();
						// The message/rfc822 type limits the chooser to email-capable apps, with
						// the crash report as the body.
						Intent intent = new Intent(Intent.ACTION_SEND);
						String[] tos = { "bugreport@desk.example" };
						intent.setType("message/rfc822"); 
						intent.putExtra(Intent.EXTRA_EMAIL, tos);
						intent.putExtra(Intent.EXTRA_SUBJECT, cont.getString(R.string.bugreport_subject));
						intent.putExtra(Intent.EXTRA_TEXT, crashReport); 
						cont.startActivity(Intent.createChooser(intent, cont.getString(R.string.bugreport_send)));
						AppManager.getAppManager().AppExit(cont);
					}
				});

		builder.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss();
				AppManager.getAppManager().AppExit(cont);				
			}
		});

		builder.show();
	}
	
	public static void hideInput(Activity act) {
		InputMethodManager imm = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Does nothing when no view has focus; HIDE_NOT_ALWAYS leaves a keyboard the user forced
		// open.
		if(null != act && null != act.getCurrentFocus())
			imm.hideSoftInputFromWindow(act.getCurrentFocus().getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
