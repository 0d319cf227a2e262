/*
 * A horizontal progress dialog with a fixed message and a maximum of 100, so callers set progress
 * as a percentage of the download.
 */
package com.pelvovo.smartmetro.customview;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress of an app update download, 0 to 100.
 */
public class DownloadProgressDialog extends ProgressDialog {

    public DownloadProgressDialog(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setMax(100);
        setMessage("正在下载");
    }
}
