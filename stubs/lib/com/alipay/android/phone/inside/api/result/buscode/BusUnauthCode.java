// Stand-in for the Alipay Inside SDK (payment service): result codes of the bus-code unbind.
package com.alipay.android.phone.inside.api.result.buscode;

public enum BusUnauthCode {
    SUCCESS, FAILED
}
