// Stand-in for the WeChat OpenSDK (WeChat's app and its sign-in and pay service are not here):
// shared text.
package com.tencent.mm.opensdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;

    @Override
    public String toString() {
        return "text=" + text;
    }
}
