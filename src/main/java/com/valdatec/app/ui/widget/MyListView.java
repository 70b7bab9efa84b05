/*
 * A pull-to-refresh ListView driven by a small state machine. onTouchEvent turns vertical finger
 * travel into a header top padding and a state. changeState makes the header's arrow, spinner and
 * tip match that state. On release the gesture either starts a refresh or hides the header. The
 * header is hidden by a negative top padding equal to its measured height. While REFRESHING, pulls
 * are ignored until the owner calls onRefreshComplete, the only way back to DONE from that state.
 */
package com.valdatec.app.ui.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdatec.app.R;

/**
 * 下拉刷新列表：列表在顶部时往下拉出头部（布局 head），拉过头部高度后松手即刷新，
 * 刷新期间头部一直显示，调用 onRefreshComplete() 后收起。
 */
public class MyListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * DONE hides the header, PULL_TO_REFRESH shows it in part, RELEASE_TO_REFRESH applies once it
     * is fully exposed, and REFRESHING pins it open.
     */
    private static final int DONE = 0;
    private static final int PULL_TO_REFRESH = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;
    private static final int RATIO = 2; // 手指移动距离与头部露出距离之比

    private View mHeadView;
    private ImageView mArrowImageView;
    private ProgressBar mProgressBar;
    private TextView mTipsTextView;
    private TextView mLastUpdatedTextView;
    private int mHeadHeight;
    private int mState = DONE;
    private boolean mRecording; // 是否从列表顶部开始记录下拉
    private float mStartY;
    private OnRefreshListener mRefreshListener;

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeadView = LayoutInflater.from(context).inflate(R.layout.head, null);
        mArrowImageView = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
        mProgressBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
        mTipsTextView = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
        mLastUpdatedTextView = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);

        // Measured with unspecified specs before any layout so its height is known now; the hiding
        // padding in changeState depends on it.
        mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mHeadHeight = mHeadView.getMeasuredHeight();
        // Null data and not selectable, so tapping the header does nothing as a list item.
        addHeaderView(mHeadView, null, false);
        setLastUpdated();
        changeState(DONE);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    /** 刷新结束：收起头部并更新“最后更新”时间 */
    public void onRefreshComplete() {
        // The time is updated before hiding, so the next pull shows when this refresh ended.
        setLastUpdated();
        changeState(DONE);
    }

    private void setLastUpdated() {
        // This time text is filled into the ptr_last_updated string as its format argument.
        String time = DateFormat.format("yyyy-MM-dd kk:mm", System.currentTimeMillis()).toString();
        mLastUpdatedTextView.setText(getContext().getString(R.string.ptr_last_updated, time));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A pull only counts if the gesture starts with the first row visible.
            mRecording = getFirstVisiblePosition() == 0;
            mStartY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            // If the list scrolls back to the top during a gesture, recording starts there and
            // travel is measured from this point, not from the down event.
            if (!mRecording && getFirstVisiblePosition() == 0) {
                mRecording = true;
                mStartY = ev.getY();
            }
            if (mRecording && mState != REFRESHING) {
                // Finger travel is halved. Example: a finger 150 px below the start gives pulled
                // 75; with a 60 px header that is past full height, so the state is
                // RELEASE_TO_REFRESH with top padding 15.
                int pulled = (int) (ev.getY() - mStartY) / RATIO;
                if (pulled > 0) {
                    changeState(pulled >= mHeadHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
                    // Padding grows from -mHeadHeight (hidden) through 0 (fully shown) and beyond,
                    // stretching the header as the finger keeps pulling.
                    mHeadView.setPadding(0, pulled - mHeadHeight, 0, 0);
                    // Keeps the header at the top so it stays in view while the padding changes.
                    setSelection(0);
                } else if (mState != DONE) {
                    changeState(DONE);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Only a fully exposed header triggers a refresh; the header then stays open because
            // REFRESHING sets padding 0.
            if (mState == RELEASE_TO_REFRESH) {
                changeState(REFRESHING);
                if (mRefreshListener != null) {
                    mRefreshListener.onRefresh();
                }
            } else if (mState == PULL_TO_REFRESH) {
                // A partial pull snaps the header shut without refreshing.
                changeState(DONE);
            }
            mRecording = false;
            break;
        }
        // The list still gets every event, so normal scrolling goes on alongside the pull.
        return super.onTouchEvent(ev);
    }

    /** 按状态设置头部的提示文字、箭头、进度圈和位置 */
    private void changeState(int state) {
        mState = state;
        switch (state) {
        case PULL_TO_REFRESH:
        case RELEASE_TO_REFRESH:
            mArrowImageView.setVisibility(View.VISIBLE);
            // The arrow flips 180 degrees once releasing would refresh. These two states leave the
            // padding to the caller, which sets it from the pull distance.
            mArrowImageView.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
            mProgressBar.setVisibility(View.GONE);
            mTipsTextView.setText(state == RELEASE_TO_REFRESH
                    ? R.string.ptr_release_to_refresh : R.string.ptr_pull_to_refresh);
            break;
        case REFRESHING:
            mArrowImageView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            mTipsTextView.setText(R.string.ptr_refreshing);
            mHeadView.setPadding(0, 0, 0, 0);
            break;
        default:
            mArrowImageView.setVisibility(View.VISIBLE);
            mArrowImageView.setRotation(0);
            mProgressBar.setVisibility(View.GONE);
            mTipsTextView.setText(R.string.ptr_pull_to_refresh);
            // Negative padding of the full header height moves the header out of view.
            mHeadView.setPadding(0, -mHeadHeight, 0, 0);
            break;
        }
    }
}
