/*
 * Screen that UnityPlugins launches for WeChat payment and sharing. onCreate reads the action
 * extra, and for shares the type extra, then builds the matching OpenSDK request using the app id
 * from UnityPlugins.getWxAppId. Share handlers send and finish at once. A pay screen stays open
 * after sending; the static wxActivity field lets UnityPlugins.PayResult or AuthResult close it
 * through TransactionFinish, and onDestroy clears that field when it still holds this instance.
 */
package com.ixvatra.unity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxActivity extends Activity {

	/**
	 * Action codes 0 to 4 travel in the action extra and share kinds 11 to 14 in the type extra,
	 * so the two ranges never overlap.
	 */
	public static class WxActionType
	{
		public static final int DEFAULT = 0;
		public static final int WXPAY = DEFAULT + 1;
		public static final int SENDTOWX = DEFAULT + 2;
		public static final int SENDTOTIMELINE = DEFAULT + 3;
		public static final int SENDTOFAVORITE = DEFAULT + 4;
		
		public static final int SHARETXT = 11;
		public static final int SHAREIMAGE = 12;
		public static final int SHAREVIDEO = 13;
		public static final int SHAREWEB = 14;
	}
	
	/**
	 * Most recently created instance; each onCreate overwrites it, and TransactionFinish or
	 * onDestroy clears it.
	 */
	private static WxActivity wxActivity = null;
	/**
	 * Called from PayResult and AuthResult; it does nothing when no instance is held.
	 */
	public static void TransactionFinish() {
		if (wxActivity != null) {
			wxActivity.finish();
			wxActivity = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A share or an unknown action finishes without TransactionFinish, so the finished
		// instance is let go here.
		if (wxActivity == this) {
			wxActivity = null;
		}
	}

	/**
	 * Example: with device id abc and type text this gives abc-text- followed by the current time
	 * in milliseconds; a null type becomes default.
	 */
	private String buildTransaction(final String type) {
		return UnityPlugins.getDeviceId(this) + "-" + (type == null ? "default" : type) + "-"
				+ String.valueOf(System.currentTimeMillis());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stored before dispatch, so a failure reported inside onPay through PayResult and
		// TransactionFinish finishes this instance.
		wxActivity = this;
		
		Intent intent = getIntent();

		// An intent with no action extra reads DEFAULT and, like any unknown code, falls to the
		// default branch and closes.
		int action = intent.getIntExtra("action", WxActionType.DEFAULT);
		switch (action) {
		case WxActionType.WXPAY:
			onPay(intent);
			break;
		case WxActionType.SENDTOWX:
		// Both share actions take the same path; where the message goes is set by the scene extra,
		// not by the action.
		case WxActionType.SENDTOTIMELINE:
			int type = intent.getIntExtra("type", WxActionType.DEFAULT);
			switch (type) {
			case WxActionType.SHARETXT:
				onTextShareMsg(intent);
				break;
			case WxActionType.SHAREIMAGE:
				onImageShareMsg(intent);
				break;
			case WxActionType.SHAREVIDEO:
				onVideoShareMsg(intent);
				break;
			case WxActionType.SHAREWEB:
				onWebShareMsg(intent);
				break;
			default:
				finish();
				break;
			}
			break;
		case WxActionType.SENDTOFAVORITE:
			onAddFavorite(intent);
			break;
		default:
			finish();
			break;
		}
	}

	/**
	 * Nothing here finishes the screen after a successful send, so it closes only when
	 * TransactionFinish runs. On a registration or send failure, PayResult reports the error and,
	 * through TransactionFinish, closes this screen.
	 */
	protected void onPay(Intent intent) {
		final PayReq request = new PayReq();
		request.appId = intent.getStringExtra("appId");
		request.partnerId = intent.getStringExtra("partnerId");
		request.prepayId = intent.getStringExtra("prepayId");
		request.nonceStr = intent.getStringExtra("nonceStr");
		request.timeStamp = intent.getStringExtra("timeStamp");
		request.packageValue = intent.getStringExtra("packageValue");
		request.sign = intent.getStringExtra("sign");

		IWXAPI api = WXAPIFactory.createWXAPI(this, UnityPlugins.getWxAppId());
		if(!api.registerApp(UnityPlugins.getWxAppId())){  
			UnityPlugins.PayResult(false, "wx init failed", "WxPay");
			return;  
		}
		
		if(!api.sendReq(request)){
			UnityPlugins.PayResult(false, "wx send failed", "WxPay");
			return;  
		}
	}
	
	protected void onTextShareMsg(Intent intent) {
		Log.d("Share", "WxActivity: onTextShareMsg");
		
		WXTextObject txtObj = new WXTextObject();
		txtObj.text = intent.getStringExtra("text");

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = txtObj;
		msg.description = intent.getStringExtra("description");

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		IWXAPI api = WXAPIFactory.createWXAPI(this, UnityPlugins.getWxAppId());
		if (!api.registerApp(UnityPlugins.getWxAppId())) {
			Log.d("Share", "WxActivity: wx init failed");
			finish();
			return;
		} else {
			req.transaction = buildTransaction("text");
			req.message = msg;
			req.scene = intent.getIntExtra("scene", SendMessageToWX.Req.WXSceneSession);
			
			// A send failure is only logged; the screen finishes either way and nothing is
			// reported to Unity from this path.
			if(!api.sendReq(req)){
				Log.d("Share", "WxActivity: wx send failed");
			}
			
			finish();
		}
	}
	
	protected void onImageShareMsg(Intent intent) {
		Log.d("Share", "WxActivity: onImageShareMsg");
		
		byte[] data = intent.getByteArrayExtra("bitmap");
		// The bytes were Base64-decoded by UnityPlugins.WxImageShare and are turned back into a
		// Bitmap here.
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		
		WXImageObject imgObj = new WXImageObject(bmp);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		msg.description = intent.getStringExtra("description");
		msg.thumbData = intent.getByteArrayExtra("thumbData");

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		IWXAPI api = WXAPIFactory.createWXAPI(this, UnityPlugins.getWxAppId());
		if (!api.registerApp(UnityPlugins.getWxAppId())) {
			Log.d("Share", "WxActivity: wx init failed");
			finish();
			return;
		} else {
			req.transaction = buildTransaction("img");
			req.message = msg;
			req.scene = intent.getIntExtra("scene", SendMessageToWX.Req.WXSceneSession);
			
			if(!api.sendReq(req)){
				Log.d("Share", "WxActivity: wx send failed");
			}
			
			finish();
		}
	}

	protected void onVideoShareMsg(Intent intent) {
		Log.d("Share", "WxActivity: onVideoShareMsg");
		
		WXVideoObject videoObj = new WXVideoObject();
		videoObj.videoUrl = intent.getStringExtra("videoUrl");

		WXMediaMessage msg = new WXMediaMessage(videoObj);
		msg.title = intent.getStringExtra("title");
		msg.description = intent.getStringExtra("description");
		msg.thumbData = intent.getByteArrayExtra("thumbData");
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		IWXAPI api = WXAPIFactory.createWXAPI(this, UnityPlugins.getWxAppId());
		if (!api.registerApp(UnityPlugins.getWxAppId())) {
			Log.d("Share", "WxActivity: wx init failed");
			finish();
			return;
		} else {
			req.transaction = buildTransaction("video");
			req.message = msg;
			req.scene = intent.getIntExtra("scene", SendMessageToWX.Req.WXSceneSession);
			
			if(!api.sendReq(req)){
				Log.d("Share", "WxActivity: wx send failed");
			}
			
			finish();
		}
	}
	
	protected void onWebShareMsg(Intent intent) {
		Log.d("Share", "WxActivity: onWebShareMsg");

		WXWebpageObject webObj = new WXWebpageObject();
		webObj.webpageUrl = intent.getStringExtra("webpageUrl");

		WXMediaMessage msg = new WXMediaMessage(webObj);
		msg.title = intent.getStringExtra("title");
		msg.description = intent.getStringExtra("description");
		msg.thumbData = intent.getByteArrayExtra("thumbData");

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		IWXAPI api = WXAPIFactory.createWXAPI(this, UnityPlugins.getWxAppId());
		if (!api.registerApp(UnityPlugins.getWxAppId())) {
			Log.d("Share", "WxActivity: wx init failed");
			finish();
			return;
		} else {
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = intent.getIntExtra("scene", SendMessageToWX.Req.WXSceneSession);
			
			if(!api.sendReq(req)){
				Log.d("Share", "WxActivity: wx send failed");
			}
			
			finish();
		}
	}
	
	/**
	 * The favorite action sends nothing and just closes the screen.
	 */
	protected void onAddFavorite(Intent intent) {
		finish();
	}
}
