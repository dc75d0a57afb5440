/*
 * Backs an expandable list of visitors grouped under titled headers; the group list is stored as
 * given, not copied. Group rows show only the title. Child rows show an online or offline icon,
 * the name, an unread badge, a source line, the enter time and the last message converted by
 * MsgHelper. Both row kinds cache their views in small holder classes stored as view tags.
 */
package com.ixvelio.kf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelio.kf.R;
import com.ixvelio.kf.bean.CustomerListGroup;
import com.ixvelio.kf.bean.CustomerListItem;
import com.ixvelio.kf.bean.Visitor;
import com.ixvelio.kf.utils.MsgHelper;
import com.ixvelio.kf.utils.TimeZoneUtils;

import java.util.List;

public class CustomerExpandableListViewAdapter extends BaseExpandableListAdapter {
	private Context context;
	private LayoutInflater listContainer;
	private List<CustomerListGroup> mGroups = null;

	public CustomerExpandableListViewAdapter(Context context,
			List<CustomerListGroup> groups) {
		this.context = context;
		this.mGroups = groups;
		listContainer = LayoutInflater.from(context);
	}

	public int getGroupCount() {
		return mGroups.size();
	}

	/**
	 * Reads the size of the group's customer list, so every group needs a non-null list.
	 */
	public int getChildrenCount(int index) {
		return mGroups.get(index).getCustomerList().size();
	}

	public Object getGroup(int index) {
		return mGroups.get(index);
	}

	public Object getChild(int groupIndex, int childIndex) {
		return mGroups.get(groupIndex).getCustomerList().get(childIndex);
	}

	public long getGroupId(int groupIndex) {
		return groupIndex;
	}

	public long getChildId(int groupIndex, int childIndex) {
		// IDs are positions within the group, which is why hasStableIds reports false.
		return childIndex;
	}

	public boolean hasStableIds() {
		return false;
	}

	public View getGroupView(int groupIndex, boolean isExpand, View convertView,
			ViewGroup parent) {
		ListGroupItemHeader listGroupItem = null;
		if (null == convertView) {
			convertView = listContainer.inflate(R.layout.customer_group_item,
					null);
			listGroupItem = new ListGroupItemHeader();
			listGroupItem.tvGroupName = (TextView) convertView
					.findViewById(R.id.group_title_tv);
			convertView.setTag(listGroupItem);
		} else {
			listGroupItem = (ListGroupItemHeader) convertView.getTag();
		}
		listGroupItem.tvGroupName.setText(mGroups.get(groupIndex).getTitle());
		return convertView;
	}

	static class ListGroupItemHeader {
		TextView tvGroupName;
	}

	public View getChildView(int groupIndex, int childIndex,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ListItemHeader listItem = null;
		if (null == convertView) {
			convertView = listContainer.inflate(R.layout.customer_list_item,
					null);
			listItem = new ListItemHeader();
			listItem.ivState = (ImageView) convertView
					.findViewById(R.id.visitor_state_icon);
			listItem.tvEntertime = (TextView) convertView
					.findViewById(R.id.visitor_enter_time_tv);
			listItem.tvMessage = (TextView) convertView
					.findViewById(R.id.visitor_message_tv);
			listItem.tvName = (TextView) convertView
					.findViewById(R.id.visitor_name_tv);
			listItem.tvRef = (TextView) convertView
					.findViewById(R.id.visitor_from_title_tv);
			listItem.tvUnread = (TextView) convertView
					.findViewById(R.id.visitor_unread_tv);

			convertView.setTag(listItem);
		} else {
			listItem = (ListItemHeader) convertView.getTag();
		}

		CustomerListItem item = mGroups.get(groupIndex).getCustomerList()
				.get(childIndex);
		// Any status but offline shows the online icon.
		if (Visitor.VISITOR_STATUS_OFFLINE != item.getStatus()) {
			listItem.ivState.setImageResource(R.drawable.online);
		} else {
			listItem.ivState.setImageResource(R.drawable.offline);
		}
		listItem.tvName.setText(item.getName());
		// The count text is always set, but the badge is hidden for zero or negative counts, so 0
		// unread shows nothing.
		listItem.tvUnread.setText(String.valueOf(item.getUnRead()));

		int unRead = item.getUnRead();
		if (unRead < 1) {
			listItem.tvUnread.setVisibility(View.GONE);
		} else {
			listItem.tvUnread.setVisibility(View.VISIBLE);
		}

		// Builds the source line from district, referrer and keyword, skipping empty parts. With
		// district "D", referrer "R" and keyword "K", the text is "D | R | K". With only district
		// "D" set, it is "D | " followed by the direct-input string.
		StringBuffer sb = new StringBuffer();
		if (!"".equals(item.getDistrict())) {
			sb.append(item.getDistrict() + " | ");
		}

		// The direct-input tip appears only when both referrer and keyword are empty; one
		// non-empty value is enough to show the real source instead.
		if ("".equals(item.getReferece()) && "".equals(item.getKeyword())) {
			sb.append(this.context.getString(R.string.direct_input_tip));
		} else {
			if (!"".equals(item.getReferece())) {
				sb.append(item.getReferece() + " | ");
			}
			if (!"".equals(item.getKeyword())) {
				sb.append(item.getKeyword());
			}
		}

		listItem.tvRef.setText(sb.toString());

		// Enter time shows hours and minutes only, for example 09:42, while chat rows also show
		// seconds.
		listItem.tvEntertime.setText(TimeZoneUtils.formatDateTime(item.getEnterTime(), "HH:mm"));

		listItem.tvMessage.setText(MsgHelper.convertChatMsg(context, item.getLastMessage()));

		return convertView;
	}

	/**
	 * Every visitor row reports itself selectable, so child clicks are delivered for any row.
	 */
	public boolean isChildSelectable(int groupIndex, int childIndex) {
		return true;
	}

	static class ListItemHeader {
		ImageView ivState;
		TextView tvName;
		TextView tvUnread;
		TextView tvRef;
		TextView tvEntertime;
		TextView tvMessage;
	}
}
