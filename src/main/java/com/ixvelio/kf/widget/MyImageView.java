/*
 * An ImageView that saves each touch event's screen-absolute coordinates in public fields, then
 * hands the event to normal ImageView handling.
 */
package com.ixvelio.kf.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

public class MyImageView extends ImageView
{

	public int cur_x, cur_y;

	public MyImageView(Context context)
	{
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		cur_x = (int) event.getRawX();
		cur_y = (int) event.getRawY();
		return super.onTouchEvent(event);
	}

}
