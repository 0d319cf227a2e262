/*
 * Loads the detail of a single order comment by ID and passes its fields to a listener in a map.
 * doInBackground appends the ID to a GET URL, or builds a Code 500 JSON reply when the network is
 * unavailable. onPostExecute maps a code 200 "Data" object to id, content, sendUser and time.
 * Non-200 codes produce toasts, a login redirect or a "message" entry. The listener is called
 * after every parse attempt.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class GetOrderCommentTask extends BaseTask {
    private String name = "/ESS/CM/GetOrderComment?";
    private Context mContext;
    private GetOrderComment listener;

    public GetOrderCommentTask(Context context) {
        super(context);
        mContext = context;
    }

    public void setListener(GetOrderComment listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String result;
        if (MyApplication.isNetworkAvailable(mContext)) {
            // The only expected parameter is the comment ID as a String, sent as ?ID=<id>.
            String id = (String) params[0];
            String uri = "https://app.transit.example" + name;

            uri = uri.concat("ID=" + id);

            result = Utils.getSSL(uri);
        } else {
            // A local reply with the same shape as a server error, so the code 500 branch below
            // handles it.
            JSONObject obj = new JSONObject();
            try {
                obj.put("Code", 500);
                obj.put("Message", "请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = obj.toString();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Every value put here is a String except "code", which is an int; the four detail keys
        // appear only when the code is 200.
        HashMap<String, Object> newsDetailMap = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("Code");

            newsDetailMap.put("code", code);
            if (code == 200) {
                JSONObject obj = jsonObject.optJSONObject("Data");
                String id = obj.optString("ID");
                String content = obj.optString("Content");
                String sendUser = obj.optString("SendUser");
                String time = obj.optString("Time");

                newsDetailMap.put("id", id);
                newsDetailMap.put("content", content);
                newsDetailMap.put("sendUser", sendUser);
                newsDetailMap.put("time", time);
            } else if (code == 500) {
                String alertMsg = jsonObject.getString("Message");
                // Matching the locally generated offline text means only a toast is shown and no
                // "message" key is added.
                if (alertMsg.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    newsDetailMap.put("message", alertMsg);
                }

            } else if (code == 101) {
                String alertMsg = jsonObject.getString("Message");
                // On code 101 the server's message goes into the map, but the toast uses a fixed
                // login-expired text before jumping to login.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                newsDetailMap.put("message", alertMsg);
                MyApplication.jumpLogin(mContext);
            } else {
                String alertMsg = jsonObject.getString("Message");
                ToastUtils.showToast(mContext, alertMsg);
                newsDetailMap.put("message", alertMsg);
            }
        } catch (JSONException e) {
            // A malformed reply is only logged; the listener then receives an empty map, or one
            // holding just "code".
            e.printStackTrace();
        }
        // The interface method is named onGetGoodComment, and callers implement that name.
        listener.onGetGoodComment(newsDetailMap);
    }

    public interface GetOrderComment {
        void onGetGoodComment(HashMap<String, Object> map);
    }
}
