/*
 * A RelativeLayout that inflates an EditText with a clear icon and configures it from XML
 * attributes. The constructor reads a hint and an input-type code, maps the code to an Android
 * input type, and adds a character filter for the account and password types. It then wires
 * listeners so the clear icon appears only while the field is focused and not empty, and the text
 * grows larger while there is input.
 */
package com.valdatec.app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valdatec.app.R;
import com.valdatec.app.util.StringUtils;

import java.util.regex.Pattern;

public class InputField extends RelativeLayout {
	public InputField(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Index 0 is read as the hint and index 4 as the type code; when the type attribute is
		// missing, the code is -1.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.input_field);
		String strHint = typedArray.getString(0);
		int iInputType = typedArray.getInt(4, -1);
		// The values are copied out before recycle, because the TypedArray must not be used after
		// it is recycled.
		typedArray.recycle();
		
		LayoutInflater inflater = LayoutInflater.from(context);
		mView = inflater.inflate(R.layout.input_field, this);
		
		// In the layout editor all of this setup is skipped, so mEtInput and mIvDelete stay null
		// there.
		if (!isInEditMode()) {
			mEtInput = (EditText)mView.findViewById(R.id.et_input_field_input);
			mIvDelete = (ImageView)mView.findViewById(R.id.iv_input_field_delete);
			
			String strFontPath = "fonts/Roboto-Light.ttf";
			mTypeface = Typeface.createFromAsset(context.getAssets(), strFontPath);
			
			mEtInput.setTypeface(mTypeface);
			mEtInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			mEtInput.setHint(strHint);
			mEtInput.setHintTextColor(mResources.getColor(R.color.font_middle_gray));
			mEtInput.setTextColor(mResources.getColor(android.R.color.black));
			
			if (iInputType == mResources.getInteger(R.integer.textType)) {
				mEtInput.setInputType(InputType.TYPE_CLASS_TEXT);
			} else if (iInputType == mResources.getInteger(R.integer.numberType)) {
				mEtInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else if (iInputType == mResources.getInteger(R.integer.accountType)) {
				mEtInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
			} else if (iInputType == mResources.getInteger(R.integer.passwordType)) {
				mEtInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else if (iInputType == mResources.getInteger(R.integer.visiablePasswordType)) {
				mEtInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			
			// 账号和密码只允许输入字母、数字和常用符号
			if (iInputType == mResources.getInteger(R.integer.accountType) ||
				iInputType == mResources.getInteger(R.integer.passwordType) ||
				iInputType == mResources.getInteger(R.integer.visiablePasswordType)) {
				// Returning "" drops the whole inserted text if any single character falls outside
				// letters, digits and the listed ASCII symbols, and returning null keeps the text;
				// pasting "ab c" is rejected entirely because a space is not in the set.
				InputFilter inputFilter = new InputFilter() {
					
					public CharSequence filter(CharSequence source, int start, int end,
							Spanned dest, int dstart, int dend) {
						for (int i = start; i < end; i++) {
							if (!Pattern.matches("^[0-9a-zA-Z\\`\\~\\!\\@\\#\\$\\%\\^\\&\\*\\(\\)\\-\\_\\=\\+\\[\\]\\{\\}\\\\|\\;\\:'\"\\,\\.\\<\\>\\/\\?]$", 
						              String.valueOf(source.charAt(i)))) {
								return "";
							}
						}
						
						return null;
					}
				};
				
				// setFilters replaces any filters set on the EditText before, such as a length
				// limit from the layout.
				mEtInput.setFilters(new InputFilter[] { inputFilter });
			}
			
			mEtInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// On gaining focus the clear icon shows only if the text is non-empty, and on
					// losing focus it is always hidden.
					if (hasFocus) {
						String strText = mEtInput.getText().toString();
						int iLength = StringUtils.getStringLength(strText);
						if (iLength != 0) {
							mIvDelete.setVisibility(View.VISIBLE);
						}
					} else {
						mIvDelete.setVisibility(View.INVISIBLE);
					}
				}
			});
			
			mEtInput.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					String strText = mEtInput.getText().toString();
					int iLength = StringUtils.getStringLength(strText);
					
					// For example, typing the first character switches the text to 24 dip and
					// shows the icon, and deleting the last character returns it to 18 dip and
					// hides the icon.
					if (iLength != 0) {
						mEtInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
						mIvDelete.setVisibility(View.VISIBLE);
					} else {
						mEtInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
						mIvDelete.setVisibility(View.INVISIBLE);
					}
				}
			});
			
			mIvDelete.setVisibility(View.INVISIBLE);
			mIvDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clearing the text also fires afterTextChanged, which hides the icon.
					mEtInput.setText(null);
					mEtInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				}
			});
		}
	}
	
	private View mView;
	private EditText mEtInput;
	private ImageView mIvDelete;
	/**
	 * Field initializers run after super(context, attrs), so mResources is already set when the
	 * constructor body uses it.
	 */
	private Resources mResources = this.getResources();
	
	private Typeface mTypeface;
}
