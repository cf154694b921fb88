/*
 * Runs one WeChat app payment at a time. pay checks that the running package and signing
 * certificate match the configuration, validates the request, sends a PayReq and parks the
 * instance in the static pending slot. response matches SDK replies to that attempt and finishes
 * it, while a 180-second timeout or close finishes it as "pending". finish releases the slot,
 * detaches the API and reports through the stored callback at most once.
 */
package dev.local.advancedenglish;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class WechatPayments {
    /**
     * A non-null value makes every other pay call answer "busy" and is the only attempt response
     * will route a reply to.
     */
    private static WechatPayments pending;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted for 180 seconds after a successful send; finish removes it.
     */
    private final Runnable timeout = () -> finish("pending");
    private IWXAPI api;
    private String requestId;
    private String prepayId;
    private NativePayments.Result result;

    WechatPayments(Activity activity) {
        this.activity = activity;
    }

    /**
     * True only when the settings have valid shapes, the running package is the configured one,
     * and its single signing certificate hashes to the configured SHA-256; any lookup error yields
     * false.
     */
    static boolean configured(Context context) {
        if (!WechatPaymentPolicy.configured(WechatPaymentConfig.APP_ID, WechatPaymentConfig.MERCHANT_ID,
                WechatPaymentConfig.ANDROID_PACKAGE, WechatPaymentConfig.CERTIFICATE_SHA256) ||
                !context.getPackageName().equals(WechatPaymentConfig.ANDROID_PACKAGE)) return false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length != 1) return false;
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray());
            StringBuilder actual = new StringBuilder();
            // Masking with 0xff makes a byte of -1 print as "ff", so 32 bytes give the 64
            // lowercase hex characters the policy expects.
            for (byte value : digest) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return actual.toString().equals(WechatPaymentConfig.CERTIFICATE_SHA256);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Outcomes are checked in order: "unavailable", "busy", "invalid", then "not_installed" or
     * "failed"; only a sent request waits for a reply or the timeout.
     */
    void pay(JSONObject request, NativePayments.Result callbacks) {
        String id = request.optString("requestId");
        if (!configured(activity)) {
            callbacks.complete(id, "unavailable");
            return;
        }
        if (pending != null) {
            callbacks.complete(id, "busy");
            return;
        }
        PayReq payment = new PayReq();
        try {
            // Throwing here, like a missing field in getString below, sends the request to the
            // "invalid" answer.
            if (!PaymentOrderPolicy.requestId(id) || !PaymentOrderPolicy.requestId(request.getString("orderId")))
                throw new IllegalArgumentException();
            JSONObject data = request.getJSONObject("payment");
            Map<String, String> values = new HashMap<>();
            for (String name : new String[]{"provider", "appId", "partnerId", "prepayId", "packageValue", "nonceStr",
                    "timeStamp", "sign"}) values.put(name, data.getString(name));
            if (!WechatPaymentPolicy.valid(values, WechatPaymentConfig.APP_ID,
                    WechatPaymentConfig.MERCHANT_ID, System.currentTimeMillis() / 1000L))
                throw new IllegalArgumentException();
            payment.appId = values.get("appId");
            payment.partnerId = values.get("partnerId");
            payment.prepayId = values.get("prepayId");
            payment.packageValue = values.get("packageValue");
            payment.nonceStr = values.get("nonceStr");
            payment.timeStamp = values.get("timeStamp");
            payment.sign = values.get("sign");
            payment.signType = "RSA";
            // The request id goes into both fields so response can match the reply by either.
            payment.extData = id;
            payment.transaction = id;
        } catch (Exception error) {
            callbacks.complete(id, "invalid");
            return;
        }
        // The state is stored and the slot claimed before sending, so finish can report and
        // release on every later failure.
        requestId = id;
        prepayId = payment.prepayId;
        result = callbacks;
        pending = this;
        try {
            api = WXAPIFactory.createWXAPI(activity, WechatPaymentConfig.APP_ID, true);
            if (!api.isWXAppInstalled()) finish("not_installed");
            else if (!api.registerApp(WechatPaymentConfig.APP_ID) || !api.sendReq(payment)) finish("failed");
            else handler.postDelayed(timeout, 180_000);
        } catch (Exception error) {
            finish("failed");
        }
    }

    static boolean awaitingResult() {
        return pending != null;
    }

    /**
     * Replies arriving when nothing is pending, or of other types, are dropped; a reply counts
     * when any of extData, transaction or prepayId matches. Cancel maps to "cancelled", success to
     * "returned", and every other code to "failed".
     */
    static void response(BaseResp response) {
        WechatPayments attempt = pending;
        if (attempt == null || !(response instanceof PayResp)) return;
        PayResp payResponse = (PayResp) response;
        if (!attempt.requestId.equals(payResponse.extData) && !attempt.requestId.equals(payResponse.transaction) &&
                !attempt.prepayId.equals(payResponse.prepayId)) return;
        attempt.finish(payResponse.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "cancelled" :
                payResponse.errCode == BaseResp.ErrCode.ERR_OK ? "returned" : "failed");
    }

    /**
     * A second call reports nothing, because result is already null; the slot is released only if
     * this instance holds it, and no callback is made while the activity is finishing.
     */
    private void finish(String status) {
        handler.removeCallbacks(timeout);
        if (pending == this) pending = null;
        NativePayments.Result callback = result;
        result = null;
        if (api != null) {
            api.detach();
            api = null;
        }
        if (callback != null && !activity.isFinishing()) callback.complete(requestId, status);
    }

    void close() {
        // Clearing the callback first lets finish release the slot and the API without reporting a
        // status.
        result = null;
        finish("pending");
    }
}
