// Stand-in for the Alipay Inside SDK (payment service): the request to unbind the Alipay bus code.
package com.alipay.android.phone.inside.api.model.buscode;

public class BusUnauthModel {

    private String aliUserId;
    private String authToken;

    public void setAliUserId(String aliUserId) {
        this.aliUserId = aliUserId;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
