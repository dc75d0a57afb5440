/*
 * Signs a clerk in and remembers the last credentials. onCreate fills the fields from shared
 * preferences, where saveUserLoginInfo keeps the username as given and the password AES-encrypted,
 * then starts an update check. A login click passes through the checks in onUserLogin to doLogin.
 * doLogin runs AppContext.doUserLogin on a worker thread and reports back through a Handler on the
 * UI thread. On success it saves the credentials, starts the app service and opens the main
 * screen. Back and resume events are broadcast to the local service action.
 */
package com.ixvelio.kf.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvelio.kf.R;
import com.ixvelio.kf.app.AppConfig;
import com.ixvelio.kf.app.AppContext;
import com.ixvelio.kf.app.AppException;
import com.ixvelio.kf.bean.Result;
import com.ixvelio.kf.bean.StateCode;
import com.ixvelio.kf.manager.ClerkManager;
import com.ixvelio.kf.utils.Constants;
import com.ixvelio.kf.utils.CyptoUtils;
import com.ixvelio.kf.utils.StringUtils;
import com.ixvelio.kf.utils.UIHelper;
import com.ixvelio.kf.utils.UpdateManager;

public class LoginActivity extends BaseActivity {

	private TextView tvForgetPassword = null;
	private TextView tvContactClerk = null;

	private EditText edtAccount = null;
	private EditText edtPassword = null;
	private Button btnLogin = null;
	private AlertDialog alertDialog = null;

	private InputMethodManager imm;
	private String strUserName;
	private String strPassword;

	private UserLoginInfo userLoginInfo = null;

	private class UserLoginInfo{
		public String username;
		public String password;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.login_activity);
		imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));

		tvForgetPassword = (TextView)findViewById(R.id.forget_password_tv);
		tvContactClerk = (TextView)findViewById(R.id.contact_clerk_tv);
		btnLogin = (Button)findViewById(R.id.login_btn);

		edtAccount = (EditText)findViewById(R.id.account_edt);
		edtPassword = (EditText)findViewById(R.id.password_edt);
		// Caps the account field at 100 characters.
		edtAccount.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });

		tvForgetPassword.setOnClickListener(listener);
		tvContactClerk.setOnClickListener(listener);
		btnLogin.setOnClickListener(listener);

		// Reads the fields from the last successful login. When nothing has been saved yet, the
		// username is the preference default.
		userLoginInfo = getUserLastLoginInfo();
		if(null != userLoginInfo){
			strUserName = userLoginInfo.username;
			edtAccount.setText(strUserName);
			strPassword = userLoginInfo.password;
			edtPassword.setText(strPassword);
		}

		checkUpdate();
	}

	@Override
	public void onBackPressed() {
		// Tells listeners on the local service action that the app is exiting, before the default
		// back handling finishes this activity.
		Intent intent = new Intent(Constants.ACTION_LOCAL_SERVICE);
		intent.putExtra("broadcast_type", StateCode.BROADCAST_CODE_EXIT_APP);
		intent.putExtra("error_code", true);

		sendBroadcast(intent);
		super.onBackPressed();
	}

	/**
	 * One listener serves all three clickable views and dispatches by view id.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.login_btn:
				onUserLogin(v);
				break;

			case R.id.forget_password_tv:
				onForgetPassword();
				break;

			case R.id.contact_clerk_tv:
				onContactClerk();
				break;

			default:
				break;
			}
		}
	};

	private void showLoading() {
		if(null == alertDialog) {
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			alertDialog.setCanceledOnTouchOutside(false);

			Window w = alertDialog.getWindow();
			w.setBackgroundDrawableResource(android.R.color.transparent);

			// show() comes before setContentView because AlertDialog installs its own layout when
			// it is first shown, which would replace content set earlier.
			alertDialog.show();
			w.setContentView(R.layout.loadingdialog);
		} else {
			alertDialog.show();
		}
	}

	private void closeLoading() {
		if(null != alertDialog) {
			alertDialog.dismiss();
			// Dropping the reference makes the next showLoading build a new dialog.
			alertDialog = null;
		}
	}

	private void checkUpdate() {
		UpdateManager.getUpdateManager().checkAppUpdate(this, false);
	}

	private void onUserLogin(View v) {
		// Hides the keyboard first, whichever check below ends the attempt.
		imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// Network is checked before the fields are read, so an offline tap with empty fields shows
		// only the network message.
		if(!AppContext.isNetworkConnected(this)) {
			UIHelper.ToastMessage(v.getContext(), getString(R.string.network_not_connected));
			return;
		}

		// These are stored in fields because the success handler in doLogin saves the fields, not
		// the doLogin arguments.
		strUserName = edtAccount.getText().toString();
		strPassword = edtPassword.getText().toString();

		if(StringUtils.isEmpty(strUserName)) {
			UIHelper.ToastMessage(v.getContext(), getString(R.string.login_user_empty_msg));
			return;
		}

		if(StringUtils.isEmpty(strPassword)) {
			UIHelper.ToastMessage(v.getContext(), getString(R.string.login_pwd_emtpy));
			return;
		}

		doLogin(strUserName, strPassword);
	}

	private void onContactClerk() {
		final String chatUrl = "http://cc.livechat-host.example/vclient/chat/?websiteid=7987&groupid=24573&clienturl=http%3A%2F%2Fwww.vendor-site.example%2Fkf%2F";
		UIHelper.showWebBrowser(this, chatUrl, getString(R.string.login_contact_clerk));
	}

	private void onForgetPassword() {
		final String forgetPwdUrl = "http://cc.livechat-host.example/user.php?action=getpwd";
		UIHelper.showWebBrowser(this, forgetPwdUrl, getString(R.string.login_find_pwd_title));
	}

	private void doLogin(final String userName, final String pwd) {
		showLoading();
		// A Handler built with no arguments binds to the looper of the calling thread. doLogin
		// runs from a click on the UI thread, so handleMessage runs there and may touch views.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// Every result code closes the loading dialog first.
				closeLoading();
				if(msg.what == StateCode.OK) {
					saveUserLoginInfo(strUserName, strPassword);
					startLocalService();
					UIHelper.showMain(LoginActivity.this);
				} else if(msg.what == StateCode.FAILED) {
					// For FAILED, msg.obj carries the server's error text, which is appended to
					// the localized prefix.
					UIHelper.ToastMessage(LoginActivity.this, getString(R.string.login_failed_msg) + msg.obj);
				} else if(msg.what == StateCode.EXCEPTION) {
					((AppException)msg.obj).makeToast(LoginActivity.this);
				}
			}
		};
		// The login call runs off the UI thread; the thread only fills a Message and posts it to
		// the handler.
		new Thread() {
			public void run() {
				Message msg = new Message();

				try {
					AppContext ac = (AppContext)getApplication();
					Result result = ac.doUserLogin(userName, pwd);

					if (result.OK()) {
						msg.what = StateCode.OK;
						msg.obj = ClerkManager.getClerkManager().getMyClerk();
					} else {
						msg.what = StateCode.FAILED;
						msg.obj = result.getErrorMessage();
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = StateCode.EXCEPTION;
					msg.obj = e;
				}

				handler.sendMessage(msg);
			}
		}.start();
	}

	private void saveUserLoginInfo(String userName, String pwd){
		SharedPreferences sp = AppConfig.getSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("username", userName);

		// If encryption throws, this empty string is what gets stored as the password.
		String aesPwd = "";
		try{
			// getUserLastLoginInfo decrypts with the same key. Changing the key in only one place
			// makes saved passwords fail to decrypt, and they then load as empty.
			aesPwd = CyptoUtils.AESEncrypt(pwd, "AES_KEY_PLACEHOLDER");
		}catch(Exception e){

		}

		editor.putString("password", aesPwd);
		// commit writes synchronously, so the values are stored before the main screen opens.
		editor.commit(); 
	}

	private UserLoginInfo getUserLastLoginInfo(){
		SharedPreferences sp = AppConfig.getSharedPreferences(this);
		UserLoginInfo  userInfo = new UserLoginInfo();	

		userInfo.username = sp.getString("username", "");

		try{
			String encryptPwd = sp.getString("password", "");
			// If decryption throws, the password is left empty instead of failing onCreate.
			userInfo.password = CyptoUtils.AESDecrypt(encryptPwd, "AES_KEY_PLACEHOLDER");
		}catch(Exception e){
			userInfo.password = "";	
		}

		return userInfo;
	}

	private void startLocalService() {
		AppContext ac = (AppContext)getApplicationContext();
		ac.runAppService();
	}

	@Override
	protected void onResume() {
		// Each time the screen comes to the front, listeners on the local service action are told
		// the UI resumed.
		Intent intent = new Intent(Constants.ACTION_LOCAL_SERVICE);
		intent.putExtra("broadcast_type", StateCode.BROADCAST_CODE_UI_RESUME);
		intent.putExtra("error_code", true);
		sendBroadcast(intent);

		super.onResume();
	}
}
