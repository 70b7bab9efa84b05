package com.valdatec.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 解决 横向滑动引起的 纵向上下滑动
 
 */
public class MyGallery extends Gallery {

	/** fling 之后的 200ms 内为 true，此时拦截触摸事件
	 */
	private boolean isMove = false;
	private long moveCurrentTime = 0;
	

	/**
	 * Minimum distance in dp to lock this view in the current scroll mode.
	 */
	private static final int DRAG_BOUNDS_IN_DP = 20;

	private static final int SCROLL_LOCK_NONE = 0;
	private static final int SCROLL_LOCK_VERTICAL = 1;
	private static final int SCROLL_LOCK_HORIZONTAL = 2;

	private int mDragBoundsInPx = 0;
	private float mTouchStartX;
	private float mTouchStartY;
	private int mScrollLock = SCROLL_LOCK_NONE;

	public MyGallery(Context context) {
		super(context);
		initCustomGallery(context);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		initCustomGallery(context);
	}

	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initCustomGallery(context);
	}

	private void initCustomGallery(Context context) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// 20 dp rounded to pixels; density 1.5 gives 30 px.
		mDragBoundsInPx = (int) (DRAG_BOUNDS_IN_DP * scale + 0.5f);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		boolean shouldPreventParentDrag = isMove;

		int action = ev.getAction();

		switch (action) {
		// Action codes are MotionEvent's: 0 DOWN, 1 UP, 2 MOVE, 3 CANCEL.
		case 2:
			// Within 200 ms of the last onScroll the gesture is never intercepted, so the
			// gallery's own scroll keeps receiving events.
			if ((System.currentTimeMillis() - moveCurrentTime) >= 200) {

				// MOVE
				// Get our current X and Y
				float touchDistanceX = ev.getX() - mTouchStartX;
				float touchDistanceY = ev.getY() - mTouchStartY;

				// Figure out if we have moved in a direction far enough.
				if (Math.abs(touchDistanceY) > mDragBoundsInPx) {

					// Moved in the y direction. Lock vertical direction.
					mScrollLock = SCROLL_LOCK_VERTICAL;

					shouldPreventParentDrag = false;

				} else if (Math.abs(touchDistanceX) > mDragBoundsInPx) {

					// Moved in the x direction. Lock horizontal direction.
					mScrollLock = SCROLL_LOCK_HORIZONTAL;

					// Intercept this gesture from the child views.
					shouldPreventParentDrag = true;

				}

			} else {

				shouldPreventParentDrag = false;
			}
			break;

		case 0:
			if ((System.currentTimeMillis() - moveCurrentTime) >= 200) {

				// DOWN
				mTouchStartX = ev.getX();
				mTouchStartY = ev.getY();

				// Reset the scroll lock.
				mScrollLock = SCROLL_LOCK_NONE;

				// Also pass this event to the gallery itself
				super.onTouchEvent(ev);
			}else {
				shouldPreventParentDrag = false;
			}
			break;

		case 1:
		case 3:

			// UP / CANCEL
			super.onTouchEvent(ev);
			break;
		}

		// True takes the rest of the gesture from the children; isMove keeps this true for 200 ms
		// after a fling.
		return shouldPreventParentDrag;
	}

	/**
	 * True when the finger moved right, which brings the item on the left into view.
	 */
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		return e2.getX() > e1.getX();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		isMove = true;
		// Clears isMove 200 ms later on a background thread; an interrupt leaves it true.
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					Thread.sleep(200);
					isMove = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();

		// 每次 fling 只移动一项
		int kEvent;
		if (isScrollingLeft(e1, e2)) {
			kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		// A D-pad key moves exactly one item per fling. super.onFling is not called, so there is
		// no momentum scroll.
		onKeyDown(kEvent, null);
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Timestamp for the 200 ms window in onInterceptTouchEvent.
		moveCurrentTime = System.currentTimeMillis();
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

}
