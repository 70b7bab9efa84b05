/*
 * Entry activity that the WeChat SDK calls back into. onCreate creates and registers the API
 * object, then hands the launch intent to handleIntent, which calls onReq or onResp on this
 * activity. onReq reads invite details from the JSON of an app-extend message, stores them in
 * preferences and opens EntryActivity. onResp stores the code of a successful auth response. Both
 * callbacks finish the activity, so it lasts only for one callback.
 */
package com.valdatec.app.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valdatec.app.ui.EntryActivity;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.StringUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	public static final String WEIXIN_INVITE = "weixin_invite";
	
	private IWXAPI api;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		api.registerApp("YOUR_WX_APP_ID");
		mContext = this;
		// Must follow creation and registration of the API; this call dispatches the intent to
		// onReq or onResp on this handler.
		api.handleIntent(getIntent(), this);
	}
	
	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		// message shown from WeChat
		case 4:
			ShowMessageFromWX.Req mReq = (ShowMessageFromWX.Req) req;
			WXMediaMessage message = mReq.message;
			WXMediaMessage.IMediaObject wxobject = message.mediaObject;
			// Any other media object is ignored, but the activity still finishes.
			if (wxobject instanceof WXAppExtendObject) {
				WXAppExtendObject wxMessageAppExtendObject = (WXAppExtendObject) wxobject;
				String inviteInfoResponse = wxMessageAppExtendObject.extInfo;
				if (!StringUtils.isNull(inviteInfoResponse)) {
					JsonParser jsonParser = new JsonParser();
					// extInfo must be a JSON object with uid, type, avatar and userName; type is
					// read as an int and the other fields as strings.
					JsonElement jsonEmtResponse = jsonParser.parse(inviteInfoResponse);
					JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();
					// The flag and the four fields are all stored before EntryActivity is started.
					AppPreferencesUtils.putBoolean(mContext, "weixininviteflag", true);
					AppPreferencesUtils.putString(mContext, "uid", jsonObjResponse.get("uid").getAsString());
					AppPreferencesUtils.putInt(mContext, "type", jsonObjResponse.get("type").getAsInt());
					AppPreferencesUtils.putString(mContext, "avatar", jsonObjResponse.get("avatar").getAsString());
					AppPreferencesUtils.putString(mContext, "userName", jsonObjResponse.get("userName").getAsString());
					Intent intent = new Intent(this, EntryActivity.class);
					// CLEAR_TOP removes any activities above an existing EntryActivity in the
					// task, so no copy is stacked on top of them.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
			break;
		default:
			break;
		}
		// Finishes for every request type, so this activity never stays on screen.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp) {
			switch (resp.errCode) {
			// Only a successful auth response stores its code under wxcode; errors and cancels
			// store nothing.
			case BaseResp.ErrCode.ERR_OK:
				SendAuth.Resp authResp = (SendAuth.Resp) resp;
				AppPreferencesUtils.putString(mContext, "wxcode", authResp.code);				
				break;
			default:
				break;
			}
		}
		if (resp instanceof SendMessageToWX.Resp) {
			// share feedback
			switch (resp.errCode) {
			default:
				break;
			}
		}
		finish();
	}
}
