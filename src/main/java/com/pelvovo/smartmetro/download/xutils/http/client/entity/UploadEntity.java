/*
 * Lets an upload body accept a handler that receives its progress updates.
 */
package com.pelvovo.smartmetro.download.xutils.http.client.entity;

import com.pelvovo.smartmetro.download.xutils.http.callback.RequestCallBackHandler;

public interface UploadEntity {

    public void setCallBackHandler(RequestCallBackHandler callBackHandler);
}
