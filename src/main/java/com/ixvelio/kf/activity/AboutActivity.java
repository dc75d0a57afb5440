/*
 * Shows an about screen with the app version and turns taps on its rows into an update check, a
 * phone dial or a browser visit. onCreate binds the views and routes all four clickable views to
 * one shared listener. It also registers the activity with AppManager, and onDestroy removes it
 * again. The dial and browser actions read the number and address straight from the on-screen text
 * views when the tap happens.
 */
package com.ixvelio.kf.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvelio.kf.R;
import com.ixvelio.kf.app.AppManager;
import com.ixvelio.kf.bean.StateCode;
import com.ixvelio.kf.utils.Constants;
import com.ixvelio.kf.utils.UIHelper;
import com.ixvelio.kf.utils.UpdateManager;

/**
 * about activity.
 * 
 * @category UI
 *
 */
public class AboutActivity extends BaseActivity{
	TextView tvTitle;
	TextView tvVersionCode;
	TextView tvTelNumber;
	/**
	 * tvTelNumber and tvWebsiteURL are never written here; their displayed text is what the dial
	 * and browser actions use.
	 */
	TextView tvWebsiteURL;
	View vCheckUpdate;
	View vTelToClerk;
	View vCompanyURL;
	
	Button btnReturn = null;

    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState Bundle
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setting_about);
		
		//get controls
		tvTitle = (TextView) findViewById(R.id.title_tv);
		tvVersionCode = (TextView) findViewById(R.id.vercode);
		tvTelNumber = (TextView) findViewById(R.id.qytel);
		tvWebsiteURL = (TextView) findViewById(R.id.qyurl);
		vCheckUpdate = findViewById(R.id.cckf_version);
		vTelToClerk = findViewById(R.id.cckf_tel);
		vCompanyURL = findViewById(R.id.cckf_url);
		btnReturn = (Button) findViewById(R.id.titleleftbutton);
		
		//set button event
		vCheckUpdate.setOnClickListener(listener);
		vTelToClerk.setOnClickListener(listener);
		vCompanyURL.setOnClickListener(listener);
		btnReturn.setOnClickListener(listener);
		
		//set text
		tvTitle.setText(getString(R.string.setting_about_cckf_tip));
		tvVersionCode.setText(UpdateManager.getAppVersionName(this));
		
		//add to activitystack
		AppManager.getAppManager().addActivity(this);
	}
	
	@Override
	protected void onResume() {
		// Before the base resume runs, this sends the same local-service broadcast (UI resume,
		// error_code true) that CardActivity sends on resume.
		Intent broadcast = new Intent(Constants.ACTION_LOCAL_SERVICE);
		broadcast.putExtra("broadcast_type", StateCode.BROADCAST_CODE_UI_RESUME);
		broadcast.putExtra("error_code", true);
		sendBroadcast(broadcast);
		
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		//remove from activitystack
		AppManager.getAppManager().finishActivity(this);
	}
	
	/**
	 * One listener serves all four views and chooses the action by view id; any other id falls to
	 * the default case and does nothing.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titleleftbutton:
				AboutActivity.this.finish();
				break;
			case R.id.cckf_version:
				onCheckUpdate();
				break;
			case R.id.cckf_tel:
				onTelCompany();
				break;
			case R.id.cckf_url:
				onVisitCompanyURL();
				break;
			default:
				break;
			}
		}
	};
	
	private void onCheckUpdate() {
		UpdateManager manager = UpdateManager.getUpdateManager();
		manager.checkAppUpdate(this, true);
	}
	
	private void onTelCompany() {
		// Builds a tel: URI from the displayed text, so a view showing 123 gives tel:123.
		// ACTION_DIAL opens the dialer with that number filled in but does not place the call.
		Uri telnumber = Uri.parse("tel:"+tvTelNumber.getText());  
		Intent it = new Intent(Intent.ACTION_DIAL, telnumber);
		startActivity(it);
	}
	
	private void onVisitCompanyURL() {
		// The address passed is whatever the URL view shows at tap time; the third argument is
		// given as null.
		UIHelper.showWebBrowser(this, tvWebsiteURL.getText().toString(), null);
	}
}
