/*
 * Runs as a short-lived activity that the WeChat SDK opens with a result intent. onCreate builds
 * an IWXAPI from the app id held by UnityPlugins and hands the intent to handleIntent, which calls
 * onReq or onResp on this object. onNewIntent does the same when the activity is reused. Only
 * responses of type 1 reach UnityPlugins.AuthResult.
 */
package com.ixvatra.dropdoll.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.ixvatra.unity.UnityPlugins;

/**
 * Receives callbacks from the WeChat SDK for login requests and forwards the outcome to
 * UnityPlugins, tagging it with the WECHAT platform code.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI m_WXapi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish only schedules closing, so the rest of onCreate still runs and the result is
        // delivered without showing a screen.
        finish();
        Log.d("Pay", "WXPayEntryActivity: onCreate = " + UnityPlugins.getWxAppId());
        this.m_WXapi = WXAPIFactory.createWXAPI(this, UnityPlugins.getWxAppId(), false);
        try {
            // An exception from handleIntent is printed, and no result is sent to Unity.
            this.m_WXapi.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        this.m_WXapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("Auth", "WXEntryActivity: onResp = " + resp.getType());
        if (resp.getType() == 1) {
            Log.d("Auth", "WXEntryActivity: onResp = " + resp.errCode);
            Log.d("Auth", "WXEntryActivity: onResp = " + resp.errStr);
            // The cast relies on every type 1 response being a SendAuth.Resp; any other class
            // would throw ClassCastException.
            SendAuth.Resp result = (SendAuth.Resp) resp;
            if (resp.errCode == 0) {
                // On success the error text is empty, openId comes from the base response and code
                // comes from the login response.
                UnityPlugins.AuthResult(true, resp.openId, result.code, "", UnityPlugins.WECHAT);
            } else {
                UnityPlugins.AuthResult(false, "", "", result.errStr, UnityPlugins.WECHAT);
            }
        }
    }
}
