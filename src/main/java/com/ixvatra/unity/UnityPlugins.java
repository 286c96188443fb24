/*
 * Bridges a Unity game to Alipay payment, WeChat login, payment and sharing, and a camera/album
 * screen, sending outcomes back to Unity as JSON strings through UnityPlayer.UnitySendMessage.
 * SDKInit should run first: it stores the WeChat app id and the game object and method names that
 * PayResult and AuthResult later address. WeChat payment and sharing are not sent from here; they
 * are packed into Intent extras and handed to WxActivity, which reads the app id back through
 * getWxAppId. Alipay runs on a worker thread, and its result returns to the main thread through
 * m_Handler before reaching PayResult.
 */
package com.ixvatra.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UnityPlugins {
	// 登陆平台参数
	public static final int UNKNOWN = 0;
	/**
	 * Platform codes sent as the numeric platform field of AuthResult; WxLogin reports its
	 * failures as WECHAT, which is 3.
	 */
	public static final int GUEST = UNKNOWN + 1;
	public static final int IXVATRA = UNKNOWN + 2;
	public static final int WECHAT = UNKNOWN + 3;
	public static final int QQ = UNKNOWN + 4;
	public static final int WEIBO = UNKNOWN + 5;
	public static final int ALI = UNKNOWN + 6;
	
	/**
	 * Set by SDKInit and read by WxActivity for every pay and share request; it stays empty until
	 * SDKInit runs.
	 */
	private static String m_sWxAppId = "";
	private static IWXAPI m_WXapi = null;
	/**
	 * Target game object and method names for UnitySendMessage, all set by SDKInit; pay results go
	 * to payCallback and login results to authCallback.
	 */
	private static String gameObject = "";
	private static String payCallback = "";
	private static String authCallback = "";
	/**
	 * Bound to the main looper, so the Alipay result posted from AliPay's worker thread is handled
	 * and forwarded to Unity on the main thread; only messages with what 0 are acted on.
	 */
	@SuppressLint("HandlerLeak")
	private static Handler m_Handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// 阿里支付--------------------
			if (msg.what == 0) {
				String result = (String) msg.obj;

				String errStatus = "";
				String resultStatus = "";
				String memo = "";
				// The result is split on semicolons, and from each key={value} part the text
				// between the braces is taken; for example resultStatus={9000};memo={done} gives
				// resultStatus 9000 and memo done.
				String[] str = result.split(";");
				for (String s : str) {
					if (s.startsWith("resultStatus")) {
						resultStatus = s.substring(
								s.indexOf("resultStatus={")
										+ "resultStatus={".length(),
								s.lastIndexOf("}"));
					}
					if (s.startsWith("result")) {
						errStatus = s.substring(
								s.indexOf("result={") + "result={".length(),
								s.lastIndexOf("}"));
					}
					if (s.startsWith("memo")) {
						memo = s.substring(
								s.indexOf("memo={") + "memo={".length(),
								s.lastIndexOf("}"));
					}
				}

				// Only status 9000 counts as success; 8000 and every other status are reported as
				// a failure, with the memo text as the message.
				if (resultStatus.equals("9000"))
					PayResult(true, memo, "Alipay"); // 成功
				else if (resultStatus.equals("8000")) {
					PayResult(false, memo, "Alipay"); // 支付结果确认中
				} else
					PayResult(false, memo, "Alipay"); // 失败
				return;
			}
		}
	};

	public static String getWxAppId() {
		return m_sWxAppId;
	}
	
	/**
	 * Clears every notification this app has posted.
	 */
	public static void Create(Activity currentActivity, String sGameId, String sWxAppId, boolean bIsDebug) {
		NotificationManager notifyManager = (NotificationManager) currentActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.cancelAll();
	}
	
	/**
	 * Returns a JSON string such as {"versionCode":"12", "versionName":"1.0","wxSupport":true};
	 * versionCode is quoted as a string while wxSupport is a bare boolean. If the package lookup
	 * throws, versionCode 0 and an empty versionName are returned.
	 */
	public static String SDKInit(Activity activity, String sWxAppId, String gameObject, String payListener, String authListener) {
		boolean bWxAvailable = false;    
		
		m_sWxAppId = sWxAppId;
		m_WXapi = WXAPIFactory.createWXAPI(activity, m_sWxAppId);
		m_WXapi.registerApp(m_sWxAppId);
		
		UnityPlugins.gameObject = gameObject;
		UnityPlugins.payCallback = payListener;
		UnityPlugins.authCallback = authListener;
		
		int versionCode = 0;
        String versionName = "";
        
		PackageManager pm = activity.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
			versionName = pi.versionName;
			versionCode = pi.versionCode;
			System.out.println(versionCode + " " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// wxSupport is true only when the WeChat app is installed and supports the OpenSDK API.
		if(m_WXapi.isWXAppInstalled() && m_WXapi.isWXAppSupportAPI()){
			bWxAvailable = true;
		}
		else{
			bWxAvailable = false;
		}
		
		String sSdkConfig = "{\"versionCode\":\"" + versionCode + "\", \"versionName\":\""
				+ versionName + "\",\"wxSupport\":" + bWxAvailable + "}";
		
		return sSdkConfig;
	}
	
	/**
	 * Returns the ANDROID_ID setting; WxActivity uses it as the first part of each share
	 * transaction id.
	 */
	public static String getDeviceId(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(),Settings.Secure.ANDROID_ID);  
    }

	/**
	 * Sends {"result":"success" or "error","msg":…,"payType":…} to payCallback. TransactionFinish
	 * runs first, so a WxActivity still open for a WeChat payment closes once its result arrives.
	 */
	public static void PayResult(boolean bSuccess, String sResult, String payType) {
		String sInfo = "{\"result\":\"" + (bSuccess ? "success" : "error") + "\", "
				+ "\"msg\":\"" + sResult + "\", " + "\"payType\":\"" + payType + "\"}";

		Log.d("Pay", "IxvatraAuthPaySdk Pay Result: " + sInfo);
		
		WxActivity.TransactionFinish();
		
		UnityPlayer.UnitySendMessage(gameObject, payCallback, sInfo);
	}

	/**
	 * Works like PayResult but for login: it adds id, token and the numeric platform code, and
	 * addresses authCallback.
	 */
	public static void AuthResult(boolean bSuccess, String id, String token,
				String sResult, int platform) {
		String sInfo = "{\"result\":\"" + (bSuccess ? "success" : "error") + "\", "
		 		+ "\"id\":\"" + id + "\", "
		 		+ "\"token\":\"" + token + "\", "
				+ "\"platform\":" + platform + ", "
				+ "\"msg\":\"" + sResult + "\"}";

		Log.d("Auth", "IxvatraAuthPaySdk Auth Result: " + sInfo);

		WxActivity.TransactionFinish();

		UnityPlayer.UnitySendMessage(gameObject, authCallback, sInfo);
    }
	
	// ali pay
	public static void AliPay(Activity activity, String order, String sign) {
		final String payInfo;
		String sURLSign = "";
		try {
			sURLSign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Example: order a=1 with sign x/y+ gives a=1&sign="x%2Fy%2B"&sign_type="RSA"; URL
		// encoding keeps +, / and = in the signature intact. If encoding throws, the sign is left
		// empty.
		payInfo = order + "&sign=\"" + sURLSign + "\"&"
				+ "sign_type=\"RSA\"";

		Log.d("Pay", "AliPayTask: payInfo = " + payInfo);
		
		// PayTask.pay returns the result string only when the payment is finished, so it runs on a
		// new thread, and the result is handed back to m_Handler with what 0, the code
		// handleMessage looks for.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(activity);
				String result = alipay.pay(payInfo, true);
				Log.d("Pay", "AliPayTask: result = " + result);
				Message msg = new Message();
				msg.what = 0;
				msg.obj = result;
				m_Handler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	// WXLogin
	public static void WxLogin(Activity activity, String sWxAppId) {
		// Builds its own WeChat API object from the given app id instead of the one SDKInit
		// stored; a failure to register or to send the request is reported through AuthResult with
		// platform WECHAT.
		IWXAPI api = WXAPIFactory.createWXAPI(activity, sWxAppId);
		if(!api.registerApp(sWxAppId)){  
			UnityPlugins.AuthResult(false, "", "", "wx init failed", UnityPlugins.WECHAT);
		}
		final SendAuth.Req req = new SendAuth.Req();  
		req.scope = "snsapi_userinfo";  
		req.state = "wechat_sdk_login";  
		if(!api.sendReq(req)){
			UnityPlugins.AuthResult(false, "", "", "wx send failed", UnityPlugins.WECHAT);
		}
	}
	
	// WX Pay
	public static void WxPay(Activity activity, String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue, String sign) {
		// Packs the prepay fields into extras for WxActivity, which builds and sends the PayReq;
		// failures are reported from there through PayResult.
		Intent intent = new Intent();
		intent.setClass(activity, WxActivity.class);

		intent.putExtra("appId", appId);
		intent.putExtra("partnerId", partnerId);
		intent.putExtra("prepayId", prepayId);
		intent.putExtra("nonceStr", nonceStr);
		intent.putExtra("timeStamp", timeStamp);
		intent.putExtra("packageValue", packageValue);
		intent.putExtra("sign", sign);
			
		intent.putExtra("action", WxActivity.WxActionType.WXPAY);

		activity.startActivity(intent);
	}
	
	// open url in a viewer app
	public static void OpenUrl(Activity activity, String url) {
		// Opens the URL in whichever app handles ACTION_VIEW for it; startActivity throws
		// ActivityNotFoundException if no app does.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);
	}
	
	// Wx Share
	public static void WxTextShareMsg(Activity activity, String text, String description) {
		// Msg variants share to a chat with WXSceneSession, Timeline variants with
		// WXSceneTimeline; the action routes the request in WxActivity.onCreate and the scene is
		// copied onto the request.
		WxTextShare(activity, text, description, WxActivity.WxActionType.SENDTOWX, SendMessageToWX.Req.WXSceneSession);
	}
	
	public static void WxTextShareTimeline(Activity activity, String text, String description) {
		WxTextShare(activity, text, description, WxActivity.WxActionType.SENDTOTIMELINE, SendMessageToWX.Req.WXSceneTimeline);
	}
	
	private static void WxTextShare(Activity activity, String text, String description, int action, int scene) {
		Intent intent = new Intent();
		intent.setClass(activity, WxActivity.class);

		intent.putExtra("action", action);
		intent.putExtra("scene", scene);
		
		// SHARETXT in the type extra tells WxActivity to build a text message.
		intent.putExtra("type", WxActivity.WxActionType.SHARETXT);
		intent.putExtra("text", text);
		intent.putExtra("description", description);

		activity.startActivity(intent);
	}

	public static void WxImageShareMsg(Activity activity, String bitmap, String description, String thumbData) {
		WxImageShare(activity, bitmap, description, thumbData, WxActivity.WxActionType.SENDTOWX, SendMessageToWX.Req.WXSceneSession);
	}
	
	public static void WxImageShareTimeline(Activity activity, String bitmap, String description, String thumbData) {
		WxImageShare(activity, bitmap, description, thumbData, WxActivity.WxActionType.SENDTOTIMELINE, SendMessageToWX.Req.WXSceneTimeline);
	}

	private static void WxImageShare(Activity activity, String bitmap, String description, String thumbData, int action, int scene) {
		Intent intent = new Intent();
		intent.setClass(activity, WxActivity.class);

		intent.putExtra("action", action);
		intent.putExtra("scene", scene);
		
		intent.putExtra("type", WxActivity.WxActionType.SHAREIMAGE);
		// Image and thumbnail arrive from Unity as Base64 text and are decoded here, so WxActivity
		// receives raw bytes; invalid Base64 throws IllegalArgumentException.
		intent.putExtra("bitmap", Base64.decode(bitmap, Base64.DEFAULT));
		intent.putExtra("description", description);
		intent.putExtra("thumbData", Base64.decode(thumbData, Base64.DEFAULT));

		activity.startActivity(intent);
	}

	public static void WxVideoShareMsg(Activity activity, String videoUrl, String title, String description, String thumbData) {
		WxVideoShare(activity, videoUrl, title, description, thumbData, WxActivity.WxActionType.SENDTOWX, SendMessageToWX.Req.WXSceneSession);
	}
	
	public static void WxVideoShareTimeline(Activity activity, String videoUrl, String title, String description, String thumbData) {
		WxVideoShare(activity, videoUrl, title, description, thumbData, WxActivity.WxActionType.SENDTOTIMELINE, SendMessageToWX.Req.WXSceneTimeline);
	}
	
	private static void WxVideoShare(Activity activity, String videoUrl, String title, String description, String thumbData, int action, int scene) {
		Intent intent = new Intent();
		intent.setClass(activity, WxActivity.class);

		intent.putExtra("action", action);
		intent.putExtra("scene", scene);
		
		intent.putExtra("type", WxActivity.WxActionType.SHAREVIDEO);
		// The video URL and title pass through as strings; only the thumbnail is Base64-decoded.
		intent.putExtra("videoUrl", videoUrl);
		intent.putExtra("title", title);
		intent.putExtra("description", description);
		intent.putExtra("thumbData", Base64.decode(thumbData, Base64.DEFAULT));

		activity.startActivity(intent);
	}

	public static void WxWebShareMsg(Activity activity, String webpageUrl, String title, String description, String thumbData) {
		WxWebShare(activity, webpageUrl, title, description, thumbData, WxActivity.WxActionType.SENDTOWX, SendMessageToWX.Req.WXSceneSession);
	}
	
	public static void WxWebShareTimeline(Activity activity, String webpageUrl, String title, String description, String thumbData) {
		WxWebShare(activity, webpageUrl, title, description, thumbData, WxActivity.WxActionType.SENDTOTIMELINE, SendMessageToWX.Req.WXSceneTimeline);
	}
	
	private static void WxWebShare(Activity activity, String webpageUrl, String title, String description, String thumbData, int action, int scene) {
		Intent intent = new Intent();
		intent.setClass(activity, WxActivity.class);

		intent.putExtra("action", action);
		intent.putExtra("scene", scene);
		
		intent.putExtra("type", WxActivity.WxActionType.SHAREWEB);
		intent.putExtra("webpageUrl", webpageUrl);
		intent.putExtra("title", title);
		intent.putExtra("description", description);
		intent.putExtra("thumbData", Base64.decode(thumbData, Base64.DEFAULT));

		activity.startActivity(intent);
	}

	// camera (action 1)
	public static void OpenCamera(Activity activity, String gameObject, String callback) {
		openPicasso(activity, gameObject, callback, 1);
	}
	
	// album (action 2)
	public static void OpenAlbum(Activity activity, String gameObject, String callback) {
		openPicasso(activity, gameObject, callback, 2);
	}

	/**
	 * Launches PicassoActivity with a game object and callback given per call, separate from those
	 * SDKInit stored; OpenCamera passes action 1 and OpenAlbum action 2.
	 */
	private static void openPicasso(Activity activity, String gameObject, String callback, int action){
		Intent intent = new Intent();
		intent.setClass(activity, PicassoActivity.class);
		
		intent.putExtra("gameObject", gameObject);
		intent.putExtra("callback", callback);
		intent.putExtra("action", action);
		
		activity.startActivity(intent);
	}
}
