/*
 * A text field with a drop-down list of strings, inflated as this layout's content and shown in a
 * PopupWindow. Tapping the row toggles the popup, but only after setData has supplied a non-empty
 * list. Picking a row closes the popup, copies that string into the text field, and then passes
 * its index to the optional item listener. The adapter reads the same m_data list, and the popup
 * is built on the first tap and reused after that.
 */
package com.ixvelio.kf.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvelio.kf.R;

import java.util.List;

public class ComboBox extends LinearLayout {
	private Context context = null;
	private View view = null;
	private View vLayout = null;
	private ListView listView = null;
	private PopupWindow popupWindow = null;
	private ImageButton arrow_btn = null;
	private EditText input_et = null;
	private ListViewItemClickListener itemClickListener = null;

	private ListViewAdapter adapter = null;
	private List<String> m_data = null;

	public ComboBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public ComboBox(Context context) {
		super(context);
		this.context = context;
		init();
	}

	private void init() {
		View newView = LayoutInflater.from(context).inflate(
				R.layout.combobox, this, true);
		// Inflated with no parent because it becomes the popup's content view rather than a child
		// of this layout.
		view = LayoutInflater.from(context).inflate(
				R.layout.combobox_listview, null);
		input_et = (EditText) newView.findViewById(R.id.input_et);
		listView = (ListView) view.findViewById(R.id.listview);
		vLayout = newView.findViewById(R.id.ly_combox);
		vLayout.setOnClickListener(listener);
		adapter = new ListViewAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int pos,
					long id) {
				popupWindow.dismiss();
				// The position maps straight into m_data because the adapter builds its rows from
				// that same list in index order.
				input_et.setText(m_data.get(pos));
				if (null != itemClickListener) {
					itemClickListener.onItemClick(pos);
				}
			}
		});
	}

	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			onComboBoxClick();
		}
	};

	private void onComboBoxClick() {
		// With null or empty data, any popup that is already open is closed and nothing is shown.
		if (null == m_data || m_data.size() < 1) {
			if (null != popupWindow) {
				popupWindow.dismiss();
			}
			return;
		}
		if (null == popupWindow) {
			// Width comes from getWidth() only when the popup is first built, so later size
			// changes are not applied to the reused popup; height is fixed at 420 pixels.
			popupWindow = new PopupWindow(view, getWidth(), 420);
			// Setting a background drawable lets an outside touch or the back key dismiss the
			// popup together with the focus and outside-touch flags.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.showAsDropDown(this, 0, 0);
		} else {
			// A second tap while the popup is open closes it, so the row acts as a toggle.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				popupWindow.showAsDropDown(this);
			}
		}
	}
	
	public void setData(List<String> data) {
		// Only the reference is stored; the adapter reads this list on every getCount and getView
		// call.
		m_data = data;
	}
	
	public void setText(String text) {
		input_et.setText(text);
	}
	
	/**
	 * 设置Item项的click事件监听器
	 * 
	 * @param listener
	 */
	public void setItemClickListener(ListViewItemClickListener listener) {
		itemClickListener = listener;
	}

	/**
	 * Item项被点击后的回调方法
	 * 
	 */
	public interface ListViewItemClickListener {
		void onItemClick(int position);
	}

	private class ListViewAdapter extends BaseAdapter {
		private LayoutInflater inflate = null;

		public ListViewAdapter(Context context) {
			inflate = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Returns 0 before setData is called, so the list shows no rows.
			return null == m_data ? 0 : m_data.size();
		}

		@Override
		public Object getItem(int position) {
			// Always null; the selected string is taken from m_data by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = null;
			// The row's TextView is cached as the view tag, so recycled rows skip findViewById.
			if (null == convertView) {
				convertView = inflate.inflate(R.layout.combobox_item, null);
				tv = (TextView) convertView.findViewById(R.id.content_tv);
				convertView.setTag(tv);
			} else {
				tv = (TextView) convertView.getTag();
			}
			tv.setText(m_data.get(position));
			return convertView;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// White or gray background marks the state, and clickability decides whether taps reach
		// onComboBoxClick.
		if (enabled) {
			vLayout.setBackgroundColor(Color.WHITE);
		} else {
			vLayout.setBackgroundColor(Color.GRAY);
		}
		vLayout.setClickable(enabled);
	}
}
