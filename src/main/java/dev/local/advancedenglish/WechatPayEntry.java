/*
 * Receives the payment app's answer. When WechatPayments awaits a result, the WeChat SDK's
 * handleIntent reads this activity's intent and calls onResp, which passes the response on. finish
 * runs in both cases, so the activity closes at once.
 */
package dev.local.advancedenglish;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** WeChat opens this, as <package>.wxapi.WXPayEntryActivity, to answer a payment. */
public final class WechatPayEntry extends Activity implements IWXAPIEventHandler {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (WechatPayments.awaitingResult()) {
            WXAPIFactory.createWXAPI(this, WechatPaymentConfig.APP_ID, true).handleIntent(getIntent(), this);
        }
        finish();
    }

    @Override public void onResp(BaseResp response) { WechatPayments.response(response); }
}
