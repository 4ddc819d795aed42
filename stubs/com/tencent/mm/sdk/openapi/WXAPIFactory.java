package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Stand-in for the WeChat SDK's factory (a billing service, not rebuilt). Its API answers unpaid:
 * a request is sent nowhere, and sendReq only tells whether WeChat (com.tencent.mm) is installed.
 */
public class WXAPIFactory {
    /**
     * The appId and checkSignature arguments are ignored here, while the WeChat SDK keeps them for
     * its calls.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(PayReq req) {
                return isWXAppInstalled();
            }
        };
    }
}
