/*
 * Shows a call prompt with two dial options, each opening the phone dialer with its number filled
 * in, and a cancel button that closes the prompt. The constructor inflates the layout, wires all
 * three click listeners and labels both options. It then hides any option whose number is empty,
 * together with the divider image.
 */
package com.pelvovo.smartmetro.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;

public class CallDialog extends Dialog{
    private TextView callButton;
    private TextView numberTextView;
    private TextView cancelButton;
    private String contactNumber;
    private String tel;
    private Context mContext;
    private ImageView lineImage;

    /**
     * Both numbers must be non-null because the constructor calls equals on them; pass an empty
     * string to hide an option.
     */
    public CallDialog(Context context, int themeResId, String contactNumber,String tel) {
        super(context, themeResId);
        setContentView(R.layout.call_dialog);
        this.contactNumber=contactNumber;
        this.tel = tel;
        this.mContext = context;
        callButton = findViewById(R.id.telText);
        cancelButton = findViewById(R.id.cancelButton);
        numberTextView = findViewById(R.id.contactNumberText);
        lineImage = findViewById(R.id.lineImage);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //用intent启动拨打电话
                Uri uri = Uri.parse("tel:"+tel);
                // ACTION_DIAL only opens the dialer with the number filled in, so the user still
                // places the call; it is started from the context given to the constructor.
                Intent intent = new Intent(Intent.ACTION_DIAL,uri);
                mContext.startActivity(intent);
            }
        });
        numberTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("tel:"+contactNumber);
                Intent intent = new Intent(Intent.ACTION_DIAL,uri);
                mContext.startActivity(intent);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        callButton.setText("拨打电话 "+tel);
        numberTextView.setText("拨打电话 "+contactNumber);
        // Either empty number hides the shared divider, so when one option is left no separator
        // shows.
        if (contactNumber.equals("")){
            numberTextView.setVisibility(View.GONE);
            lineImage.setVisibility(View.GONE);
        }
        if (tel.equals("")){
            callButton.setVisibility(View.GONE);
            lineImage.setVisibility(View.GONE);
        }
    }
}
