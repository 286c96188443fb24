// Stand-in for the WeChat OpenSDK (WeChat's app and its sign-in and pay service are not here):
// a request the plug-in hands to IWXAPI.sendReq.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    @Override
    public String toString() {
        return "type=" + getType() + " transaction=" + transaction;
    }
}
