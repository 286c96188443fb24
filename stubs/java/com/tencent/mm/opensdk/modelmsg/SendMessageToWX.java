// Stand-in for the WeChat OpenSDK (WeChat's app and its sign-in and pay service are not here):
// the share request (type 2) to a chat or the timeline.
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class SendMessageToWX {
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public String toString() {
            return super.toString() + " scene=" + scene + " " + message;
        }
    }
}
