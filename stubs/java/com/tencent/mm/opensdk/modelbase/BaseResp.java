// Stand-in for the WeChat OpenSDK (WeChat's app and its sign-in and pay service are not here):
// WeChat's reply, handed to IWXAPIEventHandler.onResp.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String errStr;
    public String openId;

    public abstract int getType();
}
