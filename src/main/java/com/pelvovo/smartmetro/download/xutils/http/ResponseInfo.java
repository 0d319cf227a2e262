package com.pelvovo.smartmetro.download.xutils.http;

/**
 * What a finished request gives: its result (for a download, the file).
 */
public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
