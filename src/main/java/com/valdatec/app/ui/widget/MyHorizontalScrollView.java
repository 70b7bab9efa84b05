/*
 * Converts the horizontal scroll offset into a number shown in a TextView, counting one per item,
 * where five items span item_Width_ratio * screen_Density pixels. The ratio, density, base and
 * TextView setters must all be called before any scroll event, because onScrollChanged divides by
 * the five-item width and writes to tview.
 */
package com.valdatec.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

/**
 * 
 * 横向滑动 选取年份
 * 
 */

public class MyHorizontalScrollView extends HorizontalScrollView {

	private int startPoint = 0; // 获得从哪一位置开始
	private int pageIndex; // 显示数值的基数：2 对应 20，4 对应 1925
	private float item_Width_ratio; // item图片的宽度
	private TextView tview;
	private Context mContext;
	private float screen_Density;

	public MyHorizontalScrollView(Context context) {
		super(context);
		mContext = context;
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	/**
	 * @param pageIndex
	 *            the pageIndex to set
	 */
	public void setPageIndex(int pageIndex) {
		// Only 2 and 4 are mapped; any other value leaves the previous base, which starts at 0.
		if (pageIndex == 2) {
			this.pageIndex = 20;
		} else if (pageIndex == 4) {
			this.pageIndex = 1925;
		}
	}

	/**
	 * @param startPoint
	 *            the startPoint to set
	 */
	public void setStartPoint(int startPoint) {
		this.startPoint = startPoint;
	}

	public void setItem_Width_ratio(float item_Width_ratio) {
		this.item_Width_ratio = item_Width_ratio;
	}

	public void setScreen_Density(float screen_Density) {
		this.screen_Density = screen_Density;
	}

	public void init() {
	}

	public void setTview(TextView tview) {
		this.tview = tview;
	}

	// 滑动
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		Log.e("onScrollChanged", ": " + l);

		int five_item = (int) (item_Width_ratio * screen_Density);
		int one_item = five_item / 5;
		int half_item = one_item / 2;

		// Example: ratio 100 and density 2 give five_item 200, one_item 40 and half_item 20. At l
		// 265 with base 1925 this is 1930, the offset is 65/40 = 1, and the remainder 25 exceeds
		// 20, so it rounds up to 1932.
		int baseYear = l / five_item * 5 + pageIndex;
		int offsetYear = (l % five_item) / one_item;
		int offsetCount = l % five_item;
		if (offsetCount % one_item > half_item) {
			offsetYear++;
		}

		tview.setText("" + (baseYear + offsetYear));
	}

	public void setStartPosition(int num) {

		smoothScrollTo( (int) (item_Width_ratio * screen_Density*num) - 3 , 0);

	}

}
