/*
 * Tells the user that a newer version is available and how large the update is. The confirm tap is
 * handed to a caller-supplied listener, which decides what happens next. Touching outside does not
 * close it; pressing back twice within two seconds ends the process, while a single press only
 * shows a toast.
 */
package com.pelvovo.smartmetro.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.R;

import java.util.HashMap;
import java.util.List;

public class UpdateHintDialog extends Dialog implements View.OnClickListener {//自定义dialog

    private TextView tv_update_version;//更新版本，文字
    private TextView tv_update_size;//更新大小，文字
    private UpdateHintDialogListen listener;
    private Context context;
    private LinearLayout layout_confirm;//确认按钮
    /**
     * The version shown comes from the last map in list_version, so the list must be non-empty and
     * its filesVersion entry a string of at least four characters; the last four are cut off, so a
     * nine-character value keeps its first five.
     */
    public UpdateHintDialog(Context context, int theme, List<HashMap<String,Object>> list_version, String size, UpdateHintDialogListen listener) {
        super(context, theme);
        this.listener = listener;
        this.context = context;
        final String version = (String) list_version.get(list_version.size()-1).get("filesVersion");
        String dialog_version = version.substring(0,version.length()-4);
        setContentView(R.layout.update_hint_dialog);
        tv_update_version=(TextView)findViewById(R.id.tv_update_version);
        tv_update_size=(TextView)findViewById(R.id.tv_update_size);
        tv_update_version.setText("当前有新的版本 V"+dialog_version+" 可供更新");
        tv_update_size.setText("更新大小为 "+size);
        setCanceledOnTouchOutside(false);
        layout_confirm = (LinearLayout)findViewById(R.id.layout_confirm);
        layout_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The listener must be non-null, since every confirm tap is forwarded to it.
        listener.onClick(v);
    }

    public interface UpdateHintDialogListen{
        public void onClick(View view);
    }
    private long mExitTime;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode==KeyEvent.KEYCODE_BACK&& event.getRepeatCount()==0){
            // mExitTime starts at zero, so the first press always lands in the toast branch; a
            // second press within 2000 ms exits.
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
