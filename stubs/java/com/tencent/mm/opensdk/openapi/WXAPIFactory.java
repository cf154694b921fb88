/*
 * Stand-in for WeChat's open SDK (a billing service, not rebuilt here). It asks the system whether
 * WeChat is installed, but sends WeChat nothing: no payment is made, and no reply ever comes back.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelpay.PayReq;

public final class WXAPIFactory {
    private WXAPIFactory() {}

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException missing) {
                    return false;
                }
            }
            @Override public boolean registerApp(String id) { return true; }
            @Override public boolean sendReq(PayReq request) { return false; }
            @Override public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) { return false; }
            @Override public void detach() {}
        };
    }
}
