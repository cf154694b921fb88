/* Stand-in for WeChat's open SDK (a billing service, not rebuilt here): the API to WeChat. */
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelpay.PayReq;

public interface IWXAPI {
    boolean isWXAppInstalled();
    boolean registerApp(String appId);
    boolean sendReq(PayReq request);
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
    void detach();
}
