/*
 * Feeds chat messages to a list view. Each row is split into the current user's messages or
 * everyone else's by comparing its sender ID with the user ID read from the application context at
 * construction. Each side inflates its own layout, and a view holder caches the time and text
 * views so recycled rows are refilled without new lookups.
 */
package com.ixvelio.kf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvelio.kf.R;
import com.ixvelio.kf.app.AppContext;
import com.ixvelio.kf.bean.ChatMessage;
import com.ixvelio.kf.utils.MsgHelper;
import com.ixvelio.kf.utils.TimeZoneUtils;

import java.util.List;

public class ChatListAdapter extends BaseAdapter {
	private static final int ITEM_TYPE_COUNT = 2;
	private List<ChatMessage> mDatas = null;
	/**
	 * Read once in the constructor, so rows keep comparing against this ID even if the app's user
	 * later changes.
	 */
	private int userid = 0;

	public ChatListAdapter(Context context) {
		userid = ((AppContext) context.getApplicationContext()).getUserId();

		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
	}

	private Context context;
	private LayoutInflater layoutInflater;

	public void loadChatMessage(List<ChatMessage> newDatas) {
		// The list is kept by reference and redrawn at once; a null list shows as zero rows.
		mDatas = newDatas;
		this.notifyDataSetChanged();
	}

	public int getDataSize() {
		return (null != mDatas ? mDatas.size() : 0);
	}

	@Override
	public int getViewTypeCount() {
		return ITEM_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 means the user's own message and 1 means any other, matching ITEM_TYPE_COUNT; the
		// list passes getView only recycled rows of the same type, so a left layout is never
		// refilled as a right one.
		return (mDatas.get(position).getSenderID() == userid ? 0 : 1);
	}

	@Override
	public int getCount() {
		return (null != mDatas ? mDatas.size() : 0);
	}

	@Override
	public Object getItem(int postion) {
		return mDatas.get(postion);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessage msg = mDatas.get(position);
		Boolean isMe = (msg.getSenderID() == userid);

		MsgViewHolder holder = null;
		if (null == convertView) {
			if (isMe) {
				convertView = layoutInflater.inflate(R.layout.msg_item_right,
						null);
			} else {
				convertView = layoutInflater
						.inflate(R.layout.msg_item_left, null);
			}
			holder = new MsgViewHolder();
			holder.time_tv = (TextView) convertView
					.findViewById(R.id.msgtime_tv);
			holder.msg_tv = (TextView) convertView.findViewById(R.id.msgtext_tv);
			convertView.setTag(holder);
		} else {
			holder = (MsgViewHolder) convertView.getTag();
		}

		// Send time is shown with seconds, for example 14:05:09.
		holder.time_tv.setText(TimeZoneUtils.formatDateTime(msg.getSendTime(), "HH:mm:ss"));
		holder.msg_tv.setText(MsgHelper.convertChatMsg(context, msg));

		return convertView;
	}

	public static class MsgViewHolder {
		public TextView time_tv;
		public TextView msg_tv;
	}
}
