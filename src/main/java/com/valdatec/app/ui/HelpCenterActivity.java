/*
 * Runs a chat-style help screen that shows a conversation kept in the local database and refreshes
 * it from the server. MessageCenterBiz does the database and network work, and MessageAdapter
 * draws rows from two shared structures: mMsgCommonModelList, a list kept sorted by orderId, and
 * mMsgSpecialModelMap, which maps each msgID to its content parts. Worker threads do the network
 * calls and then read the results back from the database on the main thread, through runOnUiThread
 * or mHandler, before merging them into the list. A Timer that runs only between onResume and
 * onPause polls for new messages. initVariable must succeed before initView and initData run,
 * because both use the business objects it creates.
 */
package com.valdatec.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdatec.app.R;
import com.valdatec.app.biz.ImageBiz;
import com.valdatec.app.biz.MessageCenterBiz;
import com.valdatec.app.biz.UserBaseInfoBiz;
import com.valdatec.app.constant.Configs;
import com.valdatec.app.db.model.MessageCommonModel;
import com.valdatec.app.db.model.MessageSpecialModel;
import com.valdatec.app.db.model.UserBaseInfoModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.AsynImageLoader;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.support.Handler_Manager;
import com.valdatec.app.ui.widget.MyListView;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.BitmapUtils;
import com.valdatec.app.util.FileUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.TimeUtils;
import com.valdatec.app.util.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 消息中心设计类
 * @description 消息中心，列表形式实现 (非咨询)
 */
public class HelpCenterActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Bundle key under which mMsgImgPath survives activity recreation while the camera app is in
	 * front, so onActivityResult can still find the photo file.
	 */
	private static final String BUNDLE_UPLOADOING_MSG_IDS = "state";
	private static final String TAG = "InfoCenterActivity";
	/**
	 * These are the what codes for mHandler. IncomingHandler has a case only for
	 * MSG_IMAGE_EXTENSION_NOT_SUPPORT, so the other two reach its default branch and show nothing.
	 */
	public static final int MSG_IMAGE_SEND_SUCCESS = 0x49;
	public static final int MSG_SEND_QESPONSE = 0x23;
	public static final int MSG_IMAGE_EXTENSION_NOT_SUPPORT = 0x50;
	private Context mContext;
	private Resources mResources;
	/**
	 * Created in initVariable on the main thread, so anything a worker thread posts through it
	 * runs on the main thread.
	 */
	private Handler mHandler;
	private LinearLayout mCameraLayout;
    private LinearLayout mPictureLayout;
    private MyListView mMsgShowListView;
    private ImageView mPictureMSGExit;
    /**
     * Panel holding the album and camera buttons. The picture_edit_way_exit button toggles it, and
     * focusing the text box hides it.
     */
    private RelativeLayout mPictureMSGLayout;
    private TextView mTextMSGSend;
    private EditText mTextMSGEdit;
    private ImageView mTextMSGClear;
    private ImageBiz mImageBiz;
    /**
     * Target file of the pending camera capture. onClick sets it before the camera starts,
     * onActivityResult consumes it, and the instance-state methods carry it across recreation.
     */
    private String mMsgImgPath = "";
    private MessageAdapter adapter;
    private String mUserId;
    private UserBaseInfoBiz mUserBaseInfoBiz;
    private UserBaseInfoModel mUserBaseInfoModel;
    /**
     * Rows the adapter shows, kept sorted ascending by orderId after every merge. The adapter
     * reads this list directly, so it is changed only on the main thread and each change is
     * followed by notifyDataSetChanged.
     */
    private List<MessageCommonModel> mMsgCommonModelList;
    /**
     * Maps a msgID to the content parts of that message. A complex message has several parts, such
     * as a title, a body and an image, and getView walks all of them.
     */
    private Map<String,List<MessageSpecialModel>> mMsgSpecialModelMap;
    private MessageCenterBiz mMessageCenterBiz;
    /**
     * orderId of the last row shown. updateData uses it as the query cursor for newer rows.
     */
    private int msgListLastId;
    /**
     * orderId of the first row shown. Pull-to-refresh uses it to query older rows.
     */
    private int msgListFirstId;
    private String msgEditContent;
    
    /**
     * Non-null only between onResume and onPause. A cancelled Timer cannot be rescheduled, so
     * onPause drops it and onResume builds a new one.
     */
    private Timer mTimer;
    private TimerTask mTask;
    // 未读消息数
    private int msgNoReadNum = 0;
    private String mMsgAlbumPath = "";
    
    /**
     * 表明从Album获取图片
     */
    private static final int REQUEST_CODE_PHOTO_ALBUM = 2;
    /**
     * 相机拍照,表明从相机获取图片
     */
    private static final int REQUEST_CODE_PHOTO_CAMERA = 1;
    /**
     * MIME type passed with the album pick intent so that the picker offers images only.
     */
    private static final String MIME_TYPE_IMAGE = "image/*";
    
    /**
     * Builds the screen in a fixed order: variables, then views, then data. It also asks the
     * server for the opening message at most once for each preference key, and only when no stored
     * message is unread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_center);
        initVariable();
        // initVariable calls finish() when it gets a ReLoginException, which leaves the business
        // objects null. Stopping here keeps initView and initData from using them.
        if (isFinishing()) {
            return;
        }
        initView();
        initData();
        // The key joins the user id with the string from TimeUtils. FirstSendTextMessageThread
        // stores true under the same key after a successful request, so the request is not made
        // again for that key.
        String keyTime = mUserId + TimeUtils.getCurUserZoneDateTimeStringRemainMills();
        boolean isGetFirstMessageFlag = AppPreferencesUtils.getBoolean(mContext, keyTime);
		// msgNoReadNum was just counted by getLocalData inside initData, so a user who has unread
		// stored messages does not trigger the opening request.
		if (!isGetFirstMessageFlag && msgNoReadNum == 0) {
			new FirstSendTextMessageThread().start();
		}
		setTagEvent("android-PK Service center");
    }
    
    /**
     * Marks every locally unread message as read in one batch save. It then reports unread
     * messages to the server on a worker thread and starts polling if polling is not already
     * running.
     */
    @Override
    protected void onResume(){
    	super.onResume();
    	// 找到所有未读消息
    	List<MessageCommonModel> localUnReadMsgList = getLocalUnReadMsgList();
    	// 将所有未读消息批量处理
    	if (localUnReadMsgList != null && localUnReadMsgList.size() > 0) {
    		for (MessageCommonModel model : localUnReadMsgList) {
    			model.setMsgLocalReadFlag(1);
    		}
    		updateMsgDB(localUnReadMsgList);
    	}
    	// 更新服务器消息状态
    	List<MessageCommonModel> netUnReadMsgList = getNetUnReadMsgList();
    	if (netUnReadMsgList != null && netUnReadMsgList.size() > 0) {
    		new SendMsgReadFlagThread(netUnReadMsgList).start();
    	}
    	// The null check keeps a second onResume without an onPause from starting two timers.
    	if (mTimer == null) {
    		mTimer = new Timer();
    		mTask = new TimerTask() {
				
				@Override
				public void run() {
					new TimerGetMsgThread().start();
				}
			};
			// The first poll runs 2000 ms after resume and later polls every 5000 ms. Each tick
			// only starts a TimerGetMsgThread, so a slow request does not delay the next tick.
			mTimer.schedule(mTask, 2000, 5000);
    	}
    }
    
    /**
     * Stops polling while the screen is not in front. Both fields are nulled so that onResume
     * builds a fresh Timer and task.
     */
    @Override
    protected void onPause(){
    	super.onPause();
    	if (null != mTimer) {
 			mTimer.cancel();
 			mTimer = null;
 		}
    	if (null != mTask) {
 			mTask.cancel();
 			mTask = null;
 		}
    }
    
    /**
     * Repeats the read marking from onResume. Messages that arrived while the screen was visible
     * are then stored as read and reported to the server before the screen goes to the background.
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	// 找到所有未读消息
    	List<MessageCommonModel> localUnReadMsgList = getLocalUnReadMsgList();
    	// 将所有未读消息批量处理
    	if (localUnReadMsgList != null && localUnReadMsgList.size() > 0) {
    		for (MessageCommonModel model : localUnReadMsgList) {
    			model.setMsgLocalReadFlag(1);
    		}
    		updateMsgDB(localUnReadMsgList);
    	}
    	// 更新服务器消息，已读
    	List<MessageCommonModel> netUnReadMsgList = getNetUnReadMsgList();
    	if (netUnReadMsgList != null && netUnReadMsgList.size() > 0) {
    		new SendMsgReadFlagThread(netUnReadMsgList).start();
    	}
    }

    /**
     * Sets up the context, resources, handler, user id and business objects. On a ReLoginException
     * it asks for a new login and finishes, and onCreate then stops at its isFinishing check.
     */
    public void initVariable() {
    	mContext = this;
    	mResources = getResources();
    	// The handler is created before the try block because the catch below posts code 1000
    	// through it.
    	mHandler = new IncomingHandler(this);
    	mUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
    	// Registers this activity with ExitActivity under TAG.
    	ExitActivity.getInstance().addActivity(this, TAG);
    	// 初始化对象
    	mMsgCommonModelList = new ArrayList<MessageCommonModel>();
    	mMsgSpecialModelMap = new HashMap<String, List<MessageSpecialModel>>();
    	try {
    		mMessageCenterBiz = new MessageCenterBiz(mContext);
    		mUserBaseInfoBiz = new UserBaseInfoBiz(mContext);
    		mUserBaseInfoModel = mUserBaseInfoBiz.queryDB(mUserId);
    		mImageBiz  =  new ImageBiz(mContext);
    	} catch (ReLoginException e) {
    		LogUtils.e(mContext, e.getMessage(), e);
			String strMsg = null;
			if (e.getType() == 1){
				strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
			} else if (e.getType() == 2){
				strMsg = mResources.getString(R.string.recover_token_password_error);
			}
			// Code 1000 makes IncomingHandler open EntryActivity with isClearLoginCache set and
			// show strMsg as a toast.
			mHandler.obtainMessage(1000, strMsg).sendToTarget();
			// Without its business objects this screen can't run, so it closes.
			finish();
			return;
		} 
    }

    /**
     * Finds the views, creates the adapter and wires up the listeners. This includes the
     * pull-to-refresh that pages older messages in from the local database.
     */
    public void initView() {
    	mPictureMSGExit = (ImageView)findViewById(R.id.picture_edit_way_exit);
        mTextMSGSend = (TextView)findViewById(R.id.text_msg_send);
        mTextMSGEdit = (EditText)findViewById(R.id.text_msg_edit);
        mTextMSGClear = (ImageView)findViewById(R.id.clear_msg);
        mPictureMSGLayout = (RelativeLayout)findViewById(R.id.client_2_server_picture_msg_way);
        mPictureLayout = (LinearLayout) findViewById(R.id.picture_msg_album);
        mCameraLayout = (LinearLayout) findViewById(R.id.picture_msg_camera);
        mMsgShowListView = (MyListView)findViewById(R.id.msgShowListView);
        // The MessageAdapter constructor declares ReLoginException. Here the catch only posts the
        // re-login message, and the screen keeps running.
        try {
        	 adapter = new MessageAdapter();
		} catch (ReLoginException e) {
			LogUtils.e(mContext, e.getMessage(), e);
			String strMsg = null;
			if (e.getType() == 1){
				strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
			} else if (e.getType() == 2){
				strMsg = mResources.getString(R.string.recover_token_password_error);
			}
			mHandler.obtainMessage(1000, strMsg).sendToTarget();
		} 
        mMsgShowListView.setAdapter(adapter);
        
        mPictureMSGExit.setOnClickListener(this);
        mTextMSGSend.setOnClickListener(this);
        mTextMSGClear.setOnClickListener(this);
        mPictureLayout.setOnClickListener(this);
        mCameraLayout.setOnClickListener(this);
        // When focus changes, the clear button is shown only if the trimmed text is non-empty, and
        // gaining focus also hides the picture panel.
        mTextMSGEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String textMsg = mTextMSGEdit.getText().toString().trim();
				if (StringUtils.isNull(textMsg)) {
					mTextMSGClear.setVisibility(View.GONE);
				} else {
					mTextMSGClear.setVisibility(View.VISIBLE);
				}
				if (hasFocus) {
					mPictureMSGLayout.setVisibility(View.GONE);
				}
			}
		});
        // Only afterTextChanged does work. It keeps the clear button in step with the text while
        // the user types, using the same rule as the focus listener.
        mTextMSGEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String textMsg = mTextMSGEdit.getText().toString().trim();
				if (StringUtils.isNull(textMsg)) {
					mTextMSGClear.setVisibility(View.GONE);
				} else {
					mTextMSGClear.setVisibility(View.VISIBLE);
				}
			}
		});
        // Loads messages older than msgListFirstId from the local database, merges them into the
        // list and scrolls to the top. The refresh spinner always stops one second later, even
        // when nothing was found.
        mMsgShowListView.setOnRefreshListener(new MyListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
            	try {
            		List<MessageCommonModel> earlyCommonModels = mMessageCenterBiz.queryEarlyMessageCommonModelDB(mUserId, msgListFirstId);
            		// 有早期消息, 则更新链表，存入数据库
                    if(earlyCommonModels.size() > 0) {
                    	for(MessageCommonModel earlymodel : earlyCommonModels) {
                    		// A row already in the list with the same msgID is replaced at its
                    		// current index. Any other row is appended, and the sort below then
                    		// moves appended rows to their place.
                    		int index = existModel(earlymodel);
            				if (index == -1) {
            					mMsgCommonModelList.add(earlymodel);
            				} else {
            					mMsgCommonModelList.remove(index);
            					mMsgCommonModelList.add(index, earlymodel);
            				}
                    	}
                    	// Sorts ascending by orderId. For example, rows 5 and 6 appended after
                    	// rows 7 to 10 end up at the front as 5, 6, 7 … 10.
                    	Collections.sort(mMsgCommonModelList, new Comparator<MessageCommonModel>() {
        					@Override
        					public int compare(MessageCommonModel lhs, MessageCommonModel rhs) {
        						int result = 0;
        						int lhsId = lhs.getOrderId();
        						int rhsId = rhs.getOrderId();
        						if (lhsId < rhsId) {
        							result = -1;
        						}
        						if (lhsId == rhsId) {
        							result = 0;
        						}
        						if (lhsId > rhsId) {
        							result = 1;
        						}
        						return result;
        					}
        				});
                    	// Only the newly loaded messages have their parts read from the database.
                    	// A failure for one msgID is printed and the loop goes on to the next.
                    	List<MessageSpecialModel> specialModel;
                     	for (MessageCommonModel model : earlyCommonModels) {
                        	String msgId = model.getMsgID();
                        	try {
    							specialModel = mMessageCenterBiz.queryDB(msgId);
    							mMsgSpecialModelMap.put(msgId, specialModel);
    						} catch (BusinessException e) {
    							e.printStackTrace();
    						}
                        }
                     	// After the sort the first row holds the smallest orderId, so the next
                     	// pull asks for rows before it.
                     	msgListFirstId = mMsgCommonModelList.get(0).getOrderId();
                        adapter.notifyDataSetChanged();
                    	// Scrolls to the oldest row so the user sees what was just loaded.
                    	mMsgShowListView.setSelection(0);
                    }
				} catch (BusinessException e) {
					e.printStackTrace();
				}
                // Posted after a delay so the refresh header stays visible for at least one
                // second.
                mMsgShowListView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mMsgShowListView.onRefreshComplete();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Shows the last page of stored messages and saves the read flags that getLocalData set in
     * memory. It then scrolls to the newest row and, when a network is available, starts a
     * background fetch from the server.
     */
    public void initData() {
    	// 初始化展示本地数据
    	getLocalData();
    	// 更新本地数据库
    	updateMsgDB(mMsgCommonModelList);
    	adapter.notifyDataSetChanged();
    	mMsgShowListView.setSelection(mMsgCommonModelList.size() - 1);
    	// 从服务器获取消息
    	if (HttpUtils.isNetworkAvailable(mContext)) {
    		new GetMessageThread().start();
    	}
    }
    
	/**
	 * 消息操作
	 */
	@Override
    public void onClick(View v) {
        // Handles the panel toggle, text send, clear, album pick and camera capture. Each case is
        // chosen by the id of the view that was clicked.
        switch (v.getId()) {
        // Shows the picture panel if it is hidden and hides it if it is visible.
        case R.id.picture_edit_way_exit:
        	if (mPictureMSGLayout.getVisibility() == View.GONE) {
        		mPictureMSGLayout.setVisibility(View.VISIBLE);
        	} else if (mPictureMSGLayout.getVisibility() == View.VISIBLE) {
        		mPictureMSGLayout.setVisibility(View.GONE);
        	}
            break;
        case R.id.text_msg_send:
        	// The text is trimmed, so input made only of spaces counts as empty and shows the
        	// toast instead of being sent.
        	msgEditContent = mTextMSGEdit.getText().toString().trim();
            if (!msgEditContent.equals("")) {
            	// A random UUID serves as a temporary msgID, so the row can be saved and found
            	// before the server has replied.
            	String tempMsgId = UUID.randomUUID().toString();
    			String tempMsgTime = TimeUtils.getCurUtcDateTimeString();
    			// genMsgCommonModel sets send flag 2, which getView draws as a progress bar until
    			// the thread records the result.
    			MessageCommonModel tempCommonModel = genMsgCommonModel(mUserId, tempMsgId, tempMsgTime);
				MessageSpecialModel tempSpecialModel = genTextMsgSpecialModel(tempMsgId, msgEditContent);
				TotalMessageModel tempTotalMessageModel = new TotalMessageModel();
				tempTotalMessageModel.setCommonModel(tempCommonModel);
				tempTotalMessageModel.setSpecialModel(tempSpecialModel);
				tempTotalMessageModel.setMessageSendFlag(0);
				// Stored locally before the send starts. The row appears in the list only when
				// SendTextMessageThread reaches its finally block and calls updateUI.
				saveMsg(tempTotalMessageModel);
				new SendTextMessageThread(tempTotalMessageModel, 0).start();
            } else {
            	ToastUtils.showShort(mContext, "消息不能为空");
            }
            // The box is cleared in both branches, so a rejected empty message also leaves it
            // empty.
            mTextMSGEdit.setText(null);
            break;
        case R.id.clear_msg:
    		mTextMSGEdit.setText("");
    		mTextMSGClear.setVisibility(View.GONE);
            break;
        // 添加相册图片
        case R.id.picture_msg_album:
        	// The result comes back in onActivityResult under REQUEST_CODE_PHOTO_ALBUM as a
        	// content Uri, which is then resolved to a file path.
        	Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MIME_TYPE_IMAGE);
            // Shows the album picker only if some activity picks images. Otherwise a toast
            // explains the feature is unavailable.
            if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                startActivityForResult(intent, REQUEST_CODE_PHOTO_ALBUM);
            } else {
                ToastUtils.showShort(mContext, "您的设备暂不支持此功能");
            }
            break;
        // 添加拍照图片
        case R.id.picture_msg_camera:
        	Intent intent_send = new Intent("android.media.action.IMAGE_CAPTURE");
        	// 创建图片消息目录
			FileUtils.createDir(Configs.Dir.IMG_MSG_DIR);
			// The file name is Img_ followed by the current time in milliseconds and .jpg, so each
			// capture gets its own file in IMG_MSG_DIR.
			mMsgImgPath = Configs.Dir.IMG_MSG_DIR + File.separator + "Img_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
			File f = new File(mMsgImgPath);
			// EXTRA_OUTPUT tells the camera app to write the full-size photo to this file.
			// onActivityResult then reads it from mMsgImgPath rather than from the returned
			// intent.
			Uri uri = Uri.fromFile(f);
			if (uri != null) {
				intent_send.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				intent_send.putExtra("return-data", true);
				intent_send.putExtra("orientation", 0);
			}
			startActivityForResult(intent_send, REQUEST_CODE_PHOTO_CAMERA);
            break;
        default:
            break;
        }
    }

    /**
     * Runs on the main thread, where it was created, and turns the codes posted by worker threads
     * into toasts or a re-login. The activity is held through a WeakReference, and a message that
     * arrives after the activity is gone is dropped.
     */
    class IncomingHandler extends Handler {

    	private WeakReference<HelpCenterActivity> mActivity;

		public IncomingHandler(HelpCenterActivity activity) {
    		mActivity = new WeakReference<HelpCenterActivity>(activity);
    	}

        @Override
        public void handleMessage(Message msg) {
        	HelpCenterActivity activity = mActivity.get();
			if (activity != null) {
                // Codes 1001, MSG_IMAGE_SEND_SUCCESS and MSG_SEND_QESPONSE have no case here and
                // reach default.
                switch (msg.what) {
                case MSG_IMAGE_EXTENSION_NOT_SUPPORT:
                	ToastUtils.showShort(mContext, "抱歉，图片格式不支持！");
                	break;
                // 需要重新登录
                case 1000:
                	// The login screen is opened with isClearLoginCache set to true. msg.obj
                	// carries the text chosen from the ReLoginException type.
                	Intent intent = new Intent(activity, EntryActivity.class);
                	intent.putExtra("isClearLoginCache", true);
                	activity.startActivity(intent);
                	ToastUtils.showShort(activity, msg.obj.toString());
                	break;
                // 网络超时
                case 1002:
                	ToastUtils.showShort(activity, activity.mResources.getString(R.string.network_timeout));
                	break;
                // 服务器无响应
                case 1003:
                	ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_not_response));
                	break;
                // 服务器错误
                case 1004:
                	ToastUtils.showShort(activity, activity.mResources.getString(R.string.server_error));
                	break;
                default:
                	break;
                }
            }
        }
    }
    
    /**
     * Reports a batch of messages to the server as read. It retries while the server returns 717,
     * and on code 0 it stores both read flags locally.
     */
    class SendMsgReadFlagThread extends Thread {
    	private List<MessageCommonModel> modelList;
    	private String msgIDs;
    	private String msgSenders;
    	
    	public SendMsgReadFlagThread(List<MessageCommonModel> modelList) { 
    		this.modelList = modelList;
    		msgIDs = "";
    		msgSenders = "";
    		// Joins every element but the last with a trailing comma, then appends the last
    		// without one. For example, ids a, b, c become "a,b,c", and senders are joined the
    		// same way. The list must not be empty, and both callers check its size first.
    		for (int i = 0; i < modelList.size() - 1; i++) {
    			MessageCommonModel model = modelList.get(i);
    			msgIDs += model.getMsgID() + ",";
    			msgSenders += model.getMsgSender() + ",";
    		}
    		msgIDs += modelList.get(modelList.size() - 1).getMsgID();
			msgSenders += modelList.get(modelList.size() - 1).getMsgSender();
    	}
    	
    	@Override
    	public void run() {
    		super.run();
    		try {
    			int iBizCode;
        		// The same request is sent again for as long as the result is 717. There is no
        		// limit on the number of tries.
        		do {
        			iBizCode = mMessageCenterBiz.sendMsgStateDS(msgIDs, msgSenders);
        		} while (iBizCode == 717);
        		// Only code 0 updates the flags. Any other result leaves them unchanged, so the
        		// same messages are reported again at the next onResume or onStop.
        		if (iBizCode == 0) {
        			for (MessageCommonModel model : modelList) {
        				model.setMsgNetReadFlag(1);
        				model.setMsgLocalReadFlag(1);
        			}
        			// This batch save runs on this worker thread, not on the main thread.
        			updateMsgDB(modelList);
        		}
    		}  catch (NetworkException e) {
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
				String strMsg = null;
				if (e.getType() == 1){
					strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
				} else if (e.getType() == 2){
					strMsg = mResources.getString(R.string.recover_token_password_error);
				}
				mHandler.obtainMessage(1000, strMsg).sendToTarget();
			} 
    	}
    } 

    /**
     * Replaces the whole list with the last page of stored messages and reloads their parts. The
     * callers then persist the read flags set here and redraw.
     */
    public void getLocalData() {
		try {
			mMsgCommonModelList = mMessageCenterBiz.queryLastMessageCommonModelDB(mUserId);
			// An empty result leaves msgListFirstId and msgListLastId at their earlier values.
			if (mMsgCommonModelList.size() != 0) {
				msgListFirstId = mMsgCommonModelList.get(0).getOrderId();
				msgListLastId = mMsgCommonModelList.get(mMsgCommonModelList.size()-1).getOrderId();
			}
			// The count builds up across calls, because this method never resets it. onCreate
			// reads it only after the first call.
			for (MessageCommonModel model : mMsgCommonModelList) {
				int localReadFlag = model.getMsgLocalReadFlag();
				if (localReadFlag == 0) {
					msgNoReadNum ++;
				}
			}
			// The read flag is set in memory only. Callers follow this method with updateMsgDB to
			// store it. A BusinessException stops the loop partway and leaves the map partly
			// filled.
			for (MessageCommonModel model : mMsgCommonModelList) {
				String msgId = model.getMsgID();
				model.setMsgLocalReadFlag(1);
				List<MessageSpecialModel> specialmodel = mMessageCenterBiz.queryDB(msgId);
				mMsgSpecialModelMap.put(msgId, specialmodel);
			}
		} catch (BusinessException e) {
			e.printStackTrace();
		}
	}

    /**
     * Asks the database for the user's rows from the given order id. Callers pass msgListLastId,
     * or msgListLastId minus one after saving a message of their own. A BusinessException results
     * in the empty list created here.
     */
    public List<MessageCommonModel> updateData(int msgOrderId) {
    	List<MessageCommonModel> newCommonModelList = new ArrayList<MessageCommonModel>();
		try {
			newCommonModelList = mMessageCenterBiz.queryDB(mUserId, msgOrderId);
		} catch (BusinessException e) {
			e.printStackTrace();
		}
		return newCommonModelList;
	}
    
    /**
     * Merges rows into the shown list and keeps it sorted by orderId. It then persists the new
     * rows, moves msgListLastId, loads their parts, redraws and scrolls to the bottom. An empty
     * input changes nothing.
     */
    public void updateUI(List<MessageCommonModel> newMsgList) {
    	if (newMsgList.size() > 0) {
			for(MessageCommonModel newmodel : newMsgList) {
				// A row whose msgID is already shown replaces the old object at the same index.
				// For example, list [a(3), b(4)] merged with [b'(4), c(5)] gives [a, b', c], and
				// msgListLastId becomes 5.
				int index = existModel(newmodel);
				if (index == -1) {
					mMsgCommonModelList.add(newmodel);
				} else {
					mMsgCommonModelList.remove(index);
					mMsgCommonModelList.add(index, newmodel);
				}
				// 保证收到的消息全部是已读消息，确保已读标志流不会断掉
				newmodel.setMsgLocalReadFlag(1);
			}
			Collections.sort(mMsgCommonModelList, new Comparator<MessageCommonModel>() {
				@Override
				public int compare(MessageCommonModel lhs, MessageCommonModel rhs) {
					int result = 0;
					int lhsId = lhs.getOrderId();
					int rhsId = rhs.getOrderId();
					if (lhsId < rhsId) {
						result = -1;
					}
					if (lhsId == rhsId) {
						result = 0;
					}
					if (lhsId > rhsId) {
						result = 1;
					}
					return result;
				}
			});
			// Only the incoming rows are written back, and each now has its local read flag set.
			updateMsgDB(newMsgList);
			// The list is sorted ascending, so its last element holds the largest orderId.
			msgListLastId = mMsgCommonModelList.get(mMsgCommonModelList.size() - 1).getOrderId();
			List<MessageSpecialModel> specialModel;
			for (MessageCommonModel model : newMsgList) {
				String msgId = model.getMsgID();
				try {
					specialModel = mMessageCenterBiz.queryDB(msgId);
					mMsgSpecialModelMap.put(msgId, specialModel);
				} catch (BusinessException e) {
					e.printStackTrace();
				}
			}
			adapter.notifyDataSetChanged();
			mMsgShowListView.setSelection(mMsgCommonModelList.size() - 1);
		}
    }
    
    /**
     * Builds the shared part of a message the user sends. The values are chosen so the row is
     * drawn on the user's own side with a progress bar and is never treated as unread.
     */
    public MessageCommonModel genMsgCommonModel(String mUserId, String msgId, String msgTime){
    	MessageCommonModel msgCommonModel;
	    msgCommonModel = new MessageCommonModel();
		// 设置通用消息属性
		msgCommonModel.setUserId(mUserId);
		// Pro type 0 together with sender 0 makes getItemViewType return 0, which selects the
		// msg_client_2_server layout.
		msgCommonModel.setMsgProType(0);
		msgCommonModel.setMsgID(msgId);
		msgCommonModel.setMsgTime(msgTime);
		msgCommonModel.setMsgSender(0);
		msgCommonModel.setMsgRows(1);
		// Send flag 2 shows the progress bar in getView. The sender threads later overwrite it
		// with 1 for success or 0 for failure.
		msgCommonModel.setMsgSendFlag(2);
		// Both read flags start at 1, so the user's own messages never appear in the unread
		// queries and are never reported by SendMsgReadFlagThread.
		msgCommonModel.setMsgNetReadFlag(1);
		msgCommonModel.setMsgLocalReadFlag(1);
		return msgCommonModel;
	}
	
	/**
	 * 生成文本消息内容
	 */
	public MessageSpecialModel genTextMsgSpecialModel(String msgId, String content){
		MessageSpecialModel msgSpecialModel = new MessageSpecialModel();
		// 设置文本消息属性
		msgSpecialModel.setMsgId(msgId);
		// getView draws type 0 as a plain TextView, and SendTextMessageThread with type 0 sends
		// msgContent.
		msgSpecialModel.setMsgType(0);
		msgSpecialModel.setMsgContent(content);
		msgSpecialModel.setMsgNum(1);
		return msgSpecialModel;
	}
	
	/**
	 * 生成关键字消息内容
	 */
	public MessageSpecialModel genTextMsgSpecialModel(String msgId, String content, String keyword){
		MessageSpecialModel msgSpecialModel = new MessageSpecialModel();
		// 设置文本消息属性
		msgSpecialModel.setMsgId(msgId);
		msgSpecialModel.setMsgType(0);
		// The keyword is stored next to the content. SendTextMessageThread with type 1 sends the
		// keyword instead of the content.
		msgSpecialModel.setMsgKeyword(keyword);
		msgSpecialModel.setMsgContent(content);
		msgSpecialModel.setMsgNum(1);
		return msgSpecialModel;
	}
	
	/**
	 * 生成图片消息内容
	 */
	public MessageSpecialModel genImgMsgSpecialModel(String msgId, String imgUrl, String thumbUrl, String imgSize) {
		MessageSpecialModel msgSpecialModel = new MessageSpecialModel();
		// 设置图片消息属性
		msgSpecialModel.setMsgId(msgId);
		// getView draws type 2 as an ImageView sized from msgImgSize.
		msgSpecialModel.setMsgType(2);
		msgSpecialModel.setMsgImgUrl(imgUrl);
		msgSpecialModel.setMsgThumbUrl(thumbUrl);
		// The local path fields take the same values as the URLs. For a picture from this device
		// these are file paths, so getView decodes the thumbnail directly and no download is
		// needed.
		msgSpecialModel.setMsgImgPath(imgUrl);
		msgSpecialModel.setMsgThumbPath(thumbUrl);
		// Has the form width*height, for example "120*90". getView splits it on "*" and parses
		// both halves as integers.
		msgSpecialModel.setMsgImgSize(imgSize);
		return msgSpecialModel;
	}
	
	/**
	 * 获取TotalMessageModel对象
	 */
	public TotalMessageModel genTotalMessageModel(MessageCommonModel commonModel, MessageSpecialModel specialModel) {
		TotalMessageModel mTotalMessageModel = new TotalMessageModel();
		mTotalMessageModel.setCommonModel(commonModel);
		mTotalMessageModel.setMessageSendFlag(0); // 初始化为消息发送失败。
		mTotalMessageModel.setSpecialModel(specialModel);
		return mTotalMessageModel;
	}
    
    /**
	 * 消息存到本地数据库
	 */
	public boolean saveMsg(TotalMessageModel mTotalMessageModel) {
		// Unpacks the wrapper and stores both parts through the two-argument overload.
		return saveMsg(mTotalMessageModel.getCommonModel(), mTotalMessageModel.getSpecialModel());
	}

	/**
	 * 消息存入本地数据库，仅仅本地存储操作
	 */
	public boolean saveMsg(MessageCommonModel commonModel, MessageSpecialModel specialModel) {
		// Returns true only when both saves report success. If the first save throws, the second
		// is not attempted and false is returned.
		try {
			boolean flag1 = mMessageCenterBiz.saveMessageCommonModel(commonModel);
			boolean flag2 = mMessageCenterBiz.saveMessageSpecialModel(specialModel);
			if (flag1 && flag2) {
				return true;
			} 
		}catch (BusinessException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 消息批处理存入本地数据库
	 */
	public boolean updateMsgDB(List<MessageCommonModel> modelList){
		// Saves the whole list in one call and returns false when a BusinessException is caught.
		boolean saveMessageCommonModelList = false;
		try {
			saveMessageCommonModelList = mMessageCenterBiz.saveMessageCommonModelList(modelList);
		} catch (BusinessException e) {
			e.printStackTrace();
		}
		return saveMessageCommonModelList;
	}
	
	/**
	 * Scans the shown list for a row with the same msgID and returns its index, or -1 when there
	 * is none. The scan is linear, so a merge of n rows into m rows costs about n times m
	 * comparisons.
	 */
	public int existModel(MessageCommonModel model) {
		String msgId = model.getMsgID();
		int indexOf;
		for (MessageCommonModel oldModel : mMsgCommonModelList) {
			String oldMsgId = oldModel.getMsgID();
			if (oldMsgId.equals(msgId)) {
				// indexOf is asked for the very element just matched, so it returns that element's
				// position unless an equal object appears earlier.
				indexOf = mMsgCommonModelList.indexOf(oldModel);
				return indexOf;
			} 
		}
		return -1;
	}
	
	/**
	 * Returns null when the query throws, so callers check for null as well as for an empty list.
	 */
	public List<MessageCommonModel> getNetUnReadMsgList() {
		List<MessageCommonModel> modelList = null;
		try {
			modelList = mMessageCenterBiz.queryNetUnReadMsg(mUserId);
		} catch (BusinessException e) {
			e.printStackTrace();
		}
		return modelList;
	}
	
	/**
	 * Returns null on a BusinessException, just like getNetUnReadMsgList.
	 */
	public List<MessageCommonModel> getLocalUnReadMsgList() {
		List<MessageCommonModel> modelList = null;
		try {
			modelList = mMessageCenterBiz.queryLocalUnReadMsg(mUserId);
		} catch (BusinessException e) {
			e.printStackTrace();
		}
		return modelList;
	}
	
	/**
	 * 封装消息内容及发送状态，便于发送后存入本地数据库
	 */
	class TotalMessageModel {

		private MessageCommonModel mCommonModel;
		private MessageSpecialModel mSpecialModel;
		/**
		 * Outcome written by the sender thread: 1 means success and 0 means failure. The thread's
		 * finally block copies it into the common model's send flag before saving.
		 */
		private int mMessageSendFlag;
		/**
		 * Compressed JPEG bytes of an image message. SendImgMessageThread casts this to
		 * ByteArrayInputStream and resets it before each upload attempt.
		 */
		private InputStream mMessageInputStream;

		public MessageCommonModel getCommonModel() {
			return mCommonModel;
		}

		public void setCommonModel(MessageCommonModel mCommonModel) {
			this.mCommonModel = mCommonModel;
		}

		public MessageSpecialModel getSpecialModel() {
			return mSpecialModel;
		}

		public void setSpecialModel(MessageSpecialModel mSpecialModel) {
			this.mSpecialModel = mSpecialModel;
		}

		public int getMessageSendFlag() {
			return mMessageSendFlag;
		}

		public void setMessageSendFlag(int mMessageSendFlag) {
			this.mMessageSendFlag = mMessageSendFlag;
		}

		public InputStream getMessageInputStream() {
			return mMessageInputStream;
		}

		public void setMessageInputStream(InputStream mMessageInputStream) {
			this.mMessageInputStream = mMessageInputStream;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or picker returns a code other than RESULT_OK and is ignored, so
		// mMsgImgPath keeps its value.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// mMsgImgPath was set when the camera started and was restored here if the activity
			// was recreated in between.
			case REQUEST_CODE_PHOTO_CAMERA:
				if (!mMsgImgPath.equals("")){
					addUserPic(mMsgImgPath);
					// The path is cleared once it has been handed to addUserPic, and the next
					// camera start sets a fresh one.
					mMsgImgPath = null;
				} else {
					ToastUtils.showShort(mContext, "图片消息失败");
				}
				break;
			// Resolves the picked content Uri to a file path through the DATA column of
			// MediaStore. A null cursor shows a failure toast. A missing column or an empty cursor
			// ends the case without a message.
			case REQUEST_CODE_PHOTO_ALBUM:
				if (null != data) {
					Uri uri = data.getData();
					// 获取Uri中图像字段
					String[] proj = { MediaStore.Images.Media.DATA };
					// 获得游标
					Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
					if (cursor == null) {
						ToastUtils.showShort(mContext, "图片消息失败");
						break;
					}
					int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					// 读取用户选择的图片路径
					if (column_index != -1 && cursor.moveToFirst()) {
						// A null or empty path shows the failure toast rather than starting an
						// image message.
						mMsgAlbumPath = cursor.getString(column_index);
						if (mMsgAlbumPath != null && !mMsgAlbumPath.equals("")){
							addUserPic(mMsgAlbumPath);
						} else {
							ToastUtils.showShort(mContext, "图片消息失败");
						}
					}
					// Reached on every path after a non-null query, so the cursor is always
					// closed.
					cursor.close();
				}
				break;
			default :
				break;
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restored before super so the path is back in place before onActivityResult can run for a
		// pending capture.
		mMsgImgPath = savedInstanceState.getString(BUNDLE_UPLOADOING_MSG_IDS);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the pending camera path under the same key that onRestoreInstanceState reads.
		outState.putString(BUNDLE_UPLOADOING_MSG_IDS, mMsgImgPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory(){
		super.onLowMemory();
	}
	
	/**
	 * 获取图片缩略图，并生成图片消息存入本地数据库，加入mListView，后续切换线程上传图片
	 * @param path
	 */
	public synchronized void addUserPic(final String path) {
		// Builds a thumbnail on a worker thread. On the main thread it then creates, stores and
		// shows an image message, and hands compressed bytes to SendImgMessageThread. synchronized
		// covers only the starting of this thread, not the work inside it.
		new Thread() {
			@Override
			public void run() {
				// The thumbnail file is written off the main thread. Its path later becomes both
				// msgThumbUrl and msgThumbPath of the message.
				final String thumbPath = BitmapUtils.createThumb(mContext, path);
				// Everything inside this Runnable, including decoding and JPEG compression of the
				// full image, runs on the main thread through mHandler.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						/** 获取缩略图，生成与存储图片消息同时完成 */
						// 生成图片消息
						Bitmap thumb = BitmapFactory.decodeFile(thumbPath);
    					// The thumbnail's width and height become the stored size string. A 120 by
    					// 90 thumbnail, for example, yields "120*90".
    					String tempMsgId = UUID.randomUUID().toString();
    					String tempMsgTime = TimeUtils.getCurUtcDateTimeString();
    					MessageCommonModel tempCommonModel = genMsgCommonModel(mUserId, tempMsgId, tempMsgTime);
    				
    					// 根据图片大小初始化显示大小
    					String imgSize = thumb.getWidth() + "*" + thumb.getHeight();
    					// Both the image and the thumbnail are stored as local paths, so the row
    					// can be drawn before any upload.
    					MessageSpecialModel tempSeecialModel = genImgMsgSpecialModel(tempMsgId, path, thumbPath, imgSize);
    					saveMsg(tempCommonModel, tempSeecialModel);
    					// Reading from msgListLastId minus one brings in the row just saved, and
    					// updateUI then shows it with send flag 2.
    					List<MessageCommonModel> newMsgList = updateData(msgListLastId - 1);
    					updateUI(newMsgList); // 将消息添加到MyListView， 保证信息流的连贯性
    					
    					/** 根据存储图片大小进行压缩 再上传服务器*/
    					Bitmap img = BitmapUtils.getBitmapFromLocal(path, 640);
        				// The full image is read with 640 passed to BitmapUtils, then passed
        				// through ImageUtils.compressImage. The first bitmap is recycled once the
        				// compressed copy exists.
        				Bitmap newImg = ImageUtils.compressImage(img);
        				img.recycle();
        				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        				// JPEG at quality 80 into memory. The byte array stream can be reset,
        				// which lets the upload retry loop resend from the start.
        				newImg.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        				ByteArrayInputStream mImgInputStream = new ByteArrayInputStream(outputStream.toByteArray());
        				/** 将图片消息的通用model类和专有model类数据也进行封装，便于发送后存入本地数据库  */
        				TotalMessageModel tempTotalMessageModell = new TotalMessageModel();
        				tempTotalMessageModell.setCommonModel(tempCommonModel);
        				tempTotalMessageModell.setSpecialModel(tempSeecialModel);
        				tempTotalMessageModell.setMessageInputStream(mImgInputStream);
        				// 初始化为消息发送失败。
        				tempTotalMessageModell.setMessageSendFlag(0);
        				// Send flag 0 is the default outcome, so an upload that ends without code
        				// 0 is shown as failed.
        				new SendImgMessageThread(tempTotalMessageModell).start();
					}
	            });
			}
		}.start();	
	}
	
	/**
	 * 消息显示类
	 */
	class MessageAdapter extends BaseAdapter {
		/**
		 * Each row view comes from one of three layouts, chosen by getItemViewType.
		 */
		private LayoutInflater mInflater;
		/**
		 * Loads the user's avatar. Its callback, mLoaderImage, finds the target view by position
		 * tag.
		 */
		private AsynImageLoader mImageLoader;

		/**
		 * Declares ReLoginException, which initView catches.
		 */
		public MessageAdapter() throws ReLoginException{
			this.mInflater = LayoutInflater.from(mContext);
			mImageLoader = new AsynImageLoader(mContext);
		}
		
		/* 
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			return mMsgCommonModelList.size();
		}

		/* 
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return mMsgCommonModelList.get(position);
		}

		/* 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, because rows have no stable numeric key here.
			return position;
		}
		
		/**
		 * Must match the three values getItemViewType returns, so that ListView hands back a
		 * recycled view with the right layout.
		 */
		@Override
		public int getViewTypeCount() {
			return 3;
		}
		
		/**
		 * Type 0 is a plain message from the user, type 1 is a plain message from the other side,
		 * and type 2 is any complex message, whatever its sender.
		 */
		@Override
		public int getItemViewType(int position) {
			MessageCommonModel model = mMsgCommonModelList.get(position);
			if (model.getMsgProType() == 0) {
				if (model.getMsgSender() == 0) {
					return 0;
				} else {
					return 1;
				}
			} else {
				return 2;
			}
		}

		/* 
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds or reuses the row view. It then decides whether to show a time label, sets
			// the sender icon and send state, and fills the content area from the message's parts.
			final MessageCommonModel model = mMsgCommonModelList.get(position);
			/**　获取/生成视图ViewHolder */
			final ViewHolder holder;
			// Only a newly inflated view gets a new ViewHolder. A recycled view keeps its holder
			// in its tag, and its fields still show the previous row until they are set again
			// below.
			if (convertView == null) {
				holder = new ViewHolder();
				if (getItemViewType(position) == 0) {
					convertView = mInflater.inflate(R.layout.msg_client_2_server, null);
					holder.msgTimeLabel = (TextView)convertView.findViewById(R.id.show_msg_time);
					holder.msgSenderIcon = (ImageView)convertView.findViewById(R.id.msg_sender_icon);
					holder.msgContentLayout = (LinearLayout)convertView.findViewById(R.id.show_msg_content_layout);
					holder.msgSendSuccessFlag =  (ImageView)convertView.findViewById(R.id.msg_success_icon);
					holder.msgProgressBar = (ProgressBar)convertView.findViewById(R.id.msg_send_load_progress);
				} else if (getItemViewType(position) == 1) {
					convertView = mInflater.inflate(R.layout.msg_server_2_client, null);
					holder.msgTimeLabel = (TextView)convertView.findViewById(R.id.show_server_msg_time);
					holder.msgSenderIcon =  (ImageView)convertView.findViewById(R.id.msg_server_icon);
					holder.msgContentLayout = (LinearLayout)convertView.findViewById(R.id.server_2_client_msg_layout);
				} else if (getItemViewType(position) == 2) {
					convertView = mInflater.inflate(R.layout.msg_server_2_client_complex_msg, null);
					holder.msgTimeLabel = (TextView)convertView.findViewById(R.id.show_server_msg_time);
					holder.msgSenderIcon = (ImageView)convertView.findViewById(R.id.msg_server_icon);
					holder.msgContentLayout = (LinearLayout)convertView.findViewById(R.id.server_2_client_complex_msg_layout);
				}
				// The holder is stored on the view so a later call can reuse the looked-up
				// children without calling findViewById again.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			/**　消息时间显示控制,两条消息相差超过10分钟则显示时间  */
			long curTimeMils = System.currentTimeMillis();//获取的当前时间
            String strMsgTime = model.getMsgTime();
            try {
            	// The stored time is in UTC. It is converted to the user's zone string and then to
            	// milliseconds, so it can be compared with the current time and with the previous
            	// row.
            	String strMsgZoneTime = TimeUtils.getUserZoneString(strMsgTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd kk:mm:ss");
            	long MsgTimeMils = TimeUtils.parseMillis(strMsgZoneTime, "yyyy-MM-dd HH:mm:ss");
            	// True when the message time is more than 120000 ms, two minutes, later than the
            	// device clock. The full zone time string is then shown, and the neighbour
            	// comparison is skipped.
            	if (curTimeMils - MsgTimeMils < -120 * 1000) {
            		holder.msgTimeLabel.setVisibility(View.VISIBLE);
            		holder.msgTimeLabel.setText(" " + strMsgZoneTime + " ");
            	} else {
                	// The first row always shows a label. Characters 11 to 15 of the zone string
                	// are the hour and minute, prefixed by the day text whenever TimeUtils reports
                	// a day other than 今天.
                	if (position == 0) {
                		long msgTimeMilsRemain = TimeUtils.remainMillis(MsgTimeMils);
                		String strMsgTimeMilsRemain = TimeUtils.format(msgTimeMilsRemain, "yyyy-MM-dd kk:mm:ss");
                    	String strDay = TimeUtils.getComparedDateStringCN(strMsgTimeMilsRemain, "yyyy-MM-dd HH:mm:ss");
                    	if (strDay.equals("今天")) {
                    		holder.msgTimeLabel.setVisibility(View.VISIBLE);
                    		holder.msgTimeLabel.setText(" " + strMsgZoneTime.substring(11, 16)+" ");
                    	} else {
                    		holder.msgTimeLabel.setVisibility(View.VISIBLE);
                        	holder.msgTimeLabel.setText(" " + strDay + strMsgZoneTime.substring(11, 16) + " ");
                    	}
                    } else if (position < mMsgCommonModelList.size()) {
                    	// Any row after the first compares its time with the row above it.
                    	String preMsgTime = mMsgCommonModelList.get(position - 1).getMsgTime();
	                    String preMsgZoneTime = TimeUtils.getUserZoneString(preMsgTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd kk:mm:ss");
						long preMsgTimeMils = TimeUtils.parseMillis(preMsgZoneTime, "yyyy-MM-dd HH:mm:ss");
	                    // calMinutes gives the gap in minutes, and abs makes the order of the two
	                    // rows irrelevant.
	                    long theValue = Math.abs(TimeUtils.calMinutes(preMsgTimeMils, MsgTimeMils));
	                    // A gap of up to ten minutes hides the label. For example, 09:00 then
	                    // 09:08 is a gap of 8 and hidden, while 09:00 then 09:15 is a gap of 15
	                    // and shown.
	                    if (theValue <= 10) {
	                        holder.msgTimeLabel.setVisibility(View.GONE);
	                    } else {
	                    	holder.msgTimeLabel.setVisibility(View.VISIBLE);
	                    	long msgTimeMilsRemain = TimeUtils.remainMillis(MsgTimeMils);
	                		String strMsgTimeMilsRemain = TimeUtils.format(msgTimeMilsRemain, "yyyy-MM-dd kk:mm:ss");
	                    	String strDay = TimeUtils.getComparedDateStringCN(strMsgTimeMilsRemain, "yyyy-MM-dd HH:mm:ss");
	                    	 if (strDay.equals("今天")) {
	                     		holder.msgTimeLabel.setVisibility(View.VISIBLE);
	                     		holder.msgTimeLabel.setText(" " + strMsgZoneTime.substring(11, 16)+" ");
	                     	} else {
	                     		holder.msgTimeLabel.setVisibility(View.VISIBLE);
	                         	holder.msgTimeLabel.setText(" " + strDay + strMsgZoneTime.substring(11, 16) + " ");
	                     	}
	                    }
                    }
            	}
            } catch (ParseException e) {
				// If parsing fails, the label keeps whatever state the recycled view last had.
				e.printStackTrace();
			}
			/**　消息发送者类型及发送状态相关处理 */
			if (getItemViewType(position) == 0) {
				// The icon is tagged with the row position before loading. mLoaderImage later
				// finds the icon by that tag, so a bitmap for a row that scrolled away finds no
				// view and is dropped.
				synchronized (mImageLoader) {
					holder.msgSenderIcon.setTag(position);
					if (mUserBaseInfoModel!=null) {
						mImageLoader.loadDrawable(holder.msgSenderIcon, position, mUserBaseInfoModel.getAvatar(), mLoaderImage);
					}
				}
				// The default drawable is set right away. If the loader delivers the avatar, its
				// callback replaces it.
				holder.msgSenderIcon.setImageResource(R.drawable.user);
				// Send flag 1 means sent, so neither marker is shown. Flag 2 means in progress and
				// shows the progress bar. Any other value is treated as failed and shows the
				// tappable failure icon.
				if (model.getMsgSendFlag() == 1) {
					holder.msgSendSuccessFlag.setVisibility(View.GONE);
					holder.msgProgressBar.setVisibility(View.GONE);
				} else if (model.getMsgSendFlag() == 2) {
					holder.msgSendSuccessFlag.setVisibility(View.GONE);
					holder.msgProgressBar.setVisibility(View.VISIBLE);
				} else {
					holder.msgSendSuccessFlag.setVisibility(View.VISIBLE);
					holder.msgProgressBar.setVisibility(View.GONE);
				}
				// Tapping the failure icon resends the message using the last of its content
				// parts. This creates a brand-new message rather than updating the failed row.
				holder.msgSendSuccessFlag.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							List<MessageSpecialModel> specialModelList = mMsgSpecialModelMap.get(model.getMsgID());
							MessageSpecialModel specialModel = specialModelList.get(specialModelList.size()-1);
							if (specialModel.getMsgType() == 0) {
								// Unlike the send button, this path does not call saveMsg before
								// starting the thread. The row is stored only when the thread
								// reaches its finally block.
								String tempMsgId = UUID.randomUUID().toString();
								String tempMsgTime = TimeUtils.getCurUtcDateTimeString();
								MessageCommonModel tempCommonModel = genMsgCommonModel(mUserId, tempMsgId, tempMsgTime);
								MessageSpecialModel tempSpecialModel = genTextMsgSpecialModel(tempMsgId, specialModel.getMsgContent());
								TotalMessageModel tempTotalMessageModel = new TotalMessageModel(); 
								tempTotalMessageModel.setCommonModel(tempCommonModel);
								tempTotalMessageModel.setSpecialModel(tempSpecialModel);
								tempTotalMessageModel.setMessageSendFlag(0);
								new SendTextMessageThread(tempTotalMessageModel, 0).start();
							} else if (specialModel.getMsgType() == 2) {
								// For images this device sent, msgImgUrl holds the local file path
								// set in genImgMsgSpecialModel, so addUserPic can read the file
								// again.
								String imgPath = specialModel.getMsgImgUrl();
								if (imgPath != null) {
									addUserPic(imgPath);
						        } else {
						            ToastUtils.showShort(mContext, "未找到图片");
						        }
							}
						}
					});
			} else {
				holder.msgSenderIcon.setImageResource(R.drawable.help);	
			}
			/** 根据不同的消息类型，构造消息内容 */
			List<MessageSpecialModel> specialmodels = mMsgSpecialModelMap.get(model.getMsgID());
			if (model.getMsgProType() == 0) {
				// Plain rows rebuild their content views on every bind, because a recycled layout
				// still holds the children of another message.
				holder.msgContentLayout.removeAllViews();
				if (specialmodels != null && specialmodels.size() != 0) {
	        		// One child view is added for each part, in list order, so a plain message can
	        		// mix text, image, keyword and link parts.
	        		for (final MessageSpecialModel specialmodel : specialmodels) {
	        			switch (specialmodel.getMsgType()) {
	        			// 文本消息
	        			case 0:
	        				TextView textMsgContent = new TextView(mContext);
	        				textMsgContent.setText(specialmodel.getMsgContent().trim());
	        				textMsgContent.setTextSize(18);
	        				textMsgContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        				holder.msgContentLayout.addView(textMsgContent);
	        				break;
	        			// 图片消息
	        			case 2:
	        				ImageView image = new ImageView(mContext);
	        				// 根据图片大小初始化显示大小
	        				String msgImgSize = specialmodel.getMsgImgSize();
	        				// Parses the "width*height" string into two integers.
	        				// ImageUtils.initShowImgSize then turns them into the display width
	        				// and height.
	        				String[] strSize = msgImgSize.split("\\*");
	        				int width = Integer.parseInt(strSize[0]);
	        				int height = Integer.parseInt(strSize[1]);
	        				int[] size = ImageUtils.initShowImgSize(width, height);
	        				image.setLayoutParams(new LinearLayout.LayoutParams(size[0], size[1]));
	        				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image.getLayoutParams();
	        				lp.gravity = Gravity.CENTER;
	        				image.setLayoutParams(lp);
	        				// ARGB value with a partly transparent black, shown behind the image
	        				// until a bitmap is set.
	        				image.setBackgroundColor(0x55000000);
	        				// A stored thumbnail file is decoded at once. With no path, or a file
	        				// that fails to decode, AsycLoadImageThread downloads the thumbnail
	        				// from msgThumbUrl.
	        				if (specialmodel.getMsgThumbPath() == null) {
	        					new AsycLoadImageThread(specialmodel, image).start();
	        				} else {
	        					Bitmap bitmap = BitmapFactory.decodeFile(specialmodel.getMsgThumbPath());
	        					if (bitmap != null){
	        						image.setImageBitmap(bitmap);
	            				} else {
	            					new AsycLoadImageThread(specialmodel, image).start();
	            				}
	        				}
	        				// Opens PictureObviserActivity with this part passed as a serializable
	        				// extra under the key Image_src.
	        				image.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(mContext, PictureObviserActivity.class);
									Bundle mBundle = new Bundle();
									mBundle.putSerializable("Image_src", specialmodel);
									intent.putExtras(mBundle);
									startActivity(intent);
									overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
								}
							});
	        				holder.msgContentLayout.addView(image);
	        				break;
	        			// 关键字消息
	        			case 1:
	        				// Keyword parts are drawn as blue underlined text. Tapping one creates
	        				// and saves a new message carrying that keyword and sends it with type
	        				// 1.
	        				TextView keywordMsgContent = new TextView(mContext);
	        				keywordMsgContent.setText(specialmodel.getMsgContent().trim());
	        				keywordMsgContent.setTextColor(Color.BLUE);
	        				keywordMsgContent.setTextSize(18);
	        				keywordMsgContent.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
	        				keywordMsgContent.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String tempMsgId = UUID.randomUUID().toString();
									String tempMsgTime = TimeUtils.getCurUtcDateTimeString();
					    			String tempKeyword = specialmodel.getMsgKeyword();
					    			String tempContent = specialmodel.getMsgContent();
					    			MessageCommonModel tempCommonModel = genMsgCommonModel(mUserId, tempMsgId, tempMsgTime);
									MessageSpecialModel tempSpecialModel = genTextMsgSpecialModel(tempMsgId, tempContent, tempKeyword);
									TotalMessageModel tempTotalMessageModel = genTotalMessageModel(tempCommonModel, tempSpecialModel);
									saveMsg(tempTotalMessageModel);
									new SendTextMessageThread(tempTotalMessageModel, 1).start();
	            				}
							});
	                		holder.msgContentLayout.addView(keywordMsgContent);
	            			break;
	        			// 链接消息
	        			case 3:
	        				// Link parts look like keyword parts, but a tap opens msgUrl through
	        				// UrlMsgThread instead of sending a message.
	        				TextView urlMsgContent = new TextView(mContext);
	        				urlMsgContent.setText(specialmodel.getMsgContent().trim());
	        				urlMsgContent.setTextColor(Color.BLUE);
	        				urlMsgContent.setTextSize(18);
	        				urlMsgContent.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
	        				urlMsgContent.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									@SuppressWarnings("unused")
									String strTitle = specialmodel.getMsgContent().trim();
									new UrlMsgThread(specialmodel.getMsgUrl()).start();
								}
							});
	        				holder.msgContentLayout.addView(urlMsgContent);
	        				break;
	        			default:
	        				break;
	        			}
	        		}
				}
			} else if (model.getMsgProType() == 1){
				// Complex rows fill fixed views of the complex layout instead of adding children.
				// Part type 0 with msgNum 1 fills the title, msgNum 3 fills the body, and type 2
				// fills the image.
				if (specialmodels != null && specialmodels.size() != 0) {
	        		for (MessageSpecialModel specialmodel : specialmodels) {
	        			switch (specialmodel.getMsgType()) {
	        			case 0:
	        				if (specialmodel.getMsgNum() == 1) {
	        					TextView complex_msg_title = (TextView)holder.msgContentLayout.findViewById(R.id.complex_msg_title);
	        					String msg_title = specialmodel.getMsgContent();
	        					// Titles of 38 characters or fewer are shown whole. A longer title
	        					// is cut to its first 36 characters plus "…", so a 50-character
	        					// title becomes 37 characters.
	        					if (msg_title.length() < 39) {
	        						complex_msg_title.setText(msg_title);
	        					} else {
	        						complex_msg_title.setText(msg_title.substring(0, 36));
	        						complex_msg_title.append("…");
	        					}
	        				} else if (specialmodel.getMsgNum() == 3) {
	        					TextView complex_msg_content = (TextView)holder.msgContentLayout.findViewById(R.id.complex_msg_content);
	        					String msg_Content = specialmodel.getMsgContent();
	        					// Bodies of 67 characters or fewer are shown whole. Longer ones
	        					// are cut to 65 characters plus "…".
	        					if (msg_Content.length() < 68) {
	        						complex_msg_content.setText(specialmodel.getMsgContent());
	        					} else {
	        						complex_msg_content.setText(msg_Content.substring(0, 65));
	        						complex_msg_content.append("…");
	        					}
	        				}
	            			break;
	        			case 2:
            				ImageView image = (ImageView)holder.msgContentLayout.findViewById(R.id.complex_msg_image);
            				if (specialmodel.getMsgThumbPath() == null) {
            					new AsycLoadImageThread(specialmodel, image).start();
            				} else {
            					Bitmap bitmap = BitmapFactory.decodeFile(specialmodel.getMsgThumbPath());
            					if (bitmap != null){
            						image.setImageBitmap(bitmap);
                				} else {
                					new AsycLoadImageThread(specialmodel, image).start();
                				}
            				}
	        				break;
	        			default:
	        				break;
	        			}
	        			// The same listener is set once for each part, and the last one set is
	        			// kept. A tap opens msgWholeLink of the whole message.
	        			holder.msgContentLayout.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								String urlstr = model.getMsgWholeLink().trim();
								new UrlMsgThread(urlstr).start();
							}
                    	});
	        		}
	        	}
			} else if (model.getMsgProType() == 2){
				// Pro type 2 fills its views in the same way as type 1. Only its tap action
				// differs.
				if (specialmodels != null && specialmodels.size() != 0) {
	        		for (MessageSpecialModel specialmodel : specialmodels) {
	        			switch (specialmodel.getMsgType()) {
	        			case 0:
	        				if (specialmodel.getMsgNum() == 1) {
	        					TextView complex_msg_title = (TextView)holder.msgContentLayout.findViewById(R.id.complex_msg_title);
	        					String msg_title = specialmodel.getMsgContent();
	        					if (msg_title.length() < 39) {
	        						complex_msg_title.setText(msg_title);
	        					} else {
	        						complex_msg_title.setText(msg_title.substring(0, 36));
	        						complex_msg_title.append("…");
	        					}
	        				} else if (specialmodel.getMsgNum() == 3) {
	        					TextView complex_msg_content = (TextView)holder.msgContentLayout.findViewById(R.id.complex_msg_content);
	        					String msg_Content = specialmodel.getMsgContent();
	        					if (msg_Content.length() < 68) {
	        						complex_msg_content.setText(specialmodel.getMsgContent());
	        					} else {
	        						complex_msg_content.setText(msg_Content.substring(0, 65));
	        						complex_msg_content.append("…");
	        					}
	        				}
	            			break;
	        			case 2:
            				ImageView image = (ImageView)holder.msgContentLayout.findViewById(R.id.complex_msg_image);
            				if (specialmodel.getMsgThumbPath() == null) {
            					new AsycLoadImageThread(specialmodel, image).start();
            				} else {
            					Bitmap bitmap = BitmapFactory.decodeFile(specialmodel.getMsgThumbPath());
            					if (bitmap != null){
            						image.setImageBitmap(bitmap);
                				} else {
                					new AsycLoadImageThread(specialmodel, image).start();
                				}
            				}
	        				break;
	        			default:
	        				break;
	        			}
	        			// A tap records a tag event and passes the link to the handler registered
	        			// as "main", under message 45, instead of opening a browser.
	        			holder.msgContentLayout.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								setTagEvent("android-Weekly reading");
								String urlstr = model.getMsgWholeLink().trim();
				    			// The user id is appended as an extra query field, so "…?k=v"
				    			// becomes "…?k=v&uid=" followed by mUserId. The link is expected
				    			// to contain a query part already.
				    			StringBuffer sb = new StringBuffer(urlstr);
								sb.append("&");
								sb.append("uid=" + mUserId);
								Bundle bundle = new Bundle();
				            	bundle.putString("week_report_url", sb.toString());
				            	Handler_Manager.getInstance().sentMessage(45, bundle, "main");
							}
                    	});
	        		}
	        	}
			}
			return convertView;
		}
		
		/**
		 * Called by AsynImageLoader with the position the load was tagged with. The bitmap is set
		 * only if a view still carries that tag and the bitmap is not null.
		 */
		AsynImageLoader.LoadCallBack mLoaderImage = new AsynImageLoader.LoadCallBack() {
			@Override
			public void load(Object imageView, int pos, Bitmap bit) {
				ImageView view = (ImageView) mMsgShowListView.findViewWithTag(pos);
				if (view != null && bit != null) {
					view.setImageBitmap(bit);
				}
			}
		};

		/**
		 * 重新封装需要显示元素的类
		 */
		class ViewHolder {
			/**
			 * msgSendSuccessFlag and msgProgressBar are filled only for the type 0 layout and stay
			 * null in holders of the other two layouts.
			 */
			public TextView msgTimeLabel;
			public ImageView msgSenderIcon;
			public ImageView msgSendSuccessFlag;
			private ProgressBar msgProgressBar;
			public LinearLayout msgContentLayout;
		}

	}
	
	/**
	 * 处理http请求及消息流转换为图片，实现功能为服务器缩略图地址msgThumbUrl->本地缩略图地址msgThumbPath
	 */
	class AsycLoadImageThread extends Thread {
		
		/**
		 * Downloads a thumbnail, stores it as a PNG in THUMB_MSG_DIR, records that path in the
		 * part, and shows it in the given ImageView.
		 */
		private String msgImgName;
		private String imgName;
		private MessageSpecialModel model;
		private ImageView image;

		public AsycLoadImageThread(MessageSpecialModel model, ImageView image) {
			this.model = model;
			this.image = image;
			msgImgName = model.getMsgThumbUrl();
			// The file name is the last "/" segment of the URL, for example ".../a/t1.png" gives
			// "t1.png". Two URLs that end in the same name share one local file.
			String[]spiltBackLash = msgImgName.split("\\/");
			imgName = spiltBackLash[spiltBackLash.length-1];
		}

		@Override
		public void run() {
			super.run();
			HttpClient mHttoClient = new DefaultHttpClient();
			HttpGet mHttpGet = new HttpGet(model.getMsgThumbUrl());
			final String imagePath =  Configs.Dir.THUMB_MSG_DIR + File.separator + imgName; 
			FileUtils.createDir(Configs.Dir.THUMB_MSG_DIR);
			try {
				HttpResponse mHttpResponse = mHttoClient.execute(mHttpGet);
				// Only status 200 with data that decodes to a bitmap writes the file. Other
				// responses write nothing.
				if (mHttpResponse.getStatusLine().getStatusCode() == 200) {
					byte[] data = EntityUtils.toByteArray(mHttpResponse.getEntity());
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (bitmap != null) {
					File imageFile = new File(imagePath);
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile));
					// Re-encoded as PNG at quality 100, whatever format the server sent. The
					// stream is flushed and closed before the bitmap is recycled.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
					bos.flush();
					bos.close();
					bitmap.recycle();
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} finally {
				// The finally block runs even after the return in a catch. The path is therefore
				// always recorded and saved, and the ImageView is updated only if the file
				// decodes.
				HelpCenterActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// When nothing was written, the saved path points to a missing file. The
						// next getView then fails to decode it and starts another download.
						model.setMsgThumbPath(imagePath);
						try {
							mMessageCenterBiz.saveMessageSpecialModel(model);
						} catch (BusinessException e) {
							e.printStackTrace();
						}
						Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
						if (bitmap != null) {
							image.setImageBitmap(bitmap);
						}
					}
				});
			}
		}
	}
	
	/**
	 * 处理界面URL
	 */
	class UrlMsgThread extends Thread{
		/**
		 * URL opened on the main thread once a browser has been found.
		 */
		private String urlStr;
		private boolean flag;
		
		public UrlMsgThread(String urlStr){
			this.urlStr = urlStr;
		}

		@Override
		public void run() {
			super.run();
			// The thread does no work of its own. It only moves to the main thread, where all the
			// checks and the start happen.
			flag = true;
			HelpCenterActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (flag) {
						Intent intent = new Intent();
				        intent.setAction(Intent.ACTION_VIEW);
				        intent.addCategory(Intent.CATEGORY_BROWSABLE);
				        intent.setData(Uri.parse("http://"));
				        List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
				        if (resolveInfo.size() > 0) {
				        	try {
				        		// A null or unusable URL, or a failed start, falls into the catch
				        		// and shows the invalid-link toast.
				        		Uri url = Uri.parse(urlStr);
							    intent.setData(url);
								startActivity(intent);
								overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out);
				        	} catch(Exception e) {
				        		ToastUtils.showShortOnUiThread(HelpCenterActivity.this, "无效的地址链接");
				        		e.printStackTrace();
				        	}
						} else {
							ToastUtils.showShortOnUiThread(HelpCenterActivity.this, "无可用的浏览器客户端。");
						}
				        
					} else {
						ToastUtils.showShortOnUiThread(HelpCenterActivity.this, "无效的地址链接");
					}
				}
			});
		}
	}
	
	/**
	 * 定时线程,后台发送http报文
	 */
	class TimerGetMsgThread extends Thread{
		/**
		 * One poll of the server, started by every timer tick. It loops while the result is 717,
		 * then reads new rows back from the local database on the main thread, whether the request
		 * succeeded or failed.
		 */
		@Override
		public void run() {
			super.run();
			try { 
				// queryMsgLastTime supplies at least three strings, which are passed to getMsgDS
				// as its last three arguments.
				String[] lastTimes = mMessageCenterBiz.queryMsgLastTime(mUserId);
				while (mMessageCenterBiz.getMsgDS(mUserId, lastTimes[0], lastTimes[1], lastTimes[2]) == 717);
			}  catch (NetworkException e) {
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
				String strMsg = null;
				if (e.getType() == 1){
					strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
				} else if (e.getType() == 2){
					strMsg = mResources.getString(R.string.recover_token_password_error);
				}
				mHandler.obtainMessage(1000, strMsg).sendToTarget();
			} finally {
				// Runs after the request even when it threw, so rows stored by other means still
				// get merged.
				HelpCenterActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int oldMsgCount = mMsgCommonModelList.size();
						List<MessageCommonModel> newMsgList = updateData(msgListLastId);
						if (newMsgList.size() > 0) {
							for(MessageCommonModel newmodel : newMsgList) {
								// Unlike updateUI, a row that is already shown is kept and not
								// replaced, so only new msgIDs change the list.
								if (existModel(newmodel) == -1) {
									mMsgCommonModelList.add(newmodel);
								}
								newmodel.setMsgLocalReadFlag(1);
							}
							Collections.sort(mMsgCommonModelList, new Comparator<MessageCommonModel>() {
								@Override
								public int compare(MessageCommonModel lhs, MessageCommonModel rhs) {
									int result = 0;
									int lhsId = lhs.getOrderId();
									int rhsId = rhs.getOrderId();
									if (lhsId < rhsId) {
										result = -1;
									}
									if (lhsId == rhsId) {
										result = 0;
									}
									if (lhsId > rhsId) {
										result = 1;
									}
									return result;
								}
							});
							msgListLastId = mMsgCommonModelList.get(mMsgCommonModelList.size() - 1).getOrderId();
							List<MessageSpecialModel> specialModel;
							for (MessageCommonModel model : newMsgList) {
								String msgId = model.getMsgID();
								try {
									specialModel = mMessageCenterBiz.queryDB(msgId);
									mMsgSpecialModelMap.put(msgId, specialModel);
								} catch (BusinessException e) {
									e.printStackTrace();
								}
							}
							int newMsgCount = mMsgCommonModelList.size();
		                    // If every returned row was already listed, the count is unchanged,
		                    // and nothing is saved, redrawn or scrolled.
		                    if (newMsgCount != oldMsgCount) {
		                    	updateMsgDB(newMsgList);
		                		adapter.notifyDataSetChanged();
		                		mMsgShowListView.setSelection(mMsgCommonModelList.size() - 1);
		                    }
						}
		            }
	            });
			}
		}
	}
	
	/**
	 * 进入线程,后台发送http报文
	 */
	class GetMessageThread extends Thread{
		/**
		 * Fetches messages once when the screen opens, then rebuilds the whole list from the local
		 * database on the main thread.
		 */
		@Override
		public void run() {
			super.run();
			try {
				// Waits 1500 ms before the first request. An interrupt is printed and the fetch
				// still goes ahead.
				Thread.sleep(1500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try { 
				// The same request-and-retry as TimerGetMsgThread, on the same three time strings
				// from the database.
				String[] lastTimes = mMessageCenterBiz.queryMsgLastTime(mUserId);
				while (mMessageCenterBiz.getMsgDS(mUserId, lastTimes[0], lastTimes[1], lastTimes[2]) == 717);
			}  catch (NetworkException e) {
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
				String strMsg = null;
				if (e.getType() == 1){
					strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
				} else if (e.getType() == 2){
					strMsg = mResources.getString(R.string.recover_token_password_error);
				}
				mHandler.obtainMessage(1000, strMsg).sendToTarget();
			} finally {
				HelpCenterActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
		        		// A full reload through getLocalData replaces the list, so every stored
		        		// row shows up here and not only new ones.
		        		getLocalData();
		        		updateMsgDB(mMsgCommonModelList);
		        		adapter.notifyDataSetChanged();
		        		mMsgShowListView.setSelection(mMsgCommonModelList.size() - 1);
		            }
	            });
			}
		}
	}
	
	/**
	 * 处理服务器运行状态的消息发送线程(发送图片消息)
	 */
	class SendImgMessageThread extends Thread {
		
		/**
		 * Uploads the bytes of an image message and records the outcome on the wrapper. After a
		 * 400 ms delay it saves the message and redraws its row.
		 */
		private TotalMessageModel model;
		
		public SendImgMessageThread(TotalMessageModel model) {
			this.model = model;
		}

		@Override
		public void run() {
			try {	
				int iBizCode;
				// The stream is reset before every try, so a retry after 717 uploads the whole
				// image again and not only the bytes left unread.
				do {
					((ByteArrayInputStream) model.getMessageInputStream()).reset();
					iBizCode = mImageBiz.sendPictureMsgDS(model.getMessageInputStream());
				} while (iBizCode == 717);
				// Code 0 marks success. Code 1600 shows the unsupported-format toast and marks
				// failure. Any other code leaves the initial flag of 0, which counts as failure.
				if (iBizCode == 0) {
					mHandler.obtainMessage(MSG_IMAGE_SEND_SUCCESS).sendToTarget();
					model.setMessageSendFlag(1);
				} else if(iBizCode == 1600){
					mHandler.obtainMessage(MSG_IMAGE_EXTENSION_NOT_SUPPORT).sendToTarget();
					model.setMessageSendFlag(0);
				}
			}  catch (NetworkException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1001).sendToTarget();
				model.setMessageSendFlag(0);
			} catch (NetworkTimeoutException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1002).sendToTarget();
				model.setMessageSendFlag(0);
			}  catch (ServerNotResponseException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1003).sendToTarget();
				model.setMessageSendFlag(0);
			} catch (BusinessException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1004).sendToTarget();
				model.setMessageSendFlag(0);
			} catch (ReLoginException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				String strMsg = null;
				if (e.getType() == 1){
					strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
				} else if (e.getType() == 2){
					strMsg = mResources.getString(R.string.recover_token_password_error);
				}
				mHandler.obtainMessage(1000, strMsg).sendToTarget();
			} finally {
				// Posted through mHandler, so the save and the redraw run on the main thread after
				// 400 ms.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// 根据mMessageSendFlag更新图片发送成功与否的标志
						if (model.getMessageSendFlag() == 1) {
							// The flag replaces the 2 set in genMsgCommonModel, so getView stops
							// the progress bar and shows either nothing or the failure icon.
							model.getCommonModel().setMsgSendFlag(1);
						} else {
							model.getCommonModel().setMsgSendFlag(0);
						}
						saveMsg(model);
						List<MessageCommonModel> newMsgList = updateData(msgListLastId - 1);
						updateUI(newMsgList);
					}
				}, 400);
			}
		}
	}
	
	/**
	 * 首次进入时向服务器请求初始消息
	 */
	class FirstSendTextMessageThread extends Thread {
	
		/**
		 * Sends the opening request once, stores the preference key on success, and shows the
		 * result. It rebuilds an empty list completely and merges only new rows into a list that
		 * is not empty.
		 */
		@Override
		public void run() {
			super.run();
			try {	
				int iBizCode;
				do {
					// Uses the same call as a keyword send, with "1" and "0" as the last two
					// arguments, and retries while the result is 717.
					iBizCode = mMessageCenterBiz.sendTextMsgDS(mUserId,"1", "0");
				} while (iBizCode == 717);
				if (iBizCode == 0) {
					// Rebuilds the same key that onCreate checks, so the request is not sent again
					// for that key.
					String strValue = TimeUtils.getCurUserZoneDateTimeStringRemainMills();
					AppPreferencesUtils.putBoolean(mContext, mUserId+strValue, true);
				}
			}  catch (NetworkException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1001).sendToTarget();
			} catch (NetworkTimeoutException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1002).sendToTarget();
			}  catch (ServerNotResponseException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1003).sendToTarget();
			} catch (BusinessException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mHandler.obtainMessage(1004).sendToTarget();
			} catch (ReLoginException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				String strMsg = null;
				if (e.getType() == 1){
					strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
				} else if (e.getType() == 2){
					strMsg = mResources.getString(R.string.recover_token_password_error);
				}
				mHandler.obtainMessage(1000, strMsg).sendToTarget();
			} finally {
				HelpCenterActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int oldMsgCount = mMsgCommonModelList.size();
						// An empty list gets a full reload from getLocalData. Otherwise the new
						// rows are merged the same way TimerGetMsgThread does it.
						if (oldMsgCount == 0) {
							getLocalData();
							updateMsgDB(mMsgCommonModelList);
			        		adapter.notifyDataSetChanged();
			        		mMsgShowListView.setSelection(mMsgCommonModelList.size() - 1);
						} else {
							List<MessageCommonModel> newMsgList = updateData(msgListLastId);
							if (newMsgList.size() > 0) {
								for(MessageCommonModel newmodel : newMsgList) {
									if (existModel(newmodel) == -1) {
										mMsgCommonModelList.add(newmodel);
									}
									newmodel.setMsgLocalReadFlag(1);
								}
								Collections.sort(mMsgCommonModelList, new Comparator<MessageCommonModel>() {
									@Override
									public int compare(MessageCommonModel lhs, MessageCommonModel rhs) {
										int result = 0;
										int lhsId = lhs.getOrderId();
										int rhsId = rhs.getOrderId();
										if (lhsId < rhsId) {
											result = -1;
										}
										if (lhsId == rhsId) {
											result = 0;
										}
										if (lhsId > rhsId) {
											result = 1;
										}
										return result;
									}
								});
								msgListLastId = mMsgCommonModelList.get(mMsgCommonModelList.size() - 1).getOrderId();
								List<MessageSpecialModel> specialModel;
								for (MessageCommonModel model : newMsgList) {
									String msgId = model.getMsgID();
									try {
										specialModel = mMessageCenterBiz.queryDB(msgId);
										mMsgSpecialModelMap.put(msgId, specialModel);
									} catch (BusinessException e) {
										e.printStackTrace();
									}
								}
								int newMsgCount = mMsgCommonModelList.size();
			                    if (newMsgCount != oldMsgCount) {
			                    	updateMsgDB(newMsgList);
			                		adapter.notifyDataSetChanged();
			                		mMsgShowListView.setSelection(mMsgCommonModelList.size() - 1);
			                    }
							}
						}
		            }
	            });
			}
		}
	}
	
	/**
	 * 发送文本消息线程
	 */
	class SendTextMessageThread extends Thread {
		/**
		 * The message being sent. Its send flag is set here from the server's result and then
		 * copied into the common model.
		 */
		private TotalMessageModel mTotalMessageModel;
		/**
		 * 0 sends msgContent with "0" as the type argument, and 1 sends msgKeyword with "1".
		 */
		private int mMessageType;
		
		public SendTextMessageThread(TotalMessageModel mTotalMessageModel , int mMessageType) {
			this.mTotalMessageModel = mTotalMessageModel;
			this.mMessageType = mMessageType;
		}

		@Override
		public void run() {
			super.run();
			try {	
				int iBizCode = 0;
				// The request repeats while the server returns 717. For a keyword message it is
				// the keyword that goes out, not the displayed content.
				do {
					if (mMessageType == 0) {
						String msgContent = mTotalMessageModel.getSpecialModel().getMsgContent();
						iBizCode = mMessageCenterBiz.sendTextMsgDS(mUserId,"0", msgContent);
					} else if(mMessageType == 1) {
						String msgContent = mTotalMessageModel.getSpecialModel().getMsgKeyword();
						iBizCode = mMessageCenterBiz.sendTextMsgDS(mUserId,"1", msgContent);
					} 
				} while (iBizCode == 717);
				// Only code 0 sets success. Any other result leaves the flag of 0 given at
				// creation.
				if (iBizCode == 0) {
					mTotalMessageModel.setMessageSendFlag(1);
				} 
				// Posted whatever the outcome. IncomingHandler has no case for it, so it causes no
				// visible change.
				mHandler.obtainMessage(MSG_SEND_QESPONSE).sendToTarget();
			}  catch (NetworkException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mTotalMessageModel.setMessageSendFlag(0);
				mHandler.obtainMessage(1001).sendToTarget();
			} catch (NetworkTimeoutException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mTotalMessageModel.setMessageSendFlag(0);
				mHandler.obtainMessage(1002).sendToTarget();
			}  catch (ServerNotResponseException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mTotalMessageModel.setMessageSendFlag(0);
				mHandler.obtainMessage(1003).sendToTarget();
			} catch (BusinessException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mTotalMessageModel.setMessageSendFlag(0);
				mHandler.obtainMessage(1004).sendToTarget();
			} catch (ReLoginException e) {
				LogUtils.e(mContext, e.getMessage(), e);
				mTotalMessageModel.setMessageSendFlag(0);
				String strMsg = null;
				if (e.getType() == 1){
					strMsg = mResources.getString(R.string.recover_token_not_found_user_id);
				} else if (e.getType() == 2){
					strMsg = mResources.getString(R.string.recover_token_password_error);
				}
				mHandler.obtainMessage(1000, strMsg).sendToTarget();
			} finally {
				// On the main thread the outcome is copied into the common model and the message
				// is saved again under the same msgID. Then the list is refreshed.
				HelpCenterActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 根据mMessageSendFlag更新文本发送成功与否的标志
						if (mTotalMessageModel.getMessageSendFlag() == 1) {
							mTotalMessageModel.getCommonModel().setMsgSendFlag(1);
						} else {
							mTotalMessageModel.getCommonModel().setMsgSendFlag(0);
						}
						saveMsg(mTotalMessageModel);
						// Starting one row before msgListLastId brings back the last shown row.
						// updateUI replaces it by msgID, so its new send state is redrawn.
						List<MessageCommonModel> newMsgList = updateData(msgListLastId - 1);
						updateUI(newMsgList);	
		            }
				});
			}
		}
	}

}
