/*
 * Handles payment results with the same one-shot pattern. onCreate finishes the activity, creates
 * an IWXAPI with the UnityPlugins app id, registers it and passes the launching intent to
 * handleIntent. onNewIntent passes any later intents. Only responses of type 5 are forwarded to
 * UnityPlugins.PayResult, and each is tagged "WxPay".
 */
package com.ixvatra.dropdoll.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.ixvatra.unity.UnityPlugins;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI m_WXapi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
        Log.d("Pay", "WXPayEntryActivity: onCreate = " + UnityPlugins.getWxAppId());
        this.m_WXapi = WXAPIFactory.createWXAPI(this, UnityPlugins.getWxAppId());
        // The app id is registered before the intent is handled, so the callback is dispatched
        // with that id already in place.
        this.m_WXapi.registerApp(UnityPlugins.getWxAppId());
        this.m_WXapi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        this.m_WXapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are only logged.
        Log.d("Pay", "WXPayEntryActivity: onReq = " + req);
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("Pay", "WXPayEntryActivity: onResp = " + resp.getType());
        if (resp.getType() == 5) {
            Log.d("Pay", "WXPayEntryActivity: onResp = " + resp.errCode);
            Log.d("Pay", "WXPayEntryActivity: onResp = " + resp.errStr);
            // errCode 0 alone sets the success flag; both branches pass errStr as the message.
            if (resp.errCode == 0) {
                UnityPlugins.PayResult(true, resp.errStr, "WxPay");
            } else {
                UnityPlugins.PayResult(false, resp.errStr, "WxPay");
            }
        }
    }
}
