/*
 * Downloads an update archive over HTTP into a folder, unzips it there, deletes the archive and
 * reports each step to the hosting TabTopActivity through sendMsg(number, value). While loading,
 * value is the bytes received so far; after the transfer it is the total, and -1 then marks a
 * finished unzip. A number of -1 marks a failure. The context passed in must be that activity,
 * since every callback casts it.
 */
package com.pelvovo.smartmetro.download;

import android.content.Context;

import com.pelvovo.smartmetro.download.xutils.HttpUtils;
import com.pelvovo.smartmetro.download.xutils.exception.HttpException;
import com.pelvovo.smartmetro.download.xutils.http.ResponseInfo;
import com.pelvovo.smartmetro.download.xutils.http.callback.RequestCallBack;
import com.pelvovo.smartmetro.mainactivity.TabTopActivity;
import com.pelvovo.smartmetro.util.ZipHelper;

import java.io.File;
import java.io.IOException;

public class XHttpDownload {

    //下载链接前缀
    public static String pre_url = "http://update.example:10047/update/DownloadFile?Version=";
    /**
     * Holds the total from the most recent loading callback of any download, shared by all
     * requests.
     */
    public static long i_total ;

    public static void downloadUpdate(final Context context, String uri, final String path, final String name, final int number) {
        HttpUtils http = new HttpUtils();
        RequestCallBack<File> requestCallBack = new RequestCallBack<File>() {
            private long fileTotal;

            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                i_total = total;
                // fileTotal keeps this request's last reported total, so onSuccess can report the
                // full size.
                fileTotal = total;
                int i = (int) ((current * 100) / total);
                ((TabTopActivity)context).sendMsg(number,current);
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                ((TabTopActivity)context).sendMsg(number,fileTotal);
                File file = new File(path + name);//删除文件夹中的压缩文件
                try {
                    ZipHelper.upZipFile(file, path);//解压文件夹
                    file.delete();
                    ((TabTopActivity)context).sendMsg(number,-1L);
                } catch (IOException e) {
                    e.printStackTrace();
                    ((TabTopActivity)context).sendMsg(-1,-1L);
                }

            }

            @Override
            public void onFailure(HttpException e, String s) {
                // When the library says the file is already complete, the existing file is deleted
                // and the same download restarts with the same arguments; if no such file exists,
                // nothing is reported.
                if(s.equals("maybe the file has downloaded completely")){//事先存在了相同的文件目录
                    File f = new File(path + name);
                    if (f.exists()) {
                        f.delete();
                        downloadUpdate(context, uri, path, name, number);
                    }
                }else{
                    ((TabTopActivity)context).sendMsg(-1,-1L);
                }

            }
        };
        requestCallBack.setRate(400);
        http.download(pre_url + uri + ".zip&DeviceType=android", path + name, true, false, requestCallBack);

    }

}
