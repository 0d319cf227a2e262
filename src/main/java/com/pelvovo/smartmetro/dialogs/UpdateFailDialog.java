/*
 * Reuses the update prompt layout to report a failed update by replacing the title and both text
 * lines with a network error message. Its confirm area ends the whole process with System.exit(0).
 * Touches outside and back presses are ignored, so the confirm area is the only way out.
 */
package com.pelvovo.smartmetro.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;

public class UpdateFailDialog extends Dialog {//自定义dialog

    private TextView tv_update_version;//更新版本，文字
    private TextView tv_update_size;//更新大小，文字
    private TextView tv_dialog_title;
    private LinearLayout layout_confirm;//确认按钮
    public UpdateFailDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.update_hint_dialog);
        tv_update_version=(TextView)findViewById(R.id.tv_update_version);
        tv_update_size=(TextView)findViewById(R.id.tv_update_size);
        tv_dialog_title = findViewById(R.id.tv_dialog_title);
        tv_dialog_title.setText("更新失败");
        tv_update_version.setText("检测到网络异常");
        tv_update_size.setText("请关闭程序后重新开启更新应用");
        setCanceledOnTouchOutside(false);
        layout_confirm = (LinearLayout)findViewById(R.id.layout_confirm);
        layout_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.exit(0);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Consuming a back press whose repeat count is zero keeps the dialog from being cancelled;
        // held-key repeats fall through to the default handling.
        if(keyCode==KeyEvent.KEYCODE_BACK&& event.getRepeatCount()==0){
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }
}
