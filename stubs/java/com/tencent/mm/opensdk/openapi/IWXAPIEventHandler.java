// Stand-in for the WeChat OpenSDK (WeChat's app and its sign-in and pay service are not here):
// what the wxapi activities implement to get WeChat's replies.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
