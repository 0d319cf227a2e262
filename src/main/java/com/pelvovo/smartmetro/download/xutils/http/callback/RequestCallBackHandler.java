/*
 * Receives progress as total and current counts plus a force-update flag, and returns a boolean.
 */
package com.pelvovo.smartmetro.download.xutils.http.callback;

public interface RequestCallBackHandler {

    public boolean updateProgress(long total, long current, boolean forceUpdateUI);

}
