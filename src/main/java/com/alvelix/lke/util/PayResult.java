/*
 * Pulls resultStatus out of the raw string; the getter stays null until parse runs, or if the
 * prefix is missing.
 */
package com.alvelix.lke.util;

/**
 * 支付结果: "resultStatus={…};memo={…};result={…}"
 */
public class PayResult {

    private String rawResult;
    private String resultStatus;

    public PayResult(String rawResult) {
        this.rawResult = rawResult;
    }

    public void parse() {
        String prefix = "resultStatus={";
        int start = rawResult.indexOf(prefix);
        if (start > -1) {
            start += prefix.length();
            // Takes text up to the next brace; with none, substring throws.
            resultStatus = rawResult.substring(start, rawResult.indexOf("}", start));
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
