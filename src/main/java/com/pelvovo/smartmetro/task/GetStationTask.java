/*
 * Loads one station's details, including its lines and exits, and passes them to a listener as a
 * single map. doInBackground posts the station ID with Utils.getSSLPost, or returns a local Code
 * 500 reply when offline. onPostExecute reads the top-level fields, then builds two lists of
 * id/name maps. The listener is called unconditionally, so it must be set before execution.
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

import org.apache.http.NameValuePair;

public class GetStationTask extends BaseTask {

    private OnGetStationListener listener;
    private String name = "/SWMS/SSIM/GetStation?";
    private Context mContext;

    public GetStationTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnGetStationListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... args) {
        String jsonStr = null;
        if (MyApplication.isNetworkAvailable(mContext)) {
            // args[0] must be the station ID as a String. For example, "12" produces
            // ".../GetStation?ID=12".
            String id = (String) args[0];
            String uri = "https://api.transit-service.example" + name;
            uri = uri.concat("ID=" + id);


            // parameter
            String urlStr = uri;
            // The ID is also sent as a POST parameter, alongside the URL query.
            List<NameValuePair> params = CreateParams("ID", id);

            //得到JSON数据
            jsonStr = Utils.getSSLPost(urlStr, params);

        } else {
            // This local reply uses Code 500 with the offline message, which onPostExecute turns
            // into a toast.
            JSONObject jsonNetError = new JSONObject();
            try {
                jsonNetError.put("Code", 500);
                jsonNetError.put("Message", "请检查网络");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return jsonNetError.toString();
        }
        return jsonStr;
    }

    @Override
    protected void onPostExecute(String result) {
        HashMap<String, Object> resultMap = new HashMap<>();
        JSONObject rootObj = null;
        try {
            rootObj = new JSONObject(result);
            int code = rootObj.optInt("Code");
            // Both lists start empty and are stored under "lineList" and "exitList" on every
            // branch that finishes parsing.
            List<HashMap<String, Object>> lineList = new ArrayList<>();
            List<HashMap<String, Object>> exitList = new ArrayList<>();
            // "code" goes in first so callers can tell success from error.
            resultMap.put("code", code);

            if (code == 200) {


                // The station's own fields sit at the top level of the map, next to "code", and
                // are all kept as strings.
                JSONObject dataObj = rootObj.optJSONObject("Data");
                String id = dataObj.optString("ID");
                String flag = dataObj.optString("Flag");
                String name = dataObj.optString("Name");
                String x = dataObj.optString("X");
                String y = dataObj.optString("Y");
                String coordType = dataObj.optString("CoordType");

                resultMap.put("id", id);

                resultMap.put("name", name);
                resultMap.put("flag", flag);

                resultMap.put("x", x);
                resultMap.put("y", y);
                resultMap.put("coordType", coordType);


                // Each line entry becomes a map with only id and name; any other fields in the
                // entry are dropped.
                JSONArray LineList = dataObj.optJSONArray("LineList");
                for (int i = 0; i < LineList.length(); i++) {

                    JSONObject oneJSON = LineList.optJSONObject(i);

                    String id1 = oneJSON.optString("ID");

                    String name1 = oneJSON.optString("Name");

                    HashMap<String, Object> oneMap = new HashMap<>();
                    oneMap.put("id", id1);
                    oneMap.put("name", name1);

                    lineList.add(oneMap);
                }
                JSONArray ExitList = dataObj.optJSONArray("ExitList");
                // ExitList may be absent: the null check in the condition ends the loop at once
                // and leaves exitList empty.
                for (int i = 0; ExitList != null && i < ExitList.length(); i++) {

                    JSONObject oneJSON = ExitList.optJSONObject(i);

                    String id1 = oneJSON.optString("ID");

                    String name1 = oneJSON.optString("Name");

                    HashMap<String, Object> oneMap = new HashMap<>();
                    oneMap.put("id", id1);
                    oneMap.put("name", name1);

                    exitList.add(oneMap);

                }

            } else if (code == 500) {
                String msg = rootObj.getString("Message");
                // The offline text triggers only a toast; any other 500 message is passed to the
                // listener as "message".
                if (msg.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    resultMap.put("message", msg);
                }

            } else if (code == 101) {
                String message = rootObj.getString("Message");
                // Code 101 shows the login-again toast, keeps the server message and opens the
                // login screen.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                resultMap.put("message", message);
                MyApplication.jumpLogin(mContext);

            } else {
                // For unrecognised codes, the server message is both shown as a toast and returned
                // in "message".
                String message = rootObj.getString("Message");
                ToastUtils.showToast(mContext, message);
                resultMap.put("message", message);
            }
            // These entries are skipped if a JSONException aborted parsing, so callers should
            // allow for them to be missing.
            resultMap.put("lineList", lineList);
            resultMap.put("exitList", exitList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The callback fires on every path, including after a parse failure.
        listener.onGetStation(resultMap);
    }

    public interface OnGetStationListener {
        void onGetStation(HashMap<String, Object> map);
    }
}
