/*
 * Links a history bar list to a readout. onPositionChanged, an override of the parent's hook,
 * receives a scroll offset, picks the date nearest the centre and writes its day, steps and floors
 * into the three TextViews. dispatchTouchEvent sees each touch before the parent does and keeps
 * mTouching, so onPositionChanged can tell a finger drag from other scrolling, fade the flag out
 * once, and let release fade it back in. setContext, setFlagView, setContentText,
 * setITEM_BAR_WIDTH and setDaySportData must all be called before the first scroll, because
 * onPositionChanged uses them directly.
 */
package com.valdatec.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.valdatec.app.R;
import com.valdatec.app.db.model.DaySportDataModel;
import com.valdatec.app.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 历史柱状图的横向列表。位置 0 是左侧占位，位置 n 是第 n-1 天（日期升序），滚动 (n-1) 个柱宽时第 n 项居中。
 * 滚动时把居中那天的日期、步数、楼层写到 setContentText 给的三个 TextView；
 * 手指拖动时标记图淡出，松手后淡入。
 */
public class MyHorizontialListView extends HorizontialListView {

    private Context mContext;
    private MyImageView mFlagView;
    private TextView mDateText;
    private TextView mStepText;
    private TextView mFloorText;
    private Map<String, DaySportDataModel> mDaySportData;
    private List<String> mDates = new ArrayList<String>(); // mDaySportData 的日期，升序
    private int ITEM_BAR_WIDTH;          // 每天所占宽度(px)
    /**
     * Last offset seen by onPositionChanged; only a different offset during a touch starts the
     * fade-out.
     */
    private int mLastScrollPos = -1;
    private boolean mTouching;
    /**
     * Set when the fade-out starts and cleared on release, so each drag runs one fade-out and one
     * fade-in instead of restarting the animation on every scroll step.
     */
    private boolean mFlagHidden;

    public MyHorizontialListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setFlagView(MyImageView flagView) {
        mFlagView = flagView;
    }

    public void setContentText(TextView date, TextView step, TextView floor) {
        mDateText = date;
        mStepText = step;
        mFloorText = floor;
    }

    /** 可在后台线程调用；日期在此排好序，下次排列时显示 */
    public void setDaySportData(Map<String, DaySportDataModel> daySportData) {
        // Sorting works on a copy of the keys and the list reference is swapped in afterwards, so
        // onPositionChanged never sees a half-sorted list; ascending string order matches day
        // order for keys that start with a fixed-width date.
        List<String> dates = new ArrayList<String>(daySportData.keySet());
        Collections.sort(dates);
        mDaySportData = daySportData;
        mDates = dates;
    }

    public void setITEM_BAR_WIDTH(int width) {
        ITEM_BAR_WIDTH = width;
    }

    /** 滚动到横向位置 x(px) */
    public void scrollTo(int x) {
        // Only stores the offset and asks for layout; nothing moves until that layout pass.
        mScrollPos = x;
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mTouching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouching = false;
            if (mFlagHidden) {
                mFlagHidden = false;
                // The fade-in plays only if a fade-out ran; with no fill-after, the flag returns
                // to its normal, fully visible state when it ends.
                mFlagView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.flag_alpha_in));
            }
        }
        // Always passes the event on; this override only observes the gesture.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPositionChanged(int scrollPos) {
        if (scrollPos != mLastScrollPos && mTouching && !mFlagHidden) {
            mFlagHidden = true;
            Animation out = AnimationUtils.loadAnimation(mContext, R.anim.flag_alpha_out);
            // Keeps the faded-out state after the animation ends; without it the flag would pop
            // back into view before the fade-in.
            out.setFillAfter(true);
            mFlagView.startAnimation(out);
        }
        mLastScrollPos = scrollPos;

        List<String> dates = mDates;
        // Nothing is shown until the bar width is set and data has arrived; the width check also
        // keeps the division below meaningful.
        if (ITEM_BAR_WIDTH == 0 || dates.isEmpty()) {
            return;
        }
        // 居中的那天
        int index = Math.min(Math.round((float) scrollPos / ITEM_BAR_WIDTH), dates.size() - 1);
        String date = dates.get(index);
        DaySportDataModel model = mDaySportData.get(date);
        // Keys are expected to begin with a 10-character date, since substring(0, 10) throws on
        // anything shorter.
        mDateText.setText(date.substring(0, 10) + " " + TimeUtils.getDayOfWeekStringCN(date));
        // A date with no model shows 0 for both steps and floors.
        mStepText.setText(model != null ? String.valueOf(model.getSteps()) : "0");
        mFloorText.setText(model != null ? String.valueOf(model.getFloor()) : "0");
    }
}
