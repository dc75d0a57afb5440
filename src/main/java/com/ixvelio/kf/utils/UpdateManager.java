package com.ixvelio.kf.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.ixvelio.kf.R;
import com.ixvelio.kf.api.ApiClient;
import com.ixvelio.kf.app.AppContext;
import com.ixvelio.kf.app.AppException;
import com.ixvelio.kf.bean.Update;

/**
 * 应用程序更新工具包
 */
public class UpdateManager {

	private static UpdateManager updateManager;

	public static UpdateManager getUpdateManager() {
		if (null == updateManager) {
			updateManager = new UpdateManager();
		}
		return updateManager;
	}

	public static int getAppVersionCode(Context context) {
		return ((AppContext) context.getApplicationContext()).getPackageInfo().versionCode;
	}

	public static String getAppVersionName(Context context) {
		return ((AppContext) context.getApplicationContext()).getPackageInfo().versionName;
	}

	/**
	 * 检查App更新: offers a newer version of the server in a dialog; when there is none, or the
	 * check fails, it tells the user only if showMsg is true.
	 */
	public void checkAppUpdate(final Context context, final boolean showMsg) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				Update update = (Update) msg.obj;
				if (null != update && update.getVersionCode() > getAppVersionCode(context)) {
					showNoticeDialog(context, update);
				} else if (showMsg) {
					UIHelper.ToastMessage(context, null != update ? R.string.app_update_latest : R.string.app_update_failed);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					msg.obj = ApiClient.checkVersion((AppContext) context.getApplicationContext());
				} catch (AppException e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void showNoticeDialog(final Context context, final Update update) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.app_update_title);
		builder.setMessage(context.getString(R.string.app_update_message, update.getVersionName(), update.getUpdateLog()));
		builder.setPositiveButton(R.string.app_update_download, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.getDownloadUrl())));
			}
		});
		builder.setNegativeButton(R.string.app_update_later, null);
		builder.show();
	}
}
