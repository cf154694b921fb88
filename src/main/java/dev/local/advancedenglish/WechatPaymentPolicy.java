/*
 * Side-effect-free WeChat payment checks: configured tests the shape of the merchant settings, and
 * valid tests a payment payload against the configured app and merchant ids and the current time
 * in seconds.
 */
package dev.local.advancedenglish;

import java.util.Map;

final class WechatPaymentPolicy {
    static boolean configured(String appId, String partnerId, String packageName, String sha256) {
        return appId.matches("wx[a-f0-9]{16}") && !appId.equals("wx0000000000000000") &&
                partnerId.matches("[0-9]{8,15}") && packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+") &&
                sha256.matches("[a-f0-9]{64}");
    }

    /**
     * A missing key fails here, since equals on null is false and getOrDefault supplies "" to the
     * patterns; the sign must be 344 base64 characters, the length of 256 bytes.
     */
    static boolean valid(Map<String, String> payload, String appId, String partnerId, long now) {
        if (!"wechat".equals(payload.get("provider")) || !appId.equals(payload.get("appId")) ||
                !partnerId.equals(payload.get("partnerId")) || !"Sign=WXPay".equals(payload.get("packageValue")) ||
                !payload.getOrDefault("prepayId", "").matches("[A-Za-z0-9_-]{1,64}") ||
                !payload.getOrDefault("nonceStr", "").matches("[A-Za-z0-9_-]{1,32}") ||
                !payload.getOrDefault("sign", "").matches("[A-Za-z0-9+/]{342}==") ||
                !payload.getOrDefault("timeStamp", "").matches("[0-9]{10,12}")) return false;
        // The pattern caps the stamp at 12 digits, so parsing cannot overflow; with now 1301, a
        // stamp of 1000 is 301 seconds off and fails.
        return Math.abs(now - Long.parseLong(payload.get("timeStamp"))) <= 300L;
    }
}
