/*
 * Validation helpers: requestId accepts lowercase hex strings in UUID layout. parameters splits an
 * Alipay order string into decoded key-value pairs and requires fixed app, method, signing,
 * charset and version fields.
 */
package dev.local.advancedenglish;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/** Validates payment request ids and Alipay order strings. */
final class PaymentOrderPolicy {
    static final String APP_ID = "YOUR_ALIPAY_APP_ID";

    static boolean requestId(String value) {
        return value != null && value.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
    }

    static Map<String, String> parameters(String orderInfo) throws Exception {
        if (orderInfo == null || orderInfo.length() < 100 || orderInfo.length() > 6500) throw new IllegalArgumentException();
        Map<String, String> values = new LinkedHashMap<>();
        // The -1 limit keeps trailing empty items, so a trailing & yields an item without = and
        // fails. Keys that repeat or don't match the lowercase pattern fail too.
        for (String item : orderInfo.split("&", -1)) {
            String[] parts = item.split("=", 2); if (parts.length != 2) throw new IllegalArgumentException();
            String key = URLDecoder.decode(parts[0], "UTF-8"), value = URLDecoder.decode(parts[1], "UTF-8");
            if (!key.matches("[a-z][a-z0-9_]*") || values.containsKey(key)) throw new IllegalArgumentException();
            values.put(key, value);
        }
        // sign must be 342 Base64 characters followed by ==; a missing sign falls back to an empty
        // string, which fails the match.
        if (!APP_ID.equals(values.get("app_id")) || !"alipay.trade.app.pay".equals(values.get("method"))
            || !"RSA2".equals(values.get("sign_type")) || !"utf-8".equalsIgnoreCase(values.get("charset"))
            || !"1.0".equals(values.get("version")) || !values.getOrDefault("sign", "").matches("[A-Za-z0-9+/]{342}==")
            || !values.containsKey("biz_content")) throw new IllegalArgumentException();
        return values;
    }
}
