/*
 * Stand-in for the Alipay SDK's PayTask, whose client reaches a payment service that no machine here
 * may reach. No payment is made: every order answers unpaid (resultStatus 4000), unless a test's own
 * call to answerNext gives the status of the next payment.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class PayTask {
    private static final AtomicReference<String> nextStatus = new AtomicReference<>();

    public PayTask(Activity activity) {
    }

    /** For tests only: the resultStatus that the next payV2 returns, once. */
    public static void answerNext(String resultStatus) {
        nextStatus.set(resultStatus);
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status = nextStatus.getAndSet(null);
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", status == null ? "4000" : status);
        answer.put("result", "");
        answer.put("memo", status == null ? "stand-in: no payment service, order not paid" : "stand-in: status set by a test");
        return answer;
    }
}
