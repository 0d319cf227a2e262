package com.pelvovo.smartmetro.download.xutils.http.callback;

import com.pelvovo.smartmetro.download.xutils.exception.HttpException;
import com.pelvovo.smartmetro.download.xutils.http.ResponseInfo;

/**
 * Hears a request on the main thread: start, progress (at most once per rate milliseconds),
 * then success or failure.
 */
public abstract class RequestCallBack<T> {
    private int rate = 1000;

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void onStart() {
    }

    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
