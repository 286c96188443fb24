// Stand-in for Alipay's PayTask (billing, not rebuilt): no payment is made, so every order is
// answered unpaid (status 6001) unless a test's own call sets another status.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests only: the status the next answers carry (9000 paid, 8000 pending, 6001 unpaid). */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    public String pay(String orderInfo, boolean showLoading) {
        System.out.println("PayTask.pay " + orderInfo);
        String memo = resultStatus.equals("9000") ? "paid"
                : resultStatus.equals("8000") ? "pending" : "not paid";
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={}";
    }
}
