/*
 * Lists emoji images for a grid. Each image pairs a code string, made of "/:" followed by a
 * number, with a drawable looked up by name at runtime. One shared instance is cached in a static
 * field and built from the application context. Each cell tags its image view with its code
 * string.
 */
package com.ixvelio.kf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixvelio.kf.R;
import com.ixvelio.kf.utils.EmojiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmojisGridAdapter extends BaseAdapter {
	private List<Map<String, Object>> mDatas;
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Created on the first getAdapter call and reused after that; the constructor is public, so
	 * separate instances can still be made.
	 */
	private static EmojisGridAdapter adapter = null;
	private final static int DEFAULT_EMOJIS_COUNT = 51;

	public EmojisGridAdapter(Context context) {
		mDatas = new ArrayList<Map<String, Object>>();

		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.initEmojisData();
	}

	public static EmojisGridAdapter getAdapter(Context context) {
		if (null == adapter) {
			adapter = new EmojisGridAdapter(context.getApplicationContext());
		}
		return adapter;
	}

	private void initEmojisData() {
		this.mDatas.clear();

		// The bound is inclusive, so numbers 801 through 852 are tried, 52 in all. A number whose
		// mapped name has no drawable gets ID 0 and is skipped, so getCount can be below 52.
		for (int i = 801; i <= 801 + DEFAULT_EMOJIS_COUNT; i++) {
			Map<String, Object> emoji_item = new HashMap<String, Object>();
			int imgId = this.context.getResources().getIdentifier(
					EmojiHelper.emoji("/:" + String.valueOf(i)), "drawable",
					this.context.getPackageName());
			if (0 < imgId) {
				emoji_item.put("phizstr", "/:" + String.valueOf(i));
				emoji_item.put("image", imgId);
				mDatas.add(emoji_item);
			}
		}
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (null == convertView) {
			convertView = layoutInflater.inflate(R.layout.emoji_cell_item, null);
			holder = new ViewHolder();

			holder.iv = (ImageView) convertView
					.findViewById(R.id.image_iv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Tagging the image view with its code string lets code holding only the view get the
		// emoji's code back through getTag.
		holder.iv.setTag(this.mDatas.get(position).get("phizstr").toString());
		holder.iv.setImageResource(Integer.parseInt(this.mDatas.get(position).get("image").toString()));

		return convertView;
	}

	public final class ViewHolder {
		ImageView iv;
	}
}
