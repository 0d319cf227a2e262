/*
 * Keeps one waiting dialog for the whole app in a static field. show reuses it when the context
 * matches and otherwise dismisses the old one and builds a new one for the new context. dismiss
 * closes it if it is showing but keeps the instance.
 */
package com.pelvovo.smartmetro.dialogs;

import android.content.Context;

import com.pelvovo.smartmetro.R;

public class WaitingDialogManager {

    private static WaitingDialog dialog;

    public static void show(Context context){
        if (dialog==null){
            dialog = new WaitingDialog(context, R.style.callDialogTheme);
            dialog.show();
        }else {
            // A dialog is tied to the context it was built with, which is why a different context
            // leads to a rebuild.
            if (dialog.getContext().equals(context)){
                if (!dialog.isShowing()){
                    dialog.show();
                }
            }else {
                if (dialog.isShowing()){
                    dialog.dismiss();
                }
                dialog = new WaitingDialog(context, R.style.callDialogTheme);
                if (!dialog.isShowing()){
                    dialog.show();
                }
            }
        }
    }

    public static void dismiss(){
        if (dialog!=null&&dialog.isShowing()){
            dialog.dismiss();
        }
    }
}
