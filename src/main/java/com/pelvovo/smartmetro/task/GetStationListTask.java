/*
 * Loads the stations of one line for a given coordinate type and passes them to a listener as a
 * map. When the network is available, doInBackground posts both arguments with Utils.getSSLPost;
 * otherwise it returns a locally built Code 500 reply. onPostExecute parses that string, fills a
 * result map according to the code, and always calls the listener, which must therefore be set
 * first.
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

public class GetStationListTask extends BaseTask {

    private OnGetStationListListener listener;
    private String name = "/SWMS/SSIM/GetStationList?";
    private Context mContext;

    public GetStationListTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnGetStationListListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... args) {
        String jsonStr = null;
        if (MyApplication.isNetworkAvailable(mContext)) {
            // The arguments are positional: args[0] is the coordinate type and args[1] is the line
            // ID, and both must be Strings.
            String coordType = (String) args[0];
            String lineId = (String) args[1];

            String uri = "https://api.transit-service.example" + name;

            // The values are appended unencoded. For example, "1" and "2" produce
            // ".../GetStationList?CoordType=1&LineID=2".
            uri = uri.concat("CoordType=" + coordType);
            uri = uri.concat("&LineID=" + lineId);


            // parameter
            String urlStr = uri;
            // The same pair of values is also sent as POST parameters.
            List<NameValuePair> params = CreateParams("CoordType", coordType, "LineID", lineId);

            //得到JSON数据
            jsonStr = Utils.getSSLPost(urlStr, params);

        } else {
            // The offline branch imitates a server 500 reply, so the UI path below shows the
            // network toast.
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
            List<HashMap<String, Object>> list = new ArrayList<>();
            // "code" is recorded first so callers can branch on it even when no data follows.
            resultMap.put("code", code);

            if (code == 200) {

                JSONObject dataObj = rootObj.optJSONObject("Data");
                // Count is kept as a String here, not parsed to a number.
                String count = dataObj.optString("Count");

                resultMap.put("count", count);


                JSONArray StationList = dataObj.optJSONArray("StationList");
                // One map per station, holding id, flag, name and the x/y coordinates as strings.
                for (int i = 0; i < StationList.length(); i++) {

                    JSONObject oneJSON = StationList.optJSONObject(i);

                    String id = oneJSON.optString("ID");
                    String flag = oneJSON.optString("Flag");
                    String name = oneJSON.optString("Name");
                    String x = oneJSON.optString("X");
                    String y = oneJSON.optString("Y");
                    String coordType1 = oneJSON.optString("CoordType");

                    HashMap<String, Object> oneMap = new HashMap<>();
                    oneMap.put("id", id);
                    oneMap.put("flag", flag);
                    oneMap.put("name", name);
                    oneMap.put("x", x);
                    oneMap.put("y", y);
                    oneMap.put("flag", flag);

                    list.add(oneMap);
                }


            } else if (code == 500) {
                String msg = rootObj.getString("Message");
                // When the message equals the offline text, only a toast is shown; other 500
                // messages are forwarded in "message".
                if (msg.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    resultMap.put("message", msg);
                }

            } else if (code == 101) {
                String message = rootObj.getString("Message");
                // Code 101 shows the login-again toast and then calls MyApplication.jumpLogin.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                resultMap.put("message", message);
                MyApplication.jumpLogin(mContext);

            } else {
                String message = rootObj.getString("Message");
                ToastUtils.showToast(mContext, message);
                resultMap.put("message", message);
            }
            // The list is empty for every code except 200.
            resultMap.put("list",list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The listener is called even when parsing failed, in which case the map may be empty.
        listener.onGetStationList(resultMap);
    }

    public interface OnGetStationListListener {
        void onGetStationList(HashMap<String, Object> map);
    }
}
