/*
 * Submits a piece of clue text for an item identified by ID and reports the outcome to a listener.
 * doInBackground reads ID, Content, Token and DeviceNo from params in that order and sends them as
 * query pairs. With no network it builds a local Code 500 reply. onPostExecute stores the reply's
 * Code, and for failures shows toasts, stores the message, or opens login on 101.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

/**
 * 发布线索
 * */
public class SetClueTask extends BaseTask {

    /**
     * Receives "code" and, on most failures, "message"; success adds nothing.
     */
    public interface OnSetClueListener {

        void onSetClue(HashMap<String, Object> map);

    }

    private OnSetClueListener listener;

    private Context mContext;

    private String name = "/CMS/TCM/SetClue?";

    public SetClueTask(Context context) {
        super(context);

        mContext = context;
    }

    public void setListener(OnSetClueListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {

        String result = null;

        if (MyApplication.isNetworkAvailable(mContext)) {
            // All four params are cast to String, so the caller passes the ID as text.
            String ID = (String)params[0];
            String Content = (String)params[1];
            String Token = (String)params[2];
            String DeviceNo = (String)params[3];
            String Uri = "https://api.transit.example" + name;
            Uri = Uri.concat("ID=" + ID);
            // Only Content is encoded, since it is free text; the full class name is needed
            // because the local Uri variable hides android.net.Uri.
            Uri = Uri.concat("&Content=" + android.net.Uri.encode(Content));
            Uri = Uri.concat("&Token=" + Token);
            Uri = Uri.concat("&DeviceNo=" + DeviceNo);
            result = Utils.getSSL(Uri);
        } else {
            // Offline: a synthetic 500 reply with the fixed network message goes through the same
            // parsing.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Code", 500);
                jsonObject.put("Message", "请检查网络");
            } catch (JSONException e) {

                e.printStackTrace();
            }
            result = jsonObject.toString();
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {

        HashMap<String, Object> map = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(result);
            int Code = jsonObject.optInt("Code");
            map.put("code", Code);
            // A 200 reply needs no data; the caller checks "code" alone.
            if (Code == 200) {
            } else if (Code == 500) {
                String Message = jsonObject.getString("Message");
                // The fixed offline text is toasted only; other 500 messages are stored without a
                // toast.
                if (Message.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    map.put("message", Message);
                }
            } else if (Code == 101) {
                String Message = jsonObject.getString("Message");
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", Message);
                // On 101 the expiry toast is shown, the message stored, and the login screen
                // opened.
                MyApplication.jumpLogin(mContext);
            } else {
                // Codes not matched above, including 0 from a missing Code, toast the server
                // message and store it.
                String Message = jsonObject.getString("Message");
                ToastUtils.showToast(mContext, Message);
                map.put("message", Message);
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }

        // The callback runs even when parsing threw, with a possibly incomplete map.
        listener.onSetClue(map);

    }

}
