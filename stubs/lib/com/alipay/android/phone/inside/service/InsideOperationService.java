// Stand-in for the Alipay Inside SDK (payment service): no Alipay is reachable, so every action fails (BusUnauthCode.FAILED).
package com.alipay.android.phone.inside.service;

import android.content.Context;

import com.alipay.android.phone.inside.api.result.OperationResult;
import com.alipay.android.phone.inside.api.result.buscode.BusUnauthCode;

public class InsideOperationService {

    private static final InsideOperationService INSTANCE = new InsideOperationService();

    public static InsideOperationService getInstance() {
        return INSTANCE;
    }

    public OperationResult startAction(Context context, Object model) throws RunInMainThreadException {
        return new OperationResult(BusUnauthCode.FAILED);
    }

    public static class RunInMainThreadException extends Exception {
    }
}
