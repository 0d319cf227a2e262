/*
 * Builds the follow-up request from an HTTP response, for handling redirects.
 */
package com.pelvovo.smartmetro.download.xutils.http.callback;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public interface HttpRedirectHandler {

    public HttpRequestBase getDirectRequest(HttpResponse response);

}
