/*
 * Fetches one page of redirect entries from the GetHot endpoint and hands them to an
 * OnGetHotListener as a map. doInBackground builds a GET query from four positional params. When
 * MyApplication reports no network, it instead builds a synthetic Code 500 reply carrying the
 * offline message, so both paths go through the same parser. onPostExecute turns Code 200 into
 * lastId, hasElse and a list of entries; other codes give toasts and/or a message, and 101 also
 * sends the user to login. setListener has to be called before the task finishes, because
 * onPostExecute calls the listener with no check.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONArray;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetHotTask extends BaseTask {

    private Context mContext;
    private OnGetHotListener listener;
    /**
     * The path already ends in '?', so the first query pair (Count) is appended without a leading
     * '&'.
     */
    private String name = "/ESS/GIM/GetHot?";

    public GetHotTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnGetHotListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String result;
        if(MyApplication.isNetworkAvailable(mContext)) {
            // params must be, in order, Integer count, Integer lastId, String token and String
            // device number; any other type at one of these indexes throws ClassCastException.
            Integer count = (Integer) params[0];
            Integer lastId = (Integer) params[1];
            String token = (String) params[2];
            String DeviceNo = (String) params[3];

            // Example: count 10, lastId 0, token t and device d give the path
            // /ESS/GIM/GetHot?Count=10&LastId=0&Token=t&DeviceNo=d.
            String uri = "https://metro.example" + name;
            uri = uri.concat("Count=" + count);
            uri = uri.concat("&LastId=" + lastId);
            uri = uri.concat("&Token=" + token);
            uri = uri.concat("&DeviceNo=" + DeviceNo);
            result = Utils.getSSL(uri);
        }else{
            // The synthetic reply uses the same Code and Message keys as a server reply.
            // onPostExecute matches this exact message text and only shows it as a toast.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Code", 500);
                jsonObject.put("Message","请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = jsonObject.toString();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // The map is created outside the try, so the listener still gets it, perhaps only partly
        // filled, when parsing throws JSONException.
        HashMap<String, Object> map = new HashMap<>();
        try {
            JSONObject object = new JSONObject(result);

            int code = object.optInt("Code");
            // Stored under "list" for every code that parses, so non-200 replies come back with an
            // empty list.
            List<HashMap<String, Object>> list = new ArrayList<>();

            map.put("code", code);
            if (code == 200) {
                JSONObject data = object.optJSONObject("Data");
                // lastId and hasElse are passed back so the caller can ask for the following page.
                int lastId = data.optInt("LastId");
                map.put("lastId", lastId);
                Boolean hasElse = data.optBoolean("HasElse");
                map.put("hasElse", hasElse);

                JSONArray array = data.optJSONArray("AppRedirects");
                // The null check in the loop condition turns a missing AppRedirects array into an
                // empty list.
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject oneJSON = array.optJSONObject(i);
                    String Name = oneJSON.optString("Name");
                    String Desc = oneJSON.optString("Desc");
                    String Ext = oneJSON.optString("Ext");
                    String intro = oneJSON.optString("intro");
                    String Photo = oneJSON.optString("Photo");
                    // The JSON fields JumpType and JumpJson are stored under the map keys
                    // redirectType and redirectDeal.
                    String RedirectType = oneJSON.optString("JumpType");
                    String RedirectDeal = oneJSON.optString("JumpJson");
                    HashMap<String, Object> oneMap = new HashMap<>();
                    oneMap.put("name", Name);
                    oneMap.put("desc", Desc);
                    oneMap.put("ext", Ext);
                    oneMap.put("photo",Photo );
                    oneMap.put("redirectType", RedirectType);
                    oneMap.put("redirectDeal", RedirectDeal);
                    oneMap.put("intro",intro);
                    list.add(oneMap);
                }
            } else if (code == 500) {
                // getString is used here rather than optString, so a 500 reply without Message
                // throws, and the map then holds only code.
                String msg = object.getString("Message");
                // The offline message is only toasted and adds no message key; any other 500
                // message goes to the caller without a toast.
                if (msg.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    map.put("message", msg);
                }
            } else if (code == 101) {
                String message = object.getString("Message");
                // Code 101 toasts a fixed text instead of the server message, still forwards the
                // server message, and then calls MyApplication.jumpLogin.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", message);
                MyApplication.jumpLogin(mContext);
            } else {
                String message = object.getString("Message");
                ToastUtils.showToast(mContext, message);
                map.put("message", message);
            }
            map.put("list", list);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        listener.onGetHot(map);
    }

    /**
     * The keys present in the map depend on the code, as filled in by onPostExecute.
     */
    public interface OnGetHotListener {
        void onGetHot(HashMap<String, Object> map);
    }
}
