/*
 * Callback reporting a request's completion code and its upload progress.
 */
package com.pelvovo.smartmetro.http;

public interface IHttpCallback {
    public void onComplete(int code, int requestid, Object reason);

    public void onUpdate(int uploaded, int total, int type);

}
