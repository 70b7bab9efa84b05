/*
 * Shows two choices, adding a family member or adding a friend, and sends each tap as a message
 * code through Handler_Manager to the target named main instead of starting a screen here. During
 * setup the activity registers with ExitActivity and places its own weakly referenced handler in
 * Handler_Manager, so messages meant for this screen can be delivered to it.
 */
package com.valdatec.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.valdatec.app.R;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.ui.support.ExitActivity;
import com.valdatec.app.ui.support.Handler_Manager;

import java.lang.ref.WeakReference;

/**
 * 
 * @ClassName AddFriendMainActivity 
 * @Description 添加新朋友选择项 （添加新成员和添加好友）
 *
 */
public class AddFriendMainActivity extends BaseActivity implements View.OnClickListener{
    
    // ####################################常量定义#################################
    
    private static final String TAG = "AddFriendMainActivity";
    
    // #######################################变量定义#################################
    
    private Context mContext;
    
    /**
     * Clickable rows bound to the add_family_area and add_friend_area IDs that onClick switches
     * on.
     */
    private RelativeLayout mRlytAddFamilyMember;
    private RelativeLayout mRlytAddFriend;
    
    private AddFriendHandler mAddFriendHandler;
    
    // #######################################函数定义#################################
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_friend_main_);
        
        initVariable();
        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        
            case R.id.add_family_area:
                // Codes 29 and 30 go with a null payload to the target named main; this activity
                // starts nothing itself.
                Handler_Manager.getInstance().sentMessage(29
                        ,null,"main");
                
                break;
                
            case R.id.add_friend_area:
                Handler_Manager.getInstance().sentMessage(30
                        ,null,"main");
                
                break;
            default:
        
                break;
        }
        
    }
    
    /**
     * @ClassName  初始化常用的变量
     */
    private void initVariable() {
        
        mContext = this;
        
        ExitActivity.getInstance().addActivity(this,TAG);
        
        mAddFriendHandler = new AddFriendHandler(this);
        // Registration happens in onCreate, so the handler can be reached through Handler_Manager
        // as soon as the screen is created.
        Handler_Manager.getInstance().setHandler_Add_Friend(mAddFriendHandler);
    }
    
    /**
     * @ClassName  初始化常用的布局对象
     */
    private void initView() {

        mRlytAddFamilyMember = (RelativeLayout) findViewById(R.id.add_family_area);
        mRlytAddFriend = (RelativeLayout) findViewById(R.id.add_friend_area);
        
        mRlytAddFamilyMember.setOnClickListener(this);
        mRlytAddFriend.setOnClickListener(this);
    }
   
    /**
     * @ClassName AddFriendHandler
     */
    static class AddFriendHandler extends Handler {

        /**
         * The weak reference keeps a queued message from holding the activity; get returns null
         * once it has been collected.
         */
        private WeakReference<AddFriendMainActivity> mActivity;

        public AddFriendHandler(AddFriendMainActivity activity) {
            mActivity = new WeakReference<AddFriendMainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            
            AddFriendMainActivity activity = mActivity.get();
        }
    }
}
