/*
 * Stand-in for the Alipay Android SDK's com.alipay.sdk.app.PayTask (billing), which is not served
 * here. It charges nothing: pay answers unpaid (resultStatus 6001) unless a test has set the
 * answer with setAnswer.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static volatile String answer = "resultStatus={6001};memo={用户取消};result={}";

    public PayTask(Activity activity) {
    }

    /** For tests: the string every later pay call returns. */
    public static void setAnswer(String result) {
        answer = result;
    }

    /**
     * Both arguments are ignored here, unlike Alipay's PayTask, which pays with orderInfo.
     */
    public String pay(String orderInfo, boolean showLoading) {
        return answer;
    }
}
