// Stand-in for the WeChat OpenSDK (WeChat's app and its sign-in and pay service are not here):
// a shared web page.
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    @Override
    public String toString() {
        return "webpageUrl=" + webpageUrl;
    }
}
