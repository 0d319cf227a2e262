// Stand-in for the WeChat SDK (sign-in and pay service): a request to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public abstract int getType();
}
