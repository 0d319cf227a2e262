// Stand-in for the Alipay Inside SDK (payment service): the result of an action.
package com.alipay.android.phone.inside.api.result;

public class OperationResult {

    private final Object code;

    public OperationResult(Object code) {
        this.code = code;
    }

    public Object getCode() {
        return code;
    }

    public String toJsonString() {
        return "{\"code\":\"" + code + "\"}";
    }
}
