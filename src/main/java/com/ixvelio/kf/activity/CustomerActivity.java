package com.ixvelio.kf.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.ixvelio.kf.R;
import com.ixvelio.kf.adapter.CustomerExpandableListViewAdapter;
import com.ixvelio.kf.app.AppManager;
import com.ixvelio.kf.bean.ChatMessage;
import com.ixvelio.kf.bean.CustomerListGroup;
import com.ixvelio.kf.bean.CustomerListItem;
import com.ixvelio.kf.bean.StateCode;
import com.ixvelio.kf.bean.Visitor;
import com.ixvelio.kf.manager.VisitorManager;
import com.ixvelio.kf.utils.Constants;
import com.ixvelio.kf.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 访客列表(主界面): visitors grouped by state, kept current by the local-service broadcasts
 */
public class CustomerActivity extends BaseActivity {

	private static final int REQUEST_CODE_CHAT = 10;

	private ExpandableListView listView = null;
	private CustomerExpandableListViewAdapter adapter = null;
	private List<CustomerListGroup> groups = new ArrayList<CustomerListGroup>();
	/** 未读消息数, 以访客ID为键 */
	private Map<Integer, Integer> unreadCounts = new HashMap<Integer, Integer>();
	/** 正在聊天的访客ID, -1 when no chat is open */
	private int chatVisitorId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer_activity);

		findViewById(R.id.titlerightbutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UIHelper.showUserSetting(CustomerActivity.this);
			}
		});

		listView = (ExpandableListView) findViewById(R.id.customer_lv);
		adapter = new CustomerExpandableListViewAdapter(this, groups);
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(childClickListener);

		registerReceiver(actionBroadcastReceiver, new IntentFilter(Constants.ACTION_LOCAL_SERVICE), Constants.PERMISSION_LOCAL_SERVICE, null);
		AppManager.getAppManager().addActivity(this);
		refreshCustomerList();
	}

	@Override
	protected void onResume() {
		Intent intent = new Intent(Constants.ACTION_LOCAL_SERVICE);
		intent.putExtra("broadcast_type", StateCode.BROADCAST_CODE_UI_RESUME);
		intent.putExtra("error_code", true);
		sendBroadcast(intent);

		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ChatActivity finishes with result 11.
		if (REQUEST_CODE_CHAT == requestCode) {
			chatVisitorId = -1;
			refreshCustomerList();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(actionBroadcastReceiver);
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	/**
	 * 按状态重建访客分组: in conversation (2), left a message (0), the others (online 1 and the rest)
	 */
	private void refreshCustomerList() {
		CustomerListGroup talking = new CustomerListGroup(getString(R.string.customer_group_talking));
		CustomerListGroup message = new CustomerListGroup(getString(R.string.customer_group_message));
		CustomerListGroup online = new CustomerListGroup(getString(R.string.customer_group_online));
		for (Visitor visitor : VisitorManager.getVisitorManager().getmVisitors().values()) {
			Integer unread = unreadCounts.get(visitor.getVisitorID());
			CustomerListItem item = new CustomerListItem(visitor, null != unread ? unread : 0);
			if (Visitor.VISITOR_STATUS_TALKING == visitor.getStatus()) {
				talking.getCustomerList().add(item);
			} else if (Visitor.VISITOR_STATUS_OFFLINE == visitor.getStatus()) {
				message.getCustomerList().add(item);
			} else {
				online.getCustomerList().add(item);
			}
		}
		groups.clear();
		groups.add(talking);
		groups.add(message);
		groups.add(online);
		adapter.notifyDataSetChanged();
		for (int i = 0; i < groups.size(); i++) {
			listView.expandGroup(i);
		}
	}

	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			CustomerListItem item = groups.get(groupPosition).getCustomerList().get(childPosition);
			chatVisitorId = item.getVisitorId();
			unreadCounts.remove(chatVisitorId);
			Intent intent = new Intent(CustomerActivity.this, ChatActivity.class);
			intent.putExtra("visitor_id", chatVisitorId);
			startActivityForResult(intent, REQUEST_CODE_CHAT);
			return true;
		}
	};

	private BroadcastReceiver actionBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getIntExtra("broadcast_type", 0)) {
			case StateCode.BROADCAST_CODE_MESSAGE_RECEIVED: {
				ChatMessage msg = (ChatMessage) intent.getSerializableExtra("chatmessage");
				if (null != msg && msg.getSenderID() != chatVisitorId) {
					Integer unread = unreadCounts.get(msg.getSenderID());
					unreadCounts.put(msg.getSenderID(), null != unread ? unread + 1 : 1);
				}
				refreshCustomerList();
				break;
			}
			case StateCode.BROADCAST_CODE_SESSION_OPEN:
			case StateCode.BROADCAST_CODE_SESSION_CLOSE:
			case StateCode.BROADCAST_CODE_VISITOR_CHANGED:
				refreshCustomerList();
				break;
			default:
				break;
			}
		}
	};
}
