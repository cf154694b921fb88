/*
 * Routes app payment requests either to the WeChat handler or to an Alipay flow, and replies
 * through the Result callback with a status string. A request needs a well-formed requestId. While
 * one payment is in flight, the busy flag makes any further request get "busy". Alipay order
 * strings are checked against the request and PaymentOrderPolicy before PayTask runs on a single
 * background thread, and the reply is posted back on the UI thread, where busy is cleared. close()
 * sets closed so late completions are dropped, then shuts down the WeChat handler and the
 * executor.
 */
package dev.local.advancedenglish;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NativePayments {
    interface Result { void complete(String requestId, String status); }
    private final Activity activity; private final WechatPayments wechat;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * busy and closed are shared by pay, both completion callbacks and close; the Alipay path
     * clears busy inside runOnUiThread rather than on the executor thread.
     */
    private boolean busy, closed;
    NativePayments(Activity activity) { this.activity = activity; wechat = new WechatPayments(activity); }
    void pay(JSONObject request, Result result) {
        final String requestId = request.optString("requestId");
        if (!PaymentOrderPolicy.requestId(requestId)) return; // Requests without a valid id get no reply.
        if (busy || closed) { result.complete(requestId, "busy"); return; }
        if ("wechat".equals(request.optString("channel"))) {
            busy = true;
            // busy is cleared even after close, but the reply is then suppressed.
            wechat.pay(request, (id, status) -> { busy = false; if (!closed) result.complete(id, status); });
            return;
        }
        final String orderInfo;
        try {
            final String orderId = request.getString("orderId"); final JSONObject payment = request.getJSONObject("payment");
            if (!"alipay".equals(request.getString("channel")) || !PaymentOrderPolicy.requestId(orderId)
                || !"alipay".equals(payment.getString("provider")) || !PaymentOrderPolicy.APP_ID.equals(payment.getString("appId")))
                throw new IllegalArgumentException();
            orderInfo = payment.getString("orderInfo");
            // Example: total_amount 12.50 passes the check below, while 12345.00 (five integer
            // digits) and 12.5 (one decimal) fail and end as "invalid".
            final Map<String, String> orderValues = PaymentOrderPolicy.parameters(orderInfo); final JSONObject content = new JSONObject(orderValues.get("biz_content"));
            // The order content must match the requested order and the expected field formats.
            if (!orderId.equals(content.getString("out_trade_no")) || !"QUICK_MSECURITY_PAY".equals(content.getString("product_code"))
                || !content.getString("seller_id").matches("2088[0-9]{12}") || !content.getString("total_amount").matches("[0-9]{1,4}\\.[0-9]{2}")
                || !content.getString("time_expire").matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}")) throw new IllegalArgumentException();
        } catch (Exception ignored) { result.complete(requestId, "invalid"); return; }
        busy = true;
        executor.execute(() -> {
            String status;
            try { Map<String, String> payment = new PayTask(activity).payV2(orderInfo, true);
                String code = payment == null ? "" : payment.get("resultStatus");
                // A null result map gives an empty code, and any code other than the four listed
                // maps to failed; 8000 and 6004 both map to pending.
                status = "6001".equals(code) ? "cancelled" : "9000".equals(code) ? "returned" : ("8000".equals(code) || "6004".equals(code)) ? "pending" : "failed";
            } catch (Exception ignored) { status = "failed"; }
            // The reply is also dropped when the activity is finishing, but busy is still reset.
            final String finalStatus = status; activity.runOnUiThread(() -> { busy = false; if (!closed && !activity.isFinishing()) result.complete(requestId, finalStatus); });
        });
    }
    void close() { closed = true; wechat.close(); executor.shutdown(); }
}
