/*
 * Tests paying from the page side: each test hands a JSON request to the bridge's pay method with
 * the page token, waits for the xzd:payment event the activity dispatches back, and reads it as
 * the last script; other tests call the order policies directly. The pay SDK's answer comes from
 * PayTask's static resultStatus, which payV2 copies into every result; answer sets it by
 * reflection and the @After hook puts it back to 4000. Bad orders, another channel, malformed ids,
 * a wrong token and a second payment in flight each get their own answer or none.
 */
package dev.local.advancedenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alipay.sdk.app.PayTask;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Paying from the pages through the bridge, and the order rules the payments rest on. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    private static final String REQUEST = "0f8e2a6c-3b1d-4e5f-9a7b-1c2d3e4f5a6b";
    private static final String ORDER = "a1b2c3d4-e5f6-4a7b-8c9d-0e1f2a3b4c5d";
    /**
     * 344 characters ending in "==". The rules test refuses the same sign shortened by one
     * character, and also a 99-character prefix of it.
     */
    private static final String SIGN = "A".repeat(342) + "==";
    private final MainActivity activity = Harness.launch(120);

    /**
     * The field is static, so a status set in one test would otherwise reach the next one.
     */
    @After public void unpaid() throws Exception { answer("4000"); }

    /** Sets the pay SDK stand-in's answer, from test code alone. */
    private static void answer(String resultStatus) throws Exception {
        Field status = PayTask.class.getDeclaredField("resultStatus");
        status.setAccessible(true);
        status.set(null, resultStatus);
    }

    private static String orderInfo(String sellerId, String extra) throws Exception {
        String content = new JSONObject().put("out_trade_no", ORDER).put("product_code", "QUICK_MSECURITY_PAY")
            .put("seller_id", sellerId).put("total_amount", "19.90").put("time_expire", "2026-12-17 10:30:00").toString();
        // The sign always comes last and extra sits just before it, so a test can slip a parameter
        // into an otherwise valid order.
        return "app_id=YOUR_ALIPAY_APP_ID&method=alipay.trade.app.pay&charset=utf-8&sign_type=RSA2&version=1.0"
            + "&biz_content=" + URLEncoder.encode(content, StandardCharsets.UTF_8) + extra + "&sign=" + URLEncoder.encode(SIGN, StandardCharsets.UTF_8);
    }

    private static JSONObject alipay(String requestId, String orderInfo) throws Exception {
        return new JSONObject().put("requestId", requestId).put("orderId", ORDER).put("channel", "alipay")
            .put("payment", new JSONObject().put("provider", "alipay").put("appId", "YOUR_ALIPAY_APP_ID").put("orderInfo", orderInfo));
    }

    private String pay(JSONObject request) throws Exception {
        Harness.bridge(activity).pay(Harness.token(activity), request.toString());
        // The payment event may arrive after pay returns, so this polls the last script rather
        // than reading it at once.
        Harness.await(() -> Harness.lastScript(activity).contains("xzd:payment"));
        return Harness.lastScript(activity);
    }

    @Test public void paysWithAlipayThroughTheBridge() throws Exception {
        // PayTask answers 4000 unless a test changes it, and 4000 maps to failed, so even this
        // valid order ends as failed.
        assertEquals("window.dispatchEvent(new CustomEvent('xzd:payment',{detail:{requestId:\"" + REQUEST
            + "\",status:\"failed\"}}))", pay(alipay(REQUEST, orderInfo("2088123456789012", ""))));
    }

    @Test public void mapsEachResultStatus() throws Exception {
        // Pairs of SDK resultStatus and the status the page sees; 8000 and 6004 both map to
        // pending.
        String[][] cases = {{"9000", "returned"}, {"6001", "cancelled"}, {"8000", "pending"}, {"6004", "pending"}, {"4000", "failed"}};
        for (String[] c : cases) {
            answer(c[0]);
            // An empty script makes lastScript empty, so the next pay waits for its own event
            // instead of matching the previous one.
            Harness.web(activity).evaluateJavascript("", null);
            assertTrue(c[0], pay(alipay(REQUEST, orderInfo("2088123456789012", ""))).contains("status:\"" + c[1] + "\""));
        }
    }

    @Test public void refusesWhatIsNotAValidOrderOrComesTooSoon() throws Exception {
        // Only the seller id differs from the valid order, and that alone makes it invalid.
        assertTrue(pay(alipay(REQUEST, orderInfo("2099123456789012", ""))).contains("invalid"));
        Harness.web(activity).evaluateJavascript("", null);
        // A second method parameter makes the order invalid even though it repeats the same value.
        assertTrue(pay(alipay(REQUEST, orderInfo("2088123456789012", "&method=alipay.trade.app.pay"))).contains("invalid"));
        Harness.web(activity).evaluateJavascript("", null);
        // A wechat request with no payment object answers unavailable, not invalid.
        assertTrue(pay(new JSONObject().put("requestId", REQUEST).put("orderId", ORDER).put("channel", "wechat")).contains("unavailable"));

        Harness.web(activity).evaluateJavascript("", null);
        Harness.bridge(activity).pay(Harness.token(activity), alipay("not-a-request-id", orderInfo("2088123456789012", "")).toString());
        Harness.bridge(activity).pay("another page", alipay(REQUEST, orderInfo("2088123456789012", "")).toString());
        // A request id outside the accepted form and a token from another page both get no event
        // at all, so the script stays empty.
        assertEquals("", Harness.lastScript(activity));

        String second = ORDER;
        // Sent without waiting, so this payment is still in flight when the next one comes.
        Harness.bridge(activity).pay(Harness.token(activity), alipay(REQUEST, orderInfo("2088123456789012", "")).toString());
        // ORDER serves as a second well-formed request id, and the busy answer carries that id,
        // not the one in flight.
        assertTrue(pay(alipay(second, orderInfo("2088123456789012", ""))).contains("{requestId:\"" + second + "\",status:\"busy\"}"));
    }

    @Test public void wechatOpensTheReplyEntry() {
        Intent reply = new Intent().setClassName(activity, "dev.local.advancedenglish.wxapi.WXPayEntryActivity");
        // The WXPayEntryActivity name resolves to an alias whose target is WechatPayEntry.
        assertEquals(WechatPayEntry.class.getName(), activity.getPackageManager().resolveActivity(reply, 0).activityInfo.targetActivity);
        // Given the bare reply intent, the entry is already finishing once setup returns.
        assertTrue(Robolectric.buildActivity(WechatPayEntry.class, reply).setup().get().isFinishing());
    }

    @Test public void orderInfoRules() throws Exception {
        String valid = orderInfo("2088123456789012", "");
        assertEquals("alipay.trade.app.pay", PaymentOrderPolicy.parameters(valid).get("method"));
        // Refused in turn: an empty trailing parameter, a repeated charset, a sign one character
        // short, a 99-character prefix, a 6500-character memo, and a lone short sign.
        String[] refused = {valid + "&", valid + "&charset=utf-8", valid.replace("AA%3D", "A%3D"),
            valid.substring(0, 99), valid + "&memo=" + "m".repeat(6500), "sign=" + SIGN.substring(0, 99)};
        for (String orderInfo : refused) {
            try {
                PaymentOrderPolicy.parameters(orderInfo);
                throw new AssertionError(orderInfo);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
        // Request ids are case-sensitive: the uppercase form of a valid id is refused.
        assertFalse(PaymentOrderPolicy.requestId(REQUEST.toUpperCase()));
    }

    @Test public void wechatPaymentRules() {
        assertTrue(WechatPaymentPolicy.configured("wx0123456789abcdef", "1900000109", "dev.local.advancedenglish", "a".repeat(64)));
        // All-zero digits are refused even though the id has the same shape as the accepted one.
        assertFalse(WechatPaymentPolicy.configured("wx0000000000000000", "1900000109", "dev.local.advancedenglish", "a".repeat(64)));
        assertFalse(WechatPaymentPolicy.configured("wx0123456789ABCDEF", "1900000109", "dev.local.advancedenglish", "a".repeat(64)));
        // A 7-digit partner id is refused where the 10-digit one passes.
        assertFalse(WechatPaymentPolicy.configured("wx0123456789abcdef", "1900109", "dev.local.advancedenglish", "a".repeat(64)));
        assertFalse(WechatPaymentPolicy.configured("wx0123456789abcdef", "1900000109", "advancedenglish", "a".repeat(64)));
        assertFalse(WechatPaymentPolicy.configured("", "", "", ""));

        Map<String, String> payload = new HashMap<>();
        payload.put("provider", "wechat"); payload.put("appId", "wx0123456789abcdef"); payload.put("partnerId", "1900000109");
        payload.put("prepayId", "wx2026121610302"); payload.put("packageValue", "Sign=WXPay"); payload.put("nonceStr", "n0nce");
        payload.put("sign", SIGN); payload.put("timeStamp", "1797417000");
        // The payload's timeStamp is 1797417000. A current time of 1797417300 (300 seconds later)
        // and 1797416700 (300 seconds earlier) both pass, while 1797417301 (301 seconds later)
        // fails.
        assertTrue(WechatPaymentPolicy.valid(payload, "wx0123456789abcdef", "1900000109", 1797417300L));
        assertTrue(WechatPaymentPolicy.valid(payload, "wx0123456789abcdef", "1900000109", 1797416700L));
        assertFalse(WechatPaymentPolicy.valid(payload, "wx0123456789abcdef", "1900000109", 1797417301L));
        // The partner id must match the configured one.
        assertFalse(WechatPaymentPolicy.valid(payload, "wx0123456789abcdef", "1900000110", 1797417000L));
        payload.remove("nonceStr");
        // Every field is required: dropping nonceStr alone makes the payload invalid.
        assertFalse(WechatPaymentPolicy.valid(payload, "wx0123456789abcdef", "1900000109", 1797417000L));
    }
}
