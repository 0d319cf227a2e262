// Stand-in for the WeChat SDK (sign-in and pay service): a response from WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public int errCode;
    public String errStr;

    public abstract int getType();
}
