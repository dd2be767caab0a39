/*
 * Copies resultStatus and result out of the SDK map at construction; a null map, or a missing key,
 * leaves the matching field null.
 */
package com.mirito.szsports.bean;

import java.util.Map;

/**
 * Result of a payment, read from the map the payment SDK returns.
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult != null) {
            resultStatus = rawResult.get("resultStatus");
            result = rawResult.get("result");
        }
    }

    public String getResult() {
        return result;
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
