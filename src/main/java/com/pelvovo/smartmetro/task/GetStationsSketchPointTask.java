/*
 * Requests the station points for the sketch map with a POST and passes them to a listener as a
 * map holding the code and a list of points. When offline, doInBackground builds a Code 500
 * response locally, and onPostExecute shows a toast for it. For code 101 it also sends the user to
 * the login screen.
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

/***
 * 获取站点略缩图
 */
public class GetStationsSketchPointTask extends BaseTask {

    public GetStationsSketchPointTask(Context context) {
        super(context);
        this.mContext = context;
    }

    private Context mContext;
    /**
     * The index=1 query parameter is fixed in the path, and CreateParams() adds no extra body
     * fields.
     */
    private String name = "/SWMS/SSIM/GetStationsSketchPoint?index=1";
    private OnStationsSketchPointListener listener;


    public void setListener(OnStationsSketchPointListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... arg0) {
        String result;
        if (!MyApplication.isNetworkAvailable(mContext)) {
            // 则提示
            JSONObject mJSONObject = new JSONObject();
            try {
                mJSONObject.put("Code", 500);
                mJSONObject.put("Message", "请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = mJSONObject.toString();
            return result;
        }
        String temp_url = "https://app.transit-service.example" + name;
        result = Utils.getSSLPost(temp_url, CreateParams());
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            JSONObject root = new JSONObject(result);
            int code = root.optInt("Code");
            List<HashMap<String, Object>> list = new ArrayList<>();
            map.put("code", code);
            if (code == 200) {
                JSONArray array = root.optJSONArray("Data");
                // X, Y and LineNOs are kept as the strings received, with LineNOs stored under
                // "lineNos". optString gives an empty string for a missing field instead of
                // throwing.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject temp = array.optJSONObject(i);
                    String id = temp.optString("ID");
                    String name = temp.optString("Name");
                    String x = temp.optString("X");
                    String y = temp.optString("Y");
                    String LineNOs = temp.optString("LineNOs");
                    HashMap<String, Object> obj = new HashMap<>();
                    obj.put("id", id);
                    obj.put("name", name);
                    obj.put("x", x);
                    obj.put("y", y);
                    obj.put("lineNos", LineNOs);
                    list.add(obj);
                }
            } else if (code == 500) {
                String temp = root.getString("Message");
                // Unlike the other tasks, this one stores the message for every 500, including the
                // offline one.
                if (temp.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                }
                map.put("message", temp);
            } else if (code == 101) {
                String message = root.getString("Message");
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", message);
                MyApplication.jumpLogin(mContext);
            } else {
                String message = root.getString("Message");
                ToastUtils.showToast(mContext, message);
                map.put("message", message);
            }
            // "list" is set for every code and stays empty unless the code was 200, so callers can
            // read it without a null check. A JSONException skips this line.
            map.put("list", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The listener is called even after a JSONException, when the map may hold only the code
        // or be empty. setListener must be called before execute.
        listener.onStationsSketchPoint(map); // 返回结果
    }

    /***
     * 获取站点略缩图监听器
     */
    public interface OnStationsSketchPointListener {
        void onStationsSketchPoint(HashMap<String, Object> map);
    }
}
