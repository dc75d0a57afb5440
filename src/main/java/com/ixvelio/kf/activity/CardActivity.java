/*
 * Lets the user edit a visitor's card (name, mobile, QQ, email, remarks) and submit it to the
 * server. onCreate reads the visitor id from the launching intent and fills the fields from the
 * VisitorManager cache. Tapping finish checks the id and name, shows a loading dialog and runs the
 * request on a worker thread. The worker reports OK, FAILED or EXCEPTION through a Handler made on
 * the UI thread, which closes the dialog and toasts the outcome. On success the cached Visitor is
 * updated and broadcast so receivers of the local-service action see the change.
 */
package com.ixvelio.kf.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvelio.kf.R;
import com.ixvelio.kf.app.AppContext;
import com.ixvelio.kf.app.AppException;
import com.ixvelio.kf.bean.Result;
import com.ixvelio.kf.bean.StateCode;
import com.ixvelio.kf.bean.Visitor;
import com.ixvelio.kf.manager.CommandDispatchClient;
import com.ixvelio.kf.manager.VisitorManager;
import com.ixvelio.kf.utils.Constants;
import com.ixvelio.kf.utils.StringUtils;
import com.ixvelio.kf.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * visitor card activity
 * 
 * @category UI
 *
 */
public class CardActivity extends BaseActivity{
	ImageButton backbtn = null;
	TextView finishtv = null;
	EditText name_et = null;
	EditText mobile_et = null;
	EditText qq_et = null;
	EditText mail_et = null;
	EditText remark_et = null;
	
	private AlertDialog alertDialog = null;
	/**
	 * Set from the "visitor_id" extra in onCreate; it stays -1 when the intent carries no extras,
	 * and alterCardInfo then refuses to submit.
	 */
	private int visitorid = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.card_activity);
		
		//get controls
		backbtn = (ImageButton) findViewById(R.id.back_btn);
		finishtv = (TextView) findViewById(R.id.finish_tv);
		name_et = (EditText) findViewById(R.id.card_name_et);
		mobile_et = (EditText) findViewById(R.id.card_mobile_et);
		qq_et = (EditText) findViewById(R.id.card_qq_et);
		mail_et = (EditText) findViewById(R.id.card_email_et);
		remark_et = (EditText) findViewById(R.id.card_remark_et);
		
		//set onclick listener
		backbtn.setOnClickListener(listener);
		finishtv.setOnClickListener(listener);
		
		//get transfer params
		Intent intent = getIntent();
		if (null != intent) {
			Bundle bundle = intent.getExtras();
			if (null != bundle) {
				// The extra is turned into a string before parsing, so an Integer 42 and a String
				// "42" both give 42.
				visitorid = StringUtils.toInt(bundle.get("visitor_id").toString(), -1);
				
				//init visitor information
				if (-1 != visitorid) {
					Visitor visitor = VisitorManager.getVisitorManager().getVisitor(visitorid);
					// If the id is not cached, the fields stay empty but the id is kept, so a
					// submit still goes to the server.
					if (null != visitor) {
						name_et.setText(visitor.getName());
						mobile_et.setText(visitor.getMobileNumber());
						qq_et.setText(visitor.getQQNumber());
						mail_et.setText(visitor.getEmail());
						remark_et.setText(visitor.getRemarks());
					}
				}
			}
		}
	}
	
	/**
	 * Only the back button and the finish text are wired to this listener.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_btn:
				CardActivity.this.finish();
				break;
			case R.id.finish_tv:
				alterCardInfo();
				break;
			}
		}
	};
	
	//alter visitor card information
	private void alterCardInfo() {
		// -1, no id or one that could not be parsed, is refused here.
		if (-1 == visitorid) {
			UIHelper.ToastMessage(this, getString(R.string.card_visitor_excep_tip));
		} else {
			String name = name_et.getText().toString();
			String mobilephone = mobile_et.getText().toString();
			String qq = qq_et.getText().toString();
			String email = mail_et.getText().toString();
			String remarks = remark_et.getText().toString();
			
			// Only the name is required; the other fields may be empty strings and are sent as
			// such.
			if ("".equals(name)) {
				UIHelper.ToastMessage(this, getString(R.string.card_info_name_empty_tip));
			} else {
				// Each submit fills its own map, which only its worker thread reads later.
				final Map<String, Object> params = new HashMap<String, Object>();
				params.put("name", name);
				params.put("mobilephone", mobilephone);
				params.put("qq", qq);
				params.put("email", email);
				params.put("remarks", remarks);
				
				// The dialog is shown before the thread starts and is closed only in the handler,
				// so every path through the worker has to end in handler.sendMessage.
				showLoading();
				
				// Created here on the UI thread, so handleMessage runs on that thread and can
				// dismiss the dialog and show toasts.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						closeLoading();
						
						// Both FAILED (server refused) and EXCEPTION (AppException) show the failure
						// toast.
						if (msg.what == StateCode.OK) {
							UIHelper.ToastMessage(CardActivity.this, getString(R.string.card_alter_success));
						} else {
							UIHelper.ToastMessage(CardActivity.this, getString(R.string.card_alter_failed));
						}
					}
				};
				
				new Thread() {
					public void run() {
						Message msg = new Message();
						AppContext ac = (AppContext)getApplication();
						
						try {
							// Sends the visitor id, the logged-in user id, the dispatch client's
							// token key and the field map in one call; result.OK() alone decides
							// between OK and FAILED.
							Result result = ac.alterVisitorCardInfo(visitorid, ac.getUserId(), 
																	CommandDispatchClient.getCommandDispatchClient().getTokenkey(), params);
							
							// The cached Visitor is changed only after the server accepts the
							// edit. The visitor-changed broadcast then carries it.
							if (result.OK()) {
								Visitor visitor = VisitorManager.getVisitorManager().getVisitor(visitorid);
								if (null != visitor) {
									// Values come from the params map captured at submit time
									// rather than from the EditTexts, so edits typed into the form
									// after submitting are not copied into the cache.
									visitor.setName(params.get("name").toString());
									visitor.setMobileNumber(params.get("mobilephone").toString());
									visitor.setQQNumber(params.get("qq").toString());
									visitor.setEmail(params.get("email").toString());
									visitor.setRemarks(params.get("remarks").toString());
									
									Intent broadcast = new Intent(Constants.ACTION_LOCAL_SERVICE);
									broadcast.putExtra("broadcast_type", StateCode.BROADCAST_CODE_VISITOR_CHANGED);
									broadcast.putExtra("visitor", visitor);
									sendBroadcast(broadcast);
								}
								
								msg.what = StateCode.OK;
							} else {
								msg.what = StateCode.FAILED;
							}
						} catch (AppException e) {
							e.printStackTrace();
							// The exception travels in msg.obj, though the handler looks only at
							// msg.what.
							msg.what = StateCode.EXCEPTION;
							msg.obj = e;
						}
						
						handler.sendMessage(msg);
					}
				}.start();
				
			}
		}
	}
	
	@Override
	protected void onResume() {
		Intent broadcast = new Intent(Constants.ACTION_LOCAL_SERVICE);
		broadcast.putExtra("broadcast_type", StateCode.BROADCAST_CODE_UI_RESUME);
		broadcast.putExtra("error_code", true);
		sendBroadcast(broadcast);
		
		super.onResume();
	}

	/**
	 * The dialog is built once and reused; later calls only show it again with the same title
	 * text.
	 */
	private void showLoading() {
		if (null == alertDialog) {
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alertDialog.setCanceledOnTouchOutside(false);
			Window w = alertDialog.getWindow();
			w.setBackgroundDrawableResource(android.R.color.transparent);
			alertDialog.show();
			// The custom loading layout is put into the window after show(), and the title view is
			// looked up in it afterwards.
			w.setContentView(R.layout.loadingdialog);

			TextView title_tx = (TextView) w.findViewById(R.id.loading_title);
			title_tx.setText(getString(R.string.card_alter_tip));
		} else {
			alertDialog.show();
		}
	}
	
	/**
	 * Does nothing if showLoading was never called, since the dialog is only created there.
	 */
	private void closeLoading() {
		if (null != alertDialog) {
			alertDialog.dismiss();
		}
	}
}
