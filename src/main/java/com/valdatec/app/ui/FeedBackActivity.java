/*
 * Feedback screen where the user types a suggestion and sends it from an action-bar menu item. The
 * text is trimmed, checked for emptiness and a 1000-character limit, then submitted on a worker
 * thread through CustomerServiceBiz. The isSending flag blocks another submission until the
 * worker's finally block clears it. Success shows a sliding notice banner on the UI thread, while
 * exceptions are logged and turned into codes 1000 to 1004 that IncomingHandler maps to toasts or
 * a re-login jump. Both Home and Back return to AboutActivity with the activities above it
 * cleared.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdatec.app.R;
import com.valdatec.app.biz.CustomerServiceBiz;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.ToastUtils;

import java.lang.ref.WeakReference;

public class FeedBackActivity extends BaseActivity {
    private EditText set_about_advice_edit;
    /**
     * Banner that slides down to show either the empty-input warning on red or the success notice
     * on blue; its text is set through suggest_notice.
     */
    private RelativeLayout no_Suggest_Notice;
    private TextView suggest_notice;
    private Context mContext;
    private Resources mResources;
    /**
     * Receives the result codes posted from the submit thread; built in initView on the UI thread,
     * so its messages are handled there.
     */
    private Handler mHandler;
    private CustomerServiceBiz customerServiceBiz;
    private MenuInflater mMenuInflater;
    private Menu mMenu;
    private ActionBar ab;
    private boolean isSending = false; // 当前是否正在提交

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_);
        // Views, handler and CustomerServiceBiz are set up here, before any menu click can reach
        // onOptionsItemSelected and use them.
        initView(); //初始化控件
        ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);  //设置Home图标可点击
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayShowHomeEnabled(false);
        ab.setTitle("用户反馈");
        setTagEvent("android-Advice & feedback");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {

            case android.R.id.home:
                // 回到AboutActivity，并关闭其上的Activity
                Intent mIntent = new Intent(FeedBackActivity.this, AboutActivity.class);
                // CLEAR_TOP finishes the activities above an existing AboutActivity in the task,
                // so this screen is closed rather than left on the back stack.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mIntent);

                // Fades the incoming screen in and slides this one out to the right.
                this.overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
                break;
            case R.id.send_advice:
                // A tap while an earlier submission's thread is still running falls to the else
                // branch below.
                if (!isSending) {
                    // Trimmed, so input made only of whitespace counts as empty, e.g. "   " gives
                    // length 0.
                    final String editValues = set_about_advice_edit.getText().toString().trim();
                    if (editValues.length() == 0) {
                        no_Suggest_Notice.setBackgroundColor(Color.rgb(168, 0, 0));
                        suggest_notice.setText("您还没有提建议哦~");
                        Animation slidingInAnima = AnimationUtils.loadAnimation(FeedBackActivity.this,
                                R.anim.slide_down_out);
                        no_Suggest_Notice.setVisibility(View.VISIBLE);
                        no_Suggest_Notice.startAnimation(slidingInAnima);
                        // This Handler binds to the UI thread's looper because it is created in a
                        // menu callback; the banner is hidden 5000 ms later.
                        new Handler().postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // 5秒后收起提示
                                        Animation slidingOutAnima = AnimationUtils.loadAnimation(FeedBackActivity.this,
                                                R.anim.slide_up_in);
                                        slidingOutAnima.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                // Set to GONE only once the slide-up finishes, so
                                                // the animation plays before the banner leaves the
                                                // layout.
                                                no_Suggest_Notice.setVisibility(View.GONE);
                                            }
                                        });
                                        no_Suggest_Notice.startAnimation(slidingOutAnima);
                                    }
                                }, 5000);
                        // Returning early leaves isSending false, so the user can type something
                        // and tap send again.
                        return true;
                    }
                    // Length counts the characters of the trimmed text, so 1000 passes and 1001 is
                    // refused with a toast.
                    if (editValues.length() > 1000) {
                        Toast.makeText(FeedBackActivity.this, "字数最多1000字", Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // Set on the UI thread before the worker starts, so a second tap that comes
                    // before the thread runs is already refused.
                    isSending = true;
                    // 提交建议
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int ret;
                                // Resubmits the same text for as long as the result is 717, with
                                // no delay and no cap on retries; any other result ends the loop.
                                do {
                                    ret = customerServiceBiz.submitFeedbackDS(editValues);
                                } while (ret == 717);

                                // Only 0 is taken as success; every other result ends in the
                                // generic failure toast.
                                if (ret == 0) {
                                    // Views may only be touched on the UI thread, hence
                                    // runOnUiThread from this worker thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            no_Suggest_Notice.setBackgroundColor(Color.rgb(67, 187, 239));
                                            suggest_notice.setText("已收录,谢谢您的反馈~");
                                            Animation slidingInAnima = AnimationUtils.loadAnimation(FeedBackActivity.this,
                                                    R.anim.slide_down_out);
                                            no_Suggest_Notice.setVisibility(View.VISIBLE);
                                            no_Suggest_Notice.startAnimation(slidingInAnima);
                                            // Created inside runOnUiThread, so this Handler binds
                                            // to the main looper rather than to the worker thread.
                                            new Handler().postDelayed(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // 5秒后收起提示
                                                            Animation slidingOutAnima = AnimationUtils.loadAnimation(FeedBackActivity.this,
                                                                    R.anim.slide_up_in);
                                                            slidingOutAnima.setAnimationListener(new Animation.AnimationListener() {
                                                                @Override
                                                                public void onAnimationStart(Animation animation) {
                                                                }

                                                                @Override
                                                                public void onAnimationRepeat(Animation animation) {
                                                                }

                                                                @Override
                                                                public void onAnimationEnd(Animation animation) {
                                                                    no_Suggest_Notice.setVisibility(View.GONE);
                                                                }
                                                            });
                                                            no_Suggest_Notice.startAnimation(slidingOutAnima);
                                                        }
                                                    }, 5000);
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(FeedBackActivity.this, "提交失败", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } catch (NetworkException e) {
                                // Each exception becomes its own code for IncomingHandler: 1001
                                // network instability, 1002 timeout, 1003 no server response, 1004
                                // server error.
                                LogUtils.e(mContext, e.getMessage(), e);
                                mHandler.obtainMessage(1001).sendToTarget();
                            } catch (NetworkTimeoutException e) {
                                LogUtils.e(mContext, e.getMessage(), e);
                                mHandler.obtainMessage(1002).sendToTarget();
                            } catch (ServerNotResponseException e) {
                                LogUtils.e(mContext, e.getMessage(), e);
                                mHandler.obtainMessage(1003).sendToTarget();
                            } catch (BusinessException e) {
                                LogUtils.e(mContext, e.getMessage(), e);
                                mHandler.obtainMessage(1004).sendToTarget();
                            } catch (ReLoginException e) {
                                LogUtils.e(mContext, e.getMessage(), e);

                                String information = null;
                                // Types 1 and 2 each pick a localized reason, which travels to
                                // IncomingHandler as msg.obj with code 1000.
                                if (e.getType() == 1) {
                                    information = mResources.getString(R.string.recover_token_not_found_user_id);
                                } else if (e.getType() == 2) {
                                    information = mResources.getString(R.string.recover_token_password_error);
                                }

                                mHandler.obtainMessage(1000, information).sendToTarget();
                            } finally {
                                // 恢复状态
                                isSending = false;
                            }
                        }
                    }).start();
                } else {
                    // Reached when isSending is still true from an earlier tap.
                    Toast.makeText(FeedBackActivity.this, "正在提交，请勿重复操作", Toast.LENGTH_LONG).show();
                }
                break;
        }
        // Every item, including ids not handled above, is reported as consumed.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isProcessed = false;
        // Only the first BACK event is handled here; repeats from a held key go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 按下BACK时回到AboutActivity，并关闭其上的Activity
            Intent mIntent = new Intent(FeedBackActivity.this, AboutActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mIntent);
            this.overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
            isProcessed = true;
        } else {
            isProcessed = super.onKeyDown(keyCode, event);
        }
        return isProcessed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        mMenuInflater = getMenuInflater();
        // Adds the send_advice item that starts submission in onOptionsItemSelected.
        mMenuInflater.inflate(R.menu.advice_menu_, mMenu);
        return true;
    }

    private void initView() {
        mContext = this;
        mResources = getResources();
        mHandler = new IncomingHandler(this);
        // Registers this screen with ExitActivity under the name "FeedBackActivity".
        ExitActivity.getInstance().addActivity(this, "FeedBackActivity");
        customerServiceBiz = new CustomerServiceBiz(this);
        set_about_advice_edit = (EditText) findViewById(R.id.set_about_advice_edit);
        no_Suggest_Notice = (RelativeLayout) findViewById(R.id.No_Suggest_Notice);
        suggest_notice = (TextView) findViewById(R.id.suggest_notice);
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive; messages that arrive after it is collected are dropped.
     */
    static class IncomingHandler extends Handler {
        private WeakReference<FeedBackActivity> mActivity;

        public IncomingHandler(FeedBackActivity activity) {
            mActivity = new WeakReference<FeedBackActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FeedBackActivity activity = mActivity.get();
            if (null != activity) {
                switch (msg.what) {
                    // Codes match those sent from the catch blocks of the submit thread.
                    case 1001:
                        ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_instability));
                        break;
                    case 1002:
                        ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_timeout));
                        break;
                    case 1003:
                        ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_not_response));
                        break;
                    case 1004:
                        ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_error));
                        break;
                    case 1000:
                        // 重新登录用户
                        Intent intent = new Intent(activity, EntryActivity.class);
                        // Opens EntryActivity with isClearLoginCache set to true, then shows the
                        // re-login reason carried in msg.obj.
                        intent.putExtra("isClearLoginCache", true);
                        activity.startActivity(intent);
                        ToastUtils.showShort(activity, msg.obj.toString());
                        break;
                }
            }
        }
    }
}
