/*
 * Shows the settings screen: account name and state, reminder switches, links to help, feedback,
 * frequent and about pages, and a logout confirmation. One shared listener dispatches every click
 * by view id, including the OK and Cancel buttons of the popup. The reminder check boxes read and
 * write MySettings under MsgSoundRemind and MsgVibratorRemind, both defaulting to true. The
 * activity registers with AppManager on create and unregisters on destroy. Confirming logout
 * finishes every registered activity and then opens the login screen.
 */
package com.ixvelio.kf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvelio.kf.R;
import com.ixvelio.kf.app.AppContext;
import com.ixvelio.kf.app.AppManager;
import com.ixvelio.kf.bean.MySettings;
import com.ixvelio.kf.bean.StateCode;
import com.ixvelio.kf.manager.ClerkManager;
import com.ixvelio.kf.utils.Constants;
import com.ixvelio.kf.utils.UIHelper;

public class SettingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);

		vAccountManagerView = findViewById(R.id.ly_account_manager);
		vFrequentView = findViewById(R.id.ly_frequent);
		vHelpView = findViewById(R.id.ly_help);
		vFeedBack = findViewById(R.id.ly_feedback);
		vAboutView = findViewById(R.id.ly_about);

		exitButton = (Button)findViewById(R.id.exit_btn);

		cbSound = (CheckBox)findViewById(R.id.sound_remind_cb);
		cbVibration = (CheckBox)findViewById(R.id.vibration_remind_cb);

		tvTitle = (TextView)findViewById(R.id.title_tv);
		btnReturn = (Button)findViewById(R.id.titleleftbutton);
		tvAccount_state = (TextView)findViewById(R.id.account_state_tv);

		vAccountManagerView.setOnClickListener(listener);
		vFrequentView.setOnClickListener(listener);
		vHelpView.setOnClickListener(listener);
		vFeedBack.setOnClickListener(listener);
		vAboutView.setOnClickListener(listener);
		btnReturn.setOnClickListener(listener);
		exitButton.setOnClickListener(listener);

		cbSound.setOnClickListener(listener);
		cbVibration.setOnClickListener(listener);

		tvTitle.setText(getString(R.string.setting_title_tip));

		//获取当前用户状态
		if(null != ClerkManager.getClerkManager().getMyClerk()){
			StringBuffer namesate = new StringBuffer(); 
			namesate.append(ClerkManager.getClerkManager().getMyClerk().getNickname()+" "); 
			namesate.append(((AppContext) getApplication()).clerkStateToString(ClerkManager.getClerkManager().getMyClerk().getState()));//用户昵称+状态 

			tvAccount_state.setText(namesate); 
		}

		// Missing settings read as true, so both reminders start on until they are turned off.
		Boolean MsgSound = (Boolean) MySettings.getValue(this, "MsgSoundRemind", "Boolean", true);

		cbSound.setChecked(MsgSound);

		Boolean MsgVibrator = (Boolean) MySettings.getValue(this, "MsgVibratorRemind", "Boolean", true);

		cbVibration.setChecked(MsgVibrator);

		// Registering here lets finishAllActivity in onConfirmOK close this screen along with the
		// others.
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onResume() {
		Intent intent = new Intent(Constants.ACTION_LOCAL_SERVICE);
		intent.putExtra("broadcast_type", StateCode.BROADCAST_CODE_UI_RESUME);
		intent.putExtra("error_code", true);
		sendBroadcast(intent);

		super.onResume();
	}

	/**
	 * Reachable only from the popup's cancel button, so popupWindow is set here. Clearing it makes
	 * the next exit build a fresh popup.
	 */
	private void onConfirmCancel() {
		popupWindow.dismiss();
		popupWindow = null;
	}

	private void onConfirmOK() {
		popupWindow.dismiss();
		popupWindow = null;

		// Logout runs on a background thread, and the screens switch without waiting for it; any
		// exception it throws is discarded.
		new Thread(){
			public void run() {
				AppContext ac = (AppContext)getApplicationContext();
				try {
					ac.doLogOut();
				} catch (Exception e) {
				}
			}
		}.start();

		// Closes every activity registered with AppManager, this one included, before the login
		// screen is shown.
		AppManager.getAppManager().finishAllActivity();

		UIHelper.showLogin(this);
	}

	private void onExitAccount(View v) {
		showConfirmDialog();
		// showConfirmDialog either builds a new popup or dismisses one that is showing. In both
		// cases the popup in the field is then shown at the centre.
		popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
	}

	private void onVibrationRemind() {
		// A CheckBox toggles itself before its click listener runs, so isChecked already holds the
		// new state that is stored below.
		Boolean bState = cbVibration.isChecked();

		if(bState)
			cbVibration.setChecked(true);
		else
			cbVibration.setChecked(false);

		MySettings.setValue(this, "MsgVibratorRemind", cbVibration.isChecked());
	}

	/**
	 * Follows the same pattern as onVibrationRemind, for the sound key that onCreate reads.
	 */
	private void onSoundRemind() {
		Boolean bState = cbSound.isChecked();

		if(bState)
			cbSound.setChecked(true);
		else
			cbSound.setChecked(false);

		MySettings.setValue(this, "MsgSoundRemind", cbSound.isChecked());
	}

	private void onOpenHelpURL() {
		final String helpURL="http://cc.livechat-host.example/vclient/chat/?websiteid=7987&groupid=24573&clienturl=http%3A%2F%2Fwww.vendor-site.example%2Fkf%2F";
		UIHelper.showWebBrowser(this, helpURL, getString(R.string.setting_help_tip));
	}

	private void onOpenFeedBackURL() {
		final String feedbackURL = "http://cc.livechat-host.example/feedback/feedback_add.php?product_id=2";
		UIHelper.showWebBrowser(this, feedbackURL, getString(R.string.setting_feedback_tip));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	private void createPopWindow() {
		View popView = getLayoutInflater().inflate(R.layout.exit_confirm_popwin, null, false);

		confirmOkBtn = (Button)popView.findViewById(R.id.ok_btn);
		confirmCancelBtn = (Button)popView.findViewById(R.id.cancel_btn);

		confirmOkBtn.setOnClickListener(listener);
		confirmCancelBtn.setOnClickListener(listener);

		// The popup fills the screen and is focusable, so it takes touches and the back key while
		// shown.
		popupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popupWindow.setFocusable(true);
	}

	private void showConfirmDialog() {
		if(null != popupWindow && popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			createPopWindow();
		}
	}

	View vAccountManagerView;
	View vFrequentView;
	View vHelpView;
	View vFeedBack;
	View vAboutView;

	Button exitButton = null;

	CheckBox cbSound;
	CheckBox cbVibration;

	TextView tvAccount_state = null;
	TextView tvTitle = null;
	Button btnReturn = null;

	private PopupWindow popupWindow = null;
	Button confirmOkBtn = null;
	Button confirmCancelBtn = null;

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.ly_frequent:
				UIHelper.showFrequent(SettingActivity.this);
				break;

			case R.id.ly_help:
				onOpenHelpURL();
				break;

			case R.id.ly_feedback:
				onOpenFeedBackURL();
				break;

			case R.id.ly_about:
				UIHelper.showAbout(SettingActivity.this);
				break;

			case R.id.titleleftbutton:
				finish();
				break;

			case R.id.exit_btn:
				onExitAccount(v);
				break;

			case R.id.ok_btn:
				onConfirmOK();
				break;

			case R.id.cancel_btn:
				onConfirmCancel();
				break;

			case R.id.sound_remind_cb:
				onSoundRemind();
				break;

			case R.id.vibration_remind_cb:
				onVibrationRemind();
				break;

			default:
				break;
			}
		}
	};
}
