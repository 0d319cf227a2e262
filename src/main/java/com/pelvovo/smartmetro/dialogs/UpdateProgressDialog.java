/*
 * Shows the progress of an update and starts the downloads itself. The constructor builds a target
 * folder under the app's data directory and requests one file for each entry in list_version,
 * tagging each request with its list index. Progress values arrive later through updateProgress,
 * and a value of 100 switches the text to the unzip stage. The back key behaves as in the hint
 * dialog: two presses within two seconds exit.
 */
package com.pelvovo.smartmetro.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.download.XHttpDownload;

import java.util.HashMap;
import java.util.List;

public class UpdateProgressDialog extends Dialog {//自定义dialog

    private ProgressBar pb_update;//更新进度条
    private Context context;
    private TextView tv_update_progress;
    public UpdateProgressDialog(Context context, int theme, List<HashMap<String,Object>> list_version) {
        super(context, theme);
        setContentView(R.layout.update_progress_dialog);
        this.context = context;
        pb_update = (ProgressBar) findViewById(R.id.pb_update);
        tv_update_progress = findViewById(R.id.tv_update_progress);
        setCanceledOnTouchOutside(false);
        String Path = Environment.getDataDirectory().getPath();
        // The folder must end with a slash because the download code appends the file name
        // directly to it.
        Path = Path + "/data/" + context.getPackageName() + "/SmartMetro/";
        new XHttpDownload();
        for (int i = 0; i < list_version.size(); i++) {
            String name = (String) list_version.get(i).get("filesVersion");//下载zip文件名
            // Dropping the last four characters gives the version sent in the request; index i is
            // passed as the number so that reports from each file can be told apart.
            String version = name.substring(0,name.length()-4);//文件版本名
            XHttpDownload.downloadUpdate(context,version,Path,name,i);
        }
    }
    public void updateProgress(int progress) {
        // Only exactly 100 fills the bar and changes the text; any other value is passed to the
        // bar as it is.
        if(progress==100){
            pb_update.setProgress(100);
            tv_update_progress.setText("正在解压，精彩即将呈现");
        }else{
            tv_update_progress.setText("正在下载，请耐心等待！");
            pb_update.setProgress(progress);
        }
    }
    private long mExitTime;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode==KeyEvent.KEYCODE_BACK&& event.getRepeatCount()==0){
            if((System.currentTimeMillis()-mExitTime)>2000){
                Toast.makeText(context,"再按一次退出程序",Toast.LENGTH_SHORT).show();
                mExitTime=System.currentTimeMillis();
            }else {
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }
}
