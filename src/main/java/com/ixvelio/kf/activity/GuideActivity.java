/*
 * Shows a full-screen, portrait-only pager of guide images that leads to the login screen.
 * addGuideView builds every page view into mListViews before the adapter is set, and
 * MyPagerAdapter hands those prebuilt views to the pager by position. Tapping the last image
 * starts LoginActivity and finishes this activity, so back does not return to the guide.
 */
package com.ixvelio.kf.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.ixvelio.kf.R;
import com.ixvelio.kf.widget.MyImageView;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {

	private List<View> mListViews = new ArrayList<View>();

	MyPagerAdapter myAdapter = null;

	private static final int GUIDE_VIEW_COUNT = 4; //导航界面个数
	private static final int GUIDE_VIEW_END_PRE = 3; //导航界面最后一屏的图片文件名前缀

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The PORTRAIT request below replaces this one, so the later call is the one in effect.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.guide);
		// The views must exist before setAdapter, because getCount reads mListViews.size().
		addGuideView();

		ViewPager pager = (ViewPager) findViewById(R.id.phizlayoutpage);
		myAdapter = new MyPagerAdapter();
		pager.setOnPageChangeListener(new GuiPageChangeListener());

		pager.setAdapter(myAdapter);
	}

	private void addGuideView(){
		// The loop starts at 1 and stops before GUIDE_VIEW_COUNT, so with 4 it runs for i = 1, 2,
		// 3 and builds three pages.
		for (int i = 1; i < GUIDE_VIEW_COUNT; i++) {
			MyImageView iv = new MyImageView(this);
			iv.setLayoutParams(new TableLayout.LayoutParams());

			// The image is looked up by name at run time. If no drawable has that name, the id is
			// 0 and getDrawable throws Resources.NotFoundException.
			int imgid = this.getResources().getIdentifier("guide"+i, "drawable", "com.ixvelio.kf");
			Drawable drawImg = this.getResources().getDrawable(imgid);
			iv.setImageDrawable(drawImg);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);

			// Only the image with i equal to GUIDE_VIEW_END_PRE (3, the last one built) gets the
			// click that leaves the guide.
			if(GUIDE_VIEW_END_PRE == i){ //final step
				iv.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						Intent intent = new Intent(GuideActivity.this, LoginActivity.class);
						GuideActivity.this.startActivity(intent);
						GuideActivity.this.finish();
					}
				});
			}
			mListViews.add(iv);
		}
	}

	class GuiPageChangeListener implements ViewPager.OnPageChangeListener {
		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageSelected(int position) {
		}
	}

	private class MyPagerAdapter extends PagerAdapter{

		public int getCount() {
			return mListViews.size();
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position));
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * The view is inserted at index 0 and returned as its own page key, which is what the
		 * identity check in isViewFromObject expects.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}
	}
}
