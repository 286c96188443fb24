// Stand-in for the WeChat OpenSDK (WeChat's app and its sign-in and pay service are not here):
// a shared message and the media object it carries.
package com.tencent.mm.opensdk.modelmsg;

public class WXMediaMessage {
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    @Override
    public String toString() {
        return "title=" + title + " description=" + description + " thumbData="
                + (thumbData == null ? "none" : thumbData.length + " bytes") + " " + mediaObject;
    }
}
