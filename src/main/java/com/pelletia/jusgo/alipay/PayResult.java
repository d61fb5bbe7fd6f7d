/*
 * Extracts resultStatus from a raw Alipay result by splitting on ';' and taking the text between
 * the first '{' and the last '}' of that item. For example, resultStatus={9000} gives 9000.
 */
package com.pelletia.jusgo.alipay;

/**
 * 支付宝支付结果，原文如 resultStatus={9000};memo={...};result={...}
 */
public class PayResult {

    private String resultStatus;

    public PayResult(String rawResult) {
        for (String item : rawResult.split(";")) {
            if (item.startsWith("resultStatus=")) {
                resultStatus = item.substring(item.indexOf('{') + 1, item.lastIndexOf('}'));
            }
        }
    }

    /**
     * Null when no item starts with resultStatus=.
     */
    public String getResultStatus() {
        return resultStatus;
    }
}
