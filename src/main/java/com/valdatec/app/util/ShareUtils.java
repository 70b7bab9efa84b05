/*
 * Sends content from the app to WeChat and Sina Weibo through their SDKs, checks whether the
 * WeChat client is installed and new enough for timeline posts, and starts WeChat invite and login
 * requests. Every method is static and builds a fresh SDK API object per call, so no state is
 * shared between calls. The WeChat share methods follow one path: validate context and ShareInfo,
 * wrap the page URL or bitmap in a media object inside a WXMediaMessage, tag a SendMessageToWX
 * request with buildTransaction, choose the session or timeline scene, and log the boolean that
 * sendReq returns. A failed check only logs an error and returns without sending.
 */
package com.valdatec.app.util;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.valdatec.app.biz.support.ShareInfo;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class ShareUtils extends Application
{
	/**
	 * 检测是否安装微信客户端
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWXAppInstalled(Context context) {
		// Stays false when context is null, so a caller cannot tell a missing client from a bad
		// argument.
		boolean bRet = false;
		if (context == null) {
			LogUtils.e(context, "参数context不能为空", null);
		} else {
			IWXAPI wxApi = WXAPIFactory.createWXAPI(context,
					"YOUR_WX_APP_ID", false);
			bRet = wxApi.isWXAppInstalled();
		}
		return bRet;
	}

	/**
	 * 检测微信客户端是否支持分享至朋友圈
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWXAppSupportTimeline(Context context) {
		boolean bRet = false;
		if (context == null) {
			LogUtils.e(context, "参数context不能为空", null);
		} else {
			IWXAPI wxApi = WXAPIFactory.createWXAPI(context,
					"YOUR_WX_APP_ID", false);
			int wxSdkVersion = wxApi.getWXAppSupportAPI();
			// Timeline support is decided only by comparing the client's reported API level with
			// 0x21020001, so a lower value or a null context yields false.
			if (wxSdkVersion >= 0x21020001) {
				bRet = true;
			}
		}
		return bRet;
	}

	public static void shareToWeiXinSession(Context context, ShareInfo shareInfo) {
		if (context == null) {
			LogUtils.e(context, "参数context不能为空", null);
		} else if (shareInfo == null) {
			LogUtils.e(context, "参数sharInfo不能为空", null);
		} else if (shareInfo.getImageUrl() == null) {
			LogUtils.e(context, "参数sharInfo的imageUrl属性不能为空", null);
		} else {
			String urlText = shareInfo.getPageUrl();
			IWXAPI wxApi = WXAPIFactory.createWXAPI(context,
					"YOUR_WX_APP_ID", false);
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = urlText;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = shareInfo.getTitle();
			msg.description = shareInfo.getIntro();

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			// WXSceneSession sends to a chat, while shareURLToWeiXinTimeline builds the same
			// webpage message with WXSceneTimeline.
			req.scene = SendMessageToWX.Req.WXSceneSession;
			LogUtils.d(context, "share to wx" + wxApi.sendReq(req));
		}
	}

	public static void shareToWeiXinTimeline(Context context, ShareInfo shareInfo) {
		if (context == null) {
			LogUtils.e(context, "参数context不能为空", null);
		} else if (shareInfo == null) {
			LogUtils.e(context, "参数sharInfo不能为空", null);
		} else if (shareInfo.getImageUrl() == null) {
			LogUtils.e(context, "参数sharInfo的imageUrl属性不能为空", null);
		} else {
			IWXAPI wxApi = WXAPIFactory.createWXAPI(context,
					"YOUR_WX_APP_ID", false);

			// getImage must return a non-null bitmap, because its width and height are read below.
			// It is recycled before the request is sent, so the caller cannot use it after this
			// call.
			Bitmap normalSizeBmp = shareInfo.getImage();
			WXImageObject imgObj = new WXImageObject(normalSizeBmp);
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			Bitmap.createScaledBitmap(normalSizeBmp, (int) (normalSizeBmp.getWidth() * 0.07),
					(int) (normalSizeBmp.getHeight() * 0.07), true);
			normalSizeBmp.recycle();

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			LogUtils.d(context, "share to pyq" + wxApi.sendReq(req));
		}
	}

	// 将网页地址分享到朋友圈
	public static void shareURLToWeiXinTimeline(Context context, ShareInfo shareInfo) {
		if (context == null) {
			LogUtils.e(context, "参数context不能为空", null);
		} else if (shareInfo == null) {
			LogUtils.e(context, "参数sharInfo不能为空", null);
		} else if (shareInfo.getImageUrl() == null) {
			LogUtils.e(context, "参数sharInfo的imageUrl属性不能为空", null);
		} else {
			String urlText = shareInfo.getPageUrl();
			IWXAPI wxApi = WXAPIFactory.createWXAPI(context,
					"YOUR_WX_APP_ID", false);
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = urlText;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = shareInfo.getTitle();
			msg.description = shareInfo.getIntro();

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			LogUtils.d(context, "share to wx" + wxApi.sendReq(req));
		}
	}

	// 将图片分享到朋友圈
	public static void shareToWeiXinFriends(Context context, ShareInfo shareInfo) {
		if (context == null) {
			LogUtils.e(context, "参数context不能为空", null);
		} else if (shareInfo == null) {
			LogUtils.e(context, "参数sharInfo不能为空", null);
		} else {
			IWXAPI wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", false);
			// This bitmap is recycled once the image object and thumbnail exist, so the caller
			// must not reuse it after this method returns.
			Bitmap normalSizeBmp = shareInfo.getImage();
			WXImageObject imgObj = new WXImageObject(normalSizeBmp);
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			msg.title = "麦步";
			// The thumbnail is 7% of each side, truncated to an int. A 1000x800 image gives 70x56,
			// and any side under 15 px gives 0, which createScaledBitmap rejects with an
			// exception.
			Bitmap thumb = Bitmap.createScaledBitmap(normalSizeBmp, (int) (normalSizeBmp.getWidth() * 0.07),
					(int) (normalSizeBmp.getHeight() * 0.07), true);
			msg.thumbData = Util.bmpToByteArray(thumb, true);
			normalSizeBmp.recycle();

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			LogUtils.d(context, "photo to pyq" + wxApi.sendReq(req));
		}
	}

	/**
	 * Takes the same steps as shareToWeiXinFriends but sends to a chat with WXSceneSession instead
	 * of the timeline.
	 */
	public static void shareToWeiXin(Context context, ShareInfo shareInfo) {
		if (context == null) {
			LogUtils.e(context, "参数context不能为空", null);
		} else if (shareInfo == null) {
			LogUtils.e(context, "参数sharInfo不能为空", null);
		} else {
			IWXAPI wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", false);
			Bitmap normalSizeBmp = shareInfo.getImage();
			WXImageObject imgObj = new WXImageObject(normalSizeBmp);
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			msg.title = "麦步";
			Bitmap thumb = Bitmap.createScaledBitmap(normalSizeBmp, (int) (normalSizeBmp.getWidth() * 0.07),
					(int) (normalSizeBmp.getHeight() * 0.07), true);
			msg.thumbData = Util.bmpToByteArray(thumb, true);
			normalSizeBmp.recycle();

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;	
			boolean sendReq = wxApi.sendReq(req);
			LogUtils.d(context, "photo to wx" + sendReq);
		}
	}
	/**
	 * 
	 * 七日pk分享到好友
	 * @param context
	 * @param shareInfo
	 */
	public static void sevenPkshareToWeiXin(Context context, ShareInfo shareInfo) {
		if (context == null) {
			LogUtils.e(context, "参数context不能为空", null);
		} else if (shareInfo == null) {
			LogUtils.e(context, "参数sharInfo不能为空", null);
		} else {
			IWXAPI wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", false);
			Bitmap normalSizeBmp = shareInfo.getImage();
			WXImageObject imgObj = new WXImageObject(normalSizeBmp);
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			msg.title = "麦步";
			// The thumbnail here is 20% of each side, so 1000x800 gives 200x160, and any side
			// under 5 px truncates to 0.
			Bitmap thumb = Bitmap.createScaledBitmap(normalSizeBmp, (int) (normalSizeBmp.getWidth() * 0.2),
					(int) (normalSizeBmp.getHeight() * 0.2), true);
			msg.thumbData = Util.bmpToByteArray(thumb, true);
			normalSizeBmp.recycle();

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;	
			boolean sendReq = wxApi.sendReq(req);
			LogUtils.d(context, "photo to wx" + sendReq);
		}
	}
	/**
	 * 七日pk分享到朋友圈
	 * @param context
	 * @param shareInfo
	 */
	public static void sevenPKshareToWeiXinFriends(Context context, ShareInfo shareInfo) {
		// Differs from sevenPkshareToWeiXin only in the scene, WXSceneTimeline, and in the log
		// text.
		if (context == null) {
			LogUtils.e(context, "参数context不能为空", null);
		} else if (shareInfo == null) {
			LogUtils.e(context, "参数sharInfo不能为空", null);
		} else {
			IWXAPI wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", false);
			Bitmap normalSizeBmp = shareInfo.getImage();
			WXImageObject imgObj = new WXImageObject(normalSizeBmp);
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			msg.title = "麦步";
			Bitmap thumb = Bitmap.createScaledBitmap(normalSizeBmp, (int) (normalSizeBmp.getWidth() * 0.2),
					(int) (normalSizeBmp.getHeight() * 0.2), true);
			msg.thumbData = Util.bmpToByteArray(thumb, true);
			normalSizeBmp.recycle();

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;	
			boolean sendReq = wxApi.sendReq(req);
			LogUtils.d(context, "photo to pyq" + sendReq);
		}
	}

	// 分享到新浪微博
	public static void share2weibo(Context context, ShareInfo shareInfo) {
		if (context == null) {
			LogUtils.e(context, "参数context不能为空", null);
		} else if (shareInfo == null) {
			LogUtils.e(context, "参数sharInfo不能为空", null);
		} else {
			// 创建微博 SDK 接口实例
			IWeiboShareAPI mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context, "YOUR_WEIBO_APP_KEY");
			try {
				// A WeiboShareException raised in this block lands in the catch below and is shown
				// to the user as a long toast. A false environment check ends the method without
				// sending anything.
				if (mWeiboShareAPI.checkEnvironment(true)) {
					// 注册微博分享程序到 微博平台
					mWeiboShareAPI.registerApp();

					if (mWeiboShareAPI.isWeiboAppSupportAPI()) {
						int supportApi = mWeiboShareAPI.getWeiboAppSupportAPI();

						WeiboMultiMessage share_message = new WeiboMultiMessage();
						ImageObject share_image = new ImageObject();
						share_image.setImageObject(shareInfo.getImage());
						share_message.imageObject = share_image;
						TextObject share_text = new TextObject();
						share_text.text = shareInfo.getIntro();
						share_message.textObject = share_text;

						// The request is sent only when the client reports API level 10351 or
						// higher. Below that, the built message is dropped with no log and no
						// toast.
						if (supportApi >= 10351) {
							SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
							// The Weibo transaction is the bare millisecond count, with no type
							// prefix such as buildTransaction adds for WeChat.
							request.transaction = String.valueOf(System.currentTimeMillis());
							request.multiMessage = share_message;
							mWeiboShareAPI.sendRequest(request);
						}
					}
				}

			} catch (WeiboShareException e) {
				e.printStackTrace();
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Tags each WeChat request with its content type followed by the current millisecond count.
	 * Two calls with the same type in the same millisecond get equal tags.
	 */
	private static String buildTransaction(String type) {
		// type为null，返回当前系统时间毫秒数；type不为null，在type后拼接当前系统时间毫秒数
		return ((type == null) ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis()));
	}

	/**
	 * 分享邀请码
	 * @param context
	 * @param inviteInfo
	 */
	public static void WxInviteAddFriend(Context context, String inviteInfo) {
		// Context must be non-null because it is not checked here. Unlike the share methods, this
		// one passes true as the third argument, registers the app before sending and sets no
		// transaction.
		IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
	    api.registerApp("YOUR_WX_APP_ID");
	    
	    // inviteInfo travels as the extInfo of an app-extend object, so the invite payload rides
	    // in the message object rather than in its visible text.
	    WXAppExtendObject ext = new WXAppExtendObject();
	    ext.extInfo = inviteInfo;

	    WXMediaMessage wemm = new WXMediaMessage();
	    wemm.title = "麦步";
	    wemm.description = "Hi,我想邀请你一起来玩麦步~\n点此消息可添加我……";
	    wemm.mediaObject = ext;
	    
	    SendMessageToWX.Req req = new SendMessageToWX.Req();
	    req.message = wemm;
	    req.scene = 0;
	    api.sendReq(req);
	}
	
	/**
	 * 微信登陆
	 * @param context
	 */
	public static void weixinLogin(Context context) {
		// Requests user-info authorization. The method returns before any answer and discards the
		// result of sendReq, so the caller learns nothing about whether WeChat accepted the
		// request.
		IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
	    api.registerApp("YOUR_WX_APP_ID");

	    SendAuth.Req req = new SendAuth.Req();
	    req.scope = "snsapi_userinfo";
	    
	    api.sendReq(req);
	}
}
