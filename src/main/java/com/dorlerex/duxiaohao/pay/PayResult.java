/*
 * Copies three entries of a payment result map, under the keys resultStatus, result and memo, into
 * final fields when built; a key the map lacks leaves its field null, and toString prints status,
 * memo, then result.
 */
package com.dorlerex.duxiaohao.pay;

import java.util.Map;

/**
 * The outcome of one payment, read from the map that PayTask.payV2 returns.
 */
public class PayResult {
    private final String resultStatus;
    private final String result;
    private final String memo;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "resultStatus=" + resultStatus + ", memo=" + memo + ", result=" + result;
    }
}
