// Stand-in for the WeChat OpenSDK (WeChat's app and its sign-in and pay service are not here):
// a shared video link.
package com.tencent.mm.opensdk.modelmsg;

public class WXVideoObject implements WXMediaMessage.IMediaObject {
    public String videoUrl;

    @Override
    public String toString() {
        return "videoUrl=" + videoUrl;
    }
}
