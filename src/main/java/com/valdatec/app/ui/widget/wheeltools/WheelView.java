/*
 * A wheel whose state is just the current index and a pixel offset from centre. moveBy applies
 * drag movement to the offset and changes the index every half row. Release starts a Scroller that
 * animates the offset back to zero, and computeScroll feeds that animation into the offset and
 * fires the finish callback when it ends. Row views come from the adapter, are measured once at
 * the view's width and cached by index; adapter or size changes drop the cache. The start callback
 * fires on the first move and the finish callback once the settle ends, so a tap with no movement
 * fires neither.
 */
package com.valdatec.app.ui.widget.wheeltools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖向滚轮选择器：当前项画在正中两条分隔线之间，上下各显示两项。
 * 手指拖动时滚动，松手后回弹到最近的一项并通知 OnWheelScrollListener。
 */
public class WheelView extends View {

    /**
     * The number of rows shown when the height is not fixed, and the divisor for the fallback row
     * height.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int SETTLE_DURATION = 200; // 回弹时长(ms)

    private AbstractWheelTextAdapter mAdapter;
    private final SparseArray<View> mItemViews = new SparseArray<View>(); // 已生成的项视图，按序号缓存
    private final List<OnWheelScrollListener> mScrollListeners = new ArrayList<OnWheelScrollListener>();
    private int mCurrentItem;
    private float mOffset;        // 当前项相对正中的偏移(px)，正值表示内容下移
    private int mItemHeight;
    private float mLastY;
    private boolean mDragging;    // 手指按着
    private boolean mScrolling;   // 已通知开始、尚未通知结束
    /**
     * Animates only the settle from the release offset back to zero.
     */
    private final Scroller mScroller;
    private final Paint mLinePaint = new Paint();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mLinePaint.setColor(0xFFCCCCCC);
        // Divider lines are one density-independent pixel thick.
        mLinePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        mAdapter = adapter;
        // Cached rows and row height belong to the old adapter and are rebuilt lazily.
        mItemViews.clear();
        mItemHeight = 0;
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int index) {
        // Stops any settle animation so it cannot overwrite the offset reset here.
        mScroller.forceFinished(true);
        mCurrentItem = index;
        mOffset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollListeners.add(listener);
    }

    /** 取第 index 项的视图，首次取时生成并按控件宽度测量、布局 */
    private View getItemView(int index) {
        View view = mItemViews.get(index);
        if (view == null) {
            // No convertView is passed, so every cached index inflates its own row.
            view = mAdapter.getItem(index, null, null);
            // Exact view width with free height; laying out at the origin lets onDraw draw the row
            // without a parent.
            view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, getWidth(), view.getMeasuredHeight());
            mItemViews.put(index, view);
        }
        return view;
    }

    private int getItemHeight() {
        if (mItemHeight == 0) {
            // Row height comes from item 0 and is cached until the adapter or size changes, so all
            // rows are assumed to be equally tall. If it measures 0, the view height is split
            // instead: 250 px gives 50.
            mItemHeight = getItemView(0).getMeasuredHeight();
            if (mItemHeight == 0) {
                mItemHeight = getHeight() / VISIBLE_ITEMS;
            }
        }
        return mItemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // 高度不固定时显示 VISIBLE_ITEMS 项
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                && mAdapter != null && mAdapter.getItemsCount() > 0) {
            // A throwaway row, not cached, measured at the final width.
            View item = mAdapter.getItem(0, null, null);
            item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Five rows tall within the spec's limit: 40 px rows ask for 200, cut down under
            // AT_MOST if there is less room.
            height = resolveSize(item.getMeasuredHeight() * VISIBLE_ITEMS, heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 宽度变了，缓存的项要重新测量
        mItemViews.clear();
        // Row height is recomputed from the remeasured rows.
        mItemHeight = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return;
        }
        int itemHeight = getItemHeight();
        // Example: a view 200 px tall with 40 px rows puts the centre row's top at 80.
        float centerTop = (getHeight() - itemHeight) / 2f; // 正中那一项的上边界
        // Rows drawn on each side of the current one: 200 / 80 + 2 = 4, covering half the view
        // plus spare rows so rows sliding in with the offset are drawn.
        int half = getHeight() / (2 * itemHeight) + 2;
        int first = Math.max(0, mCurrentItem - half);
        int last = Math.min(mAdapter.getItemsCount() - 1, mCurrentItem + half);
        for (int i = first; i <= last; i++) {
            canvas.save();
            // Each row sits at its index distance from the centre, shifted by the drag offset.
            // Example: current 5, row 3, offset 10 gives 80 - 80 + 10 = 10 px from the top.
            canvas.translate(0, centerTop + (i - mCurrentItem) * itemHeight + mOffset);
            getItemView(i).draw(canvas);
            canvas.restore();
        }
        // The dividers stay fixed while the rows move under them.
        canvas.drawLine(0, centerTop, getWidth(), centerTop, mLinePaint);
        canvas.drawLine(0, centerTop + itemHeight, getWidth(), centerTop + itemHeight, mLinePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // 外层滚动视图不要抢走拖动
            getParent().requestDisallowInterceptTouchEvent(true);
            // Stops a running settle so the new drag continues from the current offset.
            mScroller.forceFinished(true);
            mDragging = true;
            mLastY = event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            // The start callback fires on the first move, not on touch down.
            if (!mScrolling) {
                mScrolling = true;
                for (OnWheelScrollListener listener : mScrollListeners) {
                    listener.onScrollingStarted(this);
                }
            }
            // Moves by the change since the previous event, not since touch down.
            moveBy(event.getY() - mLastY);
            mLastY = event.getY();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mDragging = false;
            // 回弹到当前项的正中位置，结束在 computeScroll 里通知
            int offset = Math.round(mOffset);
            mScroller.startScroll(0, offset, 0, -offset, SETTLE_DURATION);
            invalidate();
            break;
        }
        // Consumes the whole gesture so move and up events keep arriving.
        return true;
    }

    /** 移动 dy 像素，越过半项就换当前项；首末项不能再往外拖 */
    private void moveBy(float dy) {
        int itemHeight = getItemHeight();
        int lastItem = mAdapter.getItemsCount() - 1;
        mOffset += dy;
        // Past half a row the neighbour becomes current and the offset is rebased onto it.
        // Example: with 40 px rows, offset 15 and dy 10 give 25 > 20, so the index drops by one
        // and the offset becomes -15.
        while (mOffset > itemHeight / 2f && mCurrentItem > 0) {
            mCurrentItem--;
            mOffset -= itemHeight;
        }
        while (mOffset < -itemHeight / 2f && mCurrentItem < lastItem) {
            mCurrentItem++;
            mOffset += itemHeight;
        }
        // At the first or last item an outward drag is cancelled, so the wheel cannot be pulled
        // past its ends.
        if ((mCurrentItem == 0 && mOffset > 0) || (mCurrentItem == lastItem && mOffset < 0)) {
            mOffset = 0;
        }
        invalidate();
    }

    @Override
    public void computeScroll() {
        // While the finger is down the offset belongs to moveBy.
        if (mDragging) {
            return;
        }
        if (mScroller.computeScrollOffset()) {
            // The animated offset, between the release offset and zero.
            mOffset = mScroller.getCurrY();
            invalidate();
        } else if (mScrolling) {
            // Cleared first so the finish callback fires once per gesture.
            mScrolling = false;
            mOffset = 0;
            invalidate();
            for (OnWheelScrollListener listener : mScrollListeners) {
                listener.onScrollingFinished(this);
            }
        }
    }
}
