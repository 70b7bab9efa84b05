/*
 * Lays out adapter items left to right and reuses no views: only children overlapping the visible
 * window are kept, and new ones are created from the adapter as they scroll into view. All scroll
 * state lives in mScrollPos. Gestures and the Scroller change it and request a layout; onLayout
 * clamps it, calls fillChildren to add and drop children, then positions them. mFirstPosition and
 * mFirstLeft tie the first child to its adapter index and content offset, which lets taps map back
 * to positions. While a fling runs, onLayout schedules another layout for each frame.
 */
package com.valdatec.app.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 横向列表：按适配器从左到右排列各项，只保留可见的子视图；可拖动、惯性滑动，点击一项触发 OnItemClickListener。
 */
public class HorizontialListView extends AdapterView<ListAdapter> {

    /** 外层纵向滚动视图；横向拖动时阻止它拦截触摸 */
    public CustomScrollView parentScrollView;

    protected ListAdapter mAdapter;
    protected int mScrollPos;                      // 内容向左滚过的距离(px)
    /**
     * Until fillChildren has measured through to the last item, scrolling right has no cap.
     */
    private int mMaxScroll = Integer.MAX_VALUE;    // 排到最后一项之前未知
    private int mFirstPosition;                    // 第一个子视图对应的位置
    private int mFirstLeft;                        // 第一个子视图在内容中的左边界
    private boolean mDataSetChanged;
    private final Scroller mScroller;
    private final GestureDetector mGesture;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Any adapter change drops all children on the next layout and restarts measuring from
            // item 0; mScrollPos is kept and then clamped.
            mDataSetChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataSetChanged = true;
            requestLayout();
        }
    };

    /**
     * Posting this instead of calling requestLayout inside onLayout schedules the next fling frame
     * after the current layout pass ends.
     */
    private final Runnable mRequestLayout = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public HorizontialListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling. Returning true makes dispatchTouchEvent claim the down
                // event, so this view keeps receiving the rest of the gesture.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only a drag with more horizontal than vertical movement stops the outer scroll
                // view from intercepting the rest of the gesture.
                if (parentScrollView != null && Math.abs(distanceX) > Math.abs(distanceY)) {
                    parentScrollView.requestDisallowInterceptTouchEvent(true);
                }
                // distanceX is the previous x minus the current x, so dragging left gives a
                // positive value and moves further into the content; rounding drops the fraction
                // on each event.
                mScrollPos += Math.round(distanceX);
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated because a leftward fling has negative velocity but must
                // increase mScrollPos; the fling is bounded by 0 and the mMaxScroll known at this
                // moment.
                mScroller.fling(mScrollPos, 0, (int) -velocityX, 0, 0, mMaxScroll, 0, 0);
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Children are placed in view coordinates, so comparing the tap x with each
                // child's left and right finds the hit child. Left is inclusive and right
                // exclusive, so a shared edge belongs to the right-hand child.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = mFirstPosition + i;
                        performItemClick(child, position, mAdapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mObserver);
        // Setting an adapter returns the list to the start and forces a full rebuild on the next
        // layout.
        mScrollPos = 0;
        mDataSetChanged = true;
        requestLayout();
    }

    /** 本列表没有选中项 */
    @Override
    public View getSelectedView() {
        return null;
    }

    /** 本列表没有选中项，不做处理 */
    @Override
    public void setSelection(int position) {
    }

    @Override
    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        // With no children this returns mFirstPosition minus one.
        return mFirstPosition + getChildCount() - 1;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first. The detector always sees it too, and the event counts as
        // handled if either one consumed it.
        boolean handled = super.dispatchTouchEvent(ev);
        return mGesture.onTouchEvent(ev) || handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: with a wrap_content height, item 0 is built and measured without a height
        // limit, and that height, capped by any AT_MOST bound, becomes this view's height. With no
        // items, the suggested minimum is used.
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // 高度不固定时取第一项的高度
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                && mAdapter != null && mAdapter.getCount() > 0) {
            // This child is not added; it is built only to read its measured height.
            View child = makeChild(0, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = resolveSize(child.getMeasuredHeight(), heightMeasureSpec);
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        if (mDataSetChanged) {
            mDataSetChanged = false;
            removeAllViewsInLayout();
            mFirstPosition = 0;
            mFirstLeft = 0;
            mMaxScroll = Integer.MAX_VALUE;
        }
        // A running fling supplies the new position; computeScrollOffset returns false once the
        // fling has ended.
        if (mScroller.computeScrollOffset()) {
            mScrollPos = mScroller.getCurrX();
        }
        // Clamping before filling builds children around a reachable position, though mMaxScroll
        // may still be unknown at this point.
        mScrollPos = Math.max(0, Math.min(mScrollPos, mMaxScroll));
        fillChildren();
        // 排到最后一项后才知道最大滚动距离，超出则退回再排一次
        if (mScrollPos > mMaxScroll) {
            mScrollPos = mMaxScroll;
            // Stopping the scroller keeps the next frame from pushing past the end again.
            mScroller.forceFinished(true);
            fillChildren();
        }

        // Children sit at their content offsets minus mScrollPos, so the first child can start at
        // a negative x: with mFirstLeft 200 and mScrollPos 250 it starts at -50.
        int childLeft = mFirstLeft - mScrollPos;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
            childLeft += child.getMeasuredWidth();
        }
        // Subclasses get the final, clamped position after every layout, including each fling
        // frame.
        onPositionChanged(mScrollPos);

        if (!mScroller.isFinished()) {
            // While the fling continues, another layout is queued so the next onLayout reads the
            // next scroller offset.
            post(mRequestLayout);
        }
    }

    /** 每次排列后调用，scrollPos 为当前滚动距离 */
    protected void onPositionChanged(int scrollPos) {
    }

    /** 去掉移出可见区的子视图，在两端补上新进入的 */
    private void fillChildren() {
        int width = getWidth();
        // Children are measured to exactly this view's height, so items with match_parent fill it.
        int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
        // 去掉左边移出的
        while (getChildCount() > 0 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= mScrollPos) {
            mFirstLeft += getChildAt(0).getMeasuredWidth();
            mFirstPosition++;
            removeViewsInLayout(0, 1);
        }
        // childRight becomes the content offset of the right edge of the last kept child.
        int childRight = mFirstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            childRight += getChildAt(i).getMeasuredWidth();
        }
        // 去掉右边移出的
        while (getChildCount() > 0) {
            View last = getChildAt(getChildCount() - 1);
            // The last child is kept once its left edge lies left of the window's right edge,
            // mScrollPos plus width; children starting at or beyond that edge are removed.
            if (childRight - last.getMeasuredWidth() < mScrollPos + width) {
                break;
            }
            childRight -= last.getMeasuredWidth();
            removeViewsInLayout(getChildCount() - 1, 1);
        }
        // 右边补
        int position = mFirstPosition + getChildCount();
        // Items are added until the window's right edge is covered or the adapter runs out,
        // starting just after the last kept child.
        while (childRight < mScrollPos + width && position < mAdapter.getCount()) {
            View child = makeChild(position, heightSpec);
            int childWidth = child.getMeasuredWidth();
            // With no children kept, as after a data change, items lying wholly left of the window
            // are measured but not added, which advances mFirstLeft and mFirstPosition. Example:
            // with 100 px items and mScrollPos 250, items 0 and 1 are skipped and item 2 is added
            // with mFirstLeft 200.
            if (getChildCount() == 0 && childRight + childWidth <= mScrollPos) {
                // 还在可见区左边，只累计宽度
                mFirstLeft += childWidth;
                mFirstPosition++;
            } else {
                addViewInLayout(child, -1, child.getLayoutParams(), true);
            }
            childRight += childWidth;
            position++;
        }
        // Reaching the adapter's end sets the maximum scroll to content width minus view width,
        // never below 0, so a list narrower than the view cannot scroll.
        if (position == mAdapter.getCount()) {
            mMaxScroll = Math.max(0, childRight - width);
        }
        // 左边补
        while (mFirstLeft > mScrollPos && mFirstPosition > 0) {
            mFirstPosition--;
            View child = makeChild(mFirstPosition, heightSpec);
            mFirstLeft -= child.getMeasuredWidth();
            addViewInLayout(child, 0, child.getLayoutParams(), true);
        }
    }

    /** 向适配器取一项，按它的布局参数和 heightSpec 测量；没有布局参数时宽度自适应、高度填满 */
    private View makeChild(int position, int heightSpec) {
        // No convertView is passed, so the adapter builds every item afresh.
        View child = mAdapter.getView(position, null, this);
        LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            child.setLayoutParams(lp);
        }
        // Width is measured against an unspecified spec, so the child takes the width it asks for.
        // Height follows heightSpec, which is this view's exact height in fillChildren and
        // unspecified in onMeasure.
        child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.width),
                getChildMeasureSpec(heightSpec, 0, lp.height));
        return child;
    }
}
