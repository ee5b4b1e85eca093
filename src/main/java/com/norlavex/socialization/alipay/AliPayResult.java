package com.norlavex.socialization.alipay;

import java.util.Map;

/**
 * The map PayTask.payV2 returns; "resultStatus" is "9000" for a paid order.
 */
public class AliPayResult {
    private String resultStatus;

    public AliPayResult(Map<String, String> rawResult) {
        if (rawResult != null) {
            // A null map, or one without the key, leaves resultStatus null.
            resultStatus = rawResult.get("resultStatus");
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
