/*
 * Shows a dialog near the top of the screen with up to two text lines and a left and a right
 * button, each button with its own DialogBtnOnClickListener. Callers configure everything through
 * setters before the first show. onCreate reads those fields once to set visibility, alignment,
 * text, size and click handling, and it attaches click handling only to the two buttons.
 */
package com.valdatec.app.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valdatec.app.R;
import com.valdatec.app.ui.support.DialogBtnOnClickListener;
import com.valdatec.app.util.StringUtils;

public class DialogTwoChoices extends Dialog {
	public DialogTwoChoices(Context context, int theme) {
		super(context, theme);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        setContentView(R.layout.dialog_two_choices);  
        Window window = getWindow();  
             
        WindowManager.LayoutParams lp = window.getAttributes();  
        //设置dialog的位置在顶部水平居中  
        lp.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL; 
        //设置dialog与屏幕顶部的垂直间距  
        lp.verticalMargin = 0.3f;  
        // The 0.3f margin is a fraction of the container height and pushes the dialog down from
        // the top edge.
        window.setAttributes(lp);   
        
        mTvFirstLine = (TextView)findViewById(R.id.tv_dialog_two_choices_first_line);
        mTvSecondLine = (TextView)findViewById(R.id.tv_dialog_two_choices_second_line);
        mBtnLeft = (Button)findViewById(R.id.btn_dialog_two_choices_left);
        mBtnRight = (Button)findViewById(R.id.btn_dialog_two_choices_right);
        
        // When one line is hidden, the other is centered so it reads as a single message.
        if (mIsFirstLineVisiable) {
        	mTvFirstLine.setVisibility(View.VISIBLE);
        } else {
        	mTvFirstLine.setVisibility(View.GONE);
        	mTvSecondLine.setGravity(Gravity.CENTER);
        }
        
        if (mIsSecondLineVisiable) {
        	mTvSecondLine.setVisibility(View.VISIBLE);
        } else {
        	mTvSecondLine.setVisibility(View.GONE);
        	mTvFirstLine.setGravity(Gravity.CENTER);
        }
        
        // A line with empty text keeps the layout's text; a non-zero mLineTextSize, in dip,
        // applies to whichever line has text.
        if (!StringUtils.isNull(mSecondLineText)) {
        	if(mLineTextSize != 0) {
        		mTvSecondLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mLineTextSize);
        	}
        	mTvSecondLine.setText(mSecondLineText);
        }
        
	    if (!StringUtils.isNull(mFirstLineText)) {
	    	if(mLineTextSize != 0) {
	    		mTvFirstLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mLineTextSize);
	    	}
	    	mTvFirstLine.setText(mFirstLineText);
	    	// The first line is centered whenever the second line has no text, even if the second
	    	// line stays visible.
	    	if (StringUtils.isNull(mSecondLineText)) {
	    		mTvFirstLine.setGravity(Gravity.CENTER);
	    	}
	    }
	    
	    // Button texts are set every time, so a button text that was never set passes null to
	    // setText.
	    mBtnLeft.setText(mLeftBtnText);
	    mBtnRight.setText(mRightBtnText);
	    
	    // Each button forwards to its own listener; a button without a listener gets no click
	    // handler from this code.
	    if (mLeftDialogBtnOnClickListener != null) {
	        mBtnLeft.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mLeftDialogBtnOnClickListener.onClick(v);
				}
			});
        }
	    
	    if (mRightDialogBtnOnClickListener != null) {
	        mBtnRight.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mRightDialogBtnOnClickListener.onClick(v);
				}
			});
        }
    }
    
    public void setFirstLineText(String strFirstLineText) {
    	mFirstLineText = strFirstLineText;
    }
    
    public void setSecondLineText(String strSecondLineText) {
    	mSecondLineText = strSecondLineText;
    }

	public boolean isFirstLineVisiable() {
		return mIsFirstLineVisiable;
	}

	public void setFirstLineVisiable(boolean bIsFirstLineVisiable) {
		this.mIsFirstLineVisiable = bIsFirstLineVisiable;
	}

	public boolean isSecondLineVisiable() {
		return mIsSecondLineVisiable;
	}

	public void setSecondLineVisiable(boolean bIsSecondLineVisiable) {
		this.mIsSecondLineVisiable = bIsSecondLineVisiable;
	}
	
	public void setLeftBtnText(String strLeftBtnText) {
		mLeftBtnText = strLeftBtnText;
	}
	
	public void setRightBtnText(String strRightBtnText) {
		mRightBtnText = strRightBtnText;
	}
	
	public void setLineTextSize(int iLineTextSize) {
		mLineTextSize = iLineTextSize;
	}
	
	public void setRightDialogBtnOnClickListener(DialogBtnOnClickListener rightDialogBtnOnClickListener) {
		this.mRightDialogBtnOnClickListener = rightDialogBtnOnClickListener;
	}
	
	public void setLeftDialogBtnOnClickListener(DialogBtnOnClickListener leftDialogBtnOnClickListener) {
		this.mLeftDialogBtnOnClickListener = leftDialogBtnOnClickListener;
	}
    
    private TextView mTvFirstLine;
    private TextView mTvSecondLine;
    
    private String mFirstLineText;
    private String mSecondLineText;
    
    private boolean mIsFirstLineVisiable = true;
    private boolean mIsSecondLineVisiable = true;
    
    private Button mBtnLeft;
    private Button mBtnRight;
    
    private String mLeftBtnText;
    private String mRightBtnText;
    
    /**
     * Zero means keep the layout's text size.
     */
    private int mLineTextSize;
    
	/**
	 * Each listener is read only in onCreate, so setting one after the dialog was created does not
	 * reach its button.
	 */
	private DialogBtnOnClickListener mRightDialogBtnOnClickListener;
    private DialogBtnOnClickListener mLeftDialogBtnOnClickListener;
}
