// Stand-in for the WeChat OpenSDK (WeChat's app and its sign-in and pay service are not here):
// the pay request (type 5).
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public String toString() {
        return super.toString() + " appId=" + appId + " partnerId=" + partnerId + " prepayId=" + prepayId
                + " nonceStr=" + nonceStr + " timeStamp=" + timeStamp + " packageValue=" + packageValue
                + " sign=" + sign;
    }
}
