// Stand-in for the WeChat OpenSDK (WeChat's app and its sign-in and pay service are not here):
// each API object sends once its app id is registered and prints the request it took; WeChat's
// reply is the intent that starts a wxapi activity (extras type, errCode, errStr, openId, code).
// A pay reply is always unpaid (-2) unless a test's own call sets it paid.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WXAPIFactory {
    private static boolean paid = false;

    /** For tests only: whether pay replies report the order paid. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, true);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            private boolean registered = false;

            @Override
            public boolean registerApp(String id) {
                registered = id != null && !id.isEmpty();
                return registered;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // Nothing reaches WeChat; the SDK hands the request to the WeChat app.
                if (!registered) return false;
                System.out.println("WXAPI.sendReq " + req);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                final int type = intent.getIntExtra("type", 0);
                BaseResp resp;
                if (type == 1) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra("code");
                    resp = auth;
                } else {
                    resp = new BaseResp() {
                        @Override
                        public int getType() {
                            return type;
                        }
                    };
                }
                resp.errCode = intent.getIntExtra("errCode", 0);
                resp.errStr = intent.getStringExtra("errStr");
                resp.openId = intent.getStringExtra("openId");
                if (type == 5 && !paid) {
                    resp.errCode = -2;
                }
                handler.onResp(resp);
                return true;
            }
        };
    }
}
