// Stand-in for the Alipay payment SDK (payment service): no Alipay account exists and every payment comes back unpaid (6001, cancelled).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={};result={}";
    }

    public boolean checkAccountIfExist() {
        return false;
    }
}
