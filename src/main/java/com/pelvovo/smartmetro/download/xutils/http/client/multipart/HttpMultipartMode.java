/*
 * Two modes for multipart output: strict or browser compatible.
 */
package com.pelvovo.smartmetro.download.xutils.http.client.multipart;

public enum HttpMultipartMode {
    STRICT,
    BROWSER_COMPATIBLE
}
