/*
 * Fetches a single shop comment by ID and gives it to a listener as a flat map. doInBackground
 * issues a GET with the ID, or creates a local Code 500 reply when offline. On 200, onPostExecute
 * copies ID, Content, SendUser and Time from Data into top-level keys; otherwise it records or
 * toasts the message according to the code. Unlike the list-fetching tasks, no "list" key is ever
 * set.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class GetShopCommentTask extends BaseTask {
    private Context mContext;
    private OnGetShopComment listener;
    private String name = "/ESS/CM/GetShopComment?";
    public GetShopCommentTask(Context mContext) {
        super(mContext);
        this.mContext = mContext;
    }

    public void setListener(OnGetShopComment listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String result;
        if(MyApplication.isNetworkAvailable(mContext)){
            // Only params[0], a String ID, is read; the URI becomes the path followed by "ID=" and
            // that value.
            String id = (String)params[0];
            String uri = "https://app.metro.example" + name;
            uri = uri.concat("ID=" + id);
            result = Utils.getSSL(uri);
        }else{
            JSONObject object = new JSONObject();
            try {
                object.put("Code", 500);
                object.put("Message", "请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = object.toString();
        }
        return result;
    }
    @Override
    protected void onPostExecute(String result) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        JSONObject object;
        try {
            // An unparsable result leaves the map empty; a failure after Code is read leaves only
            // "code".
            object = new JSONObject(result);
            int code = object.optInt("Code");
            map.put("code", code);
            if(code == 200){
                // Data's fields go straight into the result map next to "code", so a successful
                // reply yields exactly the keys code, id, content, sendUser and time.
                JSONObject dataObject = object.optJSONObject("Data");
                String id = dataObject.optString("ID");
                String content = dataObject.optString("Content");
                String sendUser = dataObject.optString("SendUser");
                String time = dataObject.optString("Time");
                map.put("id", id);
                map.put("content", content);
                map.put("sendUser", sendUser);
                map.put("time", time);
            }else if(code == 500){
                String msg = object.getString("Message");
                // The offline placeholder uses this exact text, so a local network failure toasts
                // and omits "message", while other 500 texts are kept.
                if(msg.equals("请检查网络")){
                    ToastUtils.showToast(mContext, "请检查网络");
                }else{
                    map.put("message", msg);
                }
            }else if(code == 101){
                String message = object.getString("Message");
                // Code 101 shows a fixed toast, stores the server's message, and then calls
                // MyApplication.jumpLogin.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", message);
                MyApplication.jumpLogin(mContext);
            }else{
                // Any unlisted code toasts the server's text and also passes it on under
                // "message".
                String message = object.getString("Message");
                ToastUtils.showToast(mContext, message);
                map.put("message", message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Called for every run, including after a JSONException, so the listener must be set
        // before the task finishes.
        listener.onGetShopComment(map);
    }

    public interface OnGetShopComment{
        public void onGetShopComment(HashMap<String, Object> result);
    }
}
