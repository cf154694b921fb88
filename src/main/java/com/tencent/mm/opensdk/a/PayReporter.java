/*
 * Accepts batches of f items and either queues them in a bounded shared list or hands a snapshot
 * straight to a two-thread executor. On the send path, each item's b() JSON becomes one entry of a
 * JSON array, which is form-encoded with a key and POSTed to the report endpoint. The reports list
 * is the only shared state, and every access to it synchronizes on the list itself. Each send
 * stage returns null or false instead of throwing, so failures end in a log line and the batch is
 * dropped.
 */
package com.tencent.mm.opensdk.a;

import com.tencent.mm.opensdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支付事件上报：排队或立即批量发送到上报接口。
 */
public final class PayReporter implements a {
    static final String ENDPOINT = "https://log.wechatpay.cn/mmpayendpointreport/opensdkreport";
    /**
     * Cap on queued items; when an add overflows it, the oldest entries are discarded first.
     */
    static final int MAX_QUEUE = 200;
    private static final String TAG = "MicroMsg.SDK.PayReport";
    private static final String KEY_ID = "YOUR_REPORT_KEY_ID";
    final List<f> reports = new ArrayList<>();
    /**
     * Two worker threads, built through c; further tasks wait in the pool's queue instead of
     * running in parallel.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, new c(this));

    @Override
    public final void a(List<f> list, boolean sendNow) {
        // A null or empty list is ignored without logging.
        if (list != null && !list.isEmpty()) {
            try {
                if (sendNow) {
                    // Snapshot, so later changes the caller makes to its list cannot reach the
                    // background task.
                    final List<f> copy = new ArrayList<>(list);
                    executor.execute(new d(this, copy));
                } else {
                    synchronized (reports) {
                        reports.addAll(list);
                        // Trims from the front so the newest items survive, e.g. 190 queued plus
                        // 25 added gives 215, index 0 is removed 15 times, and 200 remain.
                        while (reports.size() > MAX_QUEUE) {
                            reports.remove(0);
                        }
                    }
                }
            } catch (Throwable th) {
                // A rejected task or any other failure drops this whole batch with only a warning.
                Log.w(TAG, "report drop: " + th.getMessage());
            }
        }
    }

    @Override
    public final void flush() {
        try {
            // Only schedules task e and returns at once; nothing is sent on the caller's thread.
            executor.execute(new e(this));
        } catch (Throwable th) {
            Log.w(TAG, "flush drop: " + th.getMessage());
        }
    }

    /** Takes everything queued so far and sends it in one batch; used by the flush task. */
    static void sendQueued(PayReporter reporter) {
        List<f> pending;
        // Copying and clearing under the same lock means an item added concurrently either joins
        // this batch or waits for the next one, never both; the network call runs after the lock
        // is released.
        synchronized (reporter.reports) {
            if (reporter.reports.isEmpty()) {
                return;
            }
            pending = new ArrayList<>(reporter.reports);
            reporter.reports.clear();
        }
        send(pending);
    }

    static void send(List<f> list) {
        // Each stage returns null when there is nothing worth sending, so an all-empty batch makes
        // no request.
        String eventsJson = buildEventsJson(list);
        if (eventsJson == null) {
            return;
        }
        String body = buildBody(eventsJson);
        if (body == null) {
            return;
        }
        postReport(body);
    }

    private static boolean postReport(String payload) {
        HttpURLConnection connection = null;
        OutputStream output = null;
        try {
            URL url = new URL(ENDPOINT);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Content-Length is the byte count of the exact array written below.
            byte[] bytes = payload.getBytes("UTF-8");
            connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            output = connection.getOutputStream();
            output.write(bytes);
            output.flush();
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            // The response body is read to the end and closed on both success and error;
            // getErrorStream can return null, which drain accepts.
            drain(ok ? connection.getInputStream() : connection.getErrorStream());
            if (!ok) {
                Log.w(TAG, "report http code=" + code);
            }
            return ok;
        } catch (IOException e) {
            Log.w(TAG, "report io ex: " + e.getMessage());
            return false;
        } catch (Throwable th) {
            Log.w(TAG, "report ex: " + th.getMessage());
            return false;
        } finally {
            // Output is closed before disconnecting, and each close is guarded so one failure
            // cannot skip the other.
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable e) {
                    // ignore
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Produces "keyid=<encoded key>&events=<encoded JSON>", so characters such as '[' and '"' in
     * the JSON become percent escapes; returns null only if encoding throws.
     */
    private static String buildBody(String eventsJson) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("keyid=").append(URLEncoder.encode(KEY_ID, "UTF-8"));
            sb.append("&events=").append(URLEncoder.encode(eventsJson, "UTF-8"));
            return sb.toString();
        } catch (Throwable th) {
            Log.w(TAG, "buildBody fail: " + th.getMessage());
            return null;
        }
    }

    /**
     * Null items and items whose b() returns null are skipped, e.g. [null, x, y] where y.b() is
     * null yields a one-element array.
     */
    private static String buildEventsJson(List<f> list) {
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                f item = list.get(i);
                if (item != null) {
                    JSONObject event = item.b();
                    if (event != null) {
                        array.put(event);
                    }
                }
            }
            if (array.length() == 0) {
                return null;
            }
            return array.toString();
        } catch (Throwable th) {
            Log.w(TAG, "buildEventsJson fail: " + th.getMessage());
            return null;
        }
    }

    /**
     * Reads in 512-byte chunks and discards the data; the stream is closed in finally even if
     * reading fails.
     */
    private static void drain(InputStream input) {
        if (input == null) {
            return;
        }
        try {
            byte[] buf = new byte[512];
            while (input.read(buf) != -1) {
                // read fully then close
            }
        } catch (Throwable e) {
            // ignore
        } finally {
            try {
                input.close();
            } catch (Throwable e) {
                // ignore
            }
        }
    }
}
