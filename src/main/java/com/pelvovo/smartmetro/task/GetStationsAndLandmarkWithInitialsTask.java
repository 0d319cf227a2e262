/*
 * Searches stations and landmarks by a type and a query string, and returns the results grouped by
 * key to a listener. doInBackground URL-encodes both values into the query and also posts them as
 * parameters. When offline, it substitutes a local Code 500 reply. onPostExecute turns the Data
 * array into a list of groups, each holding a list of landmark maps, and then always invokes the
 * listener.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;
import android.net.Uri;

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

public class GetStationsAndLandmarkWithInitialsTask extends BaseTask {

    private OnGetStationsAndLandmarkWithInitialsListener listener;
    private String name = "/SWMS/SSIM/GetStationsAndLandmarkWithInitials?";
    private Context mContext;

    public GetStationsAndLandmarkWithInitialsTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnGetStationsAndLandmarkWithInitialsListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... args) {
        String jsonStr = null;
        if (MyApplication.isNetworkAvailable(mContext)) {
            // args[0] is the type and args[1] is the query, and both must be Strings.
            String type = (String) args[0];
            String query = (String) args[1];
            String uri = "https://api.transit-service.example" + name;
            // Uri.encode escapes spaces and non-ASCII text, so a query such as "a b" is appended
            // as "a%20b".
            uri = uri.concat("type=" + Uri.encode(type));
            uri = uri.concat("&query=" + Uri.encode(query));


            // parameter
            String urlStr = uri;
            // The POST parameters carry the same values unencoded.
            List<NameValuePair> params = CreateParams("type", type, "query", query);

            //得到JSON数据
            jsonStr = Utils.getSSLPost(urlStr, params);

        } else {
            // The offline reply has the server's shape, so the 500 branch below shows the network
            // toast.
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
            // "code" is stored before parsing the data, so it survives even if a later step
            // throws.
            resultMap.put("code", code);

            if (code == 200) {
                // On success, Data is an array rather than an object. Each element is one group
                // with a "Key" and a "Landmarks" array.
                JSONArray dataList = rootObj.optJSONArray("Data");

                for (int i=0; i<dataList.length(); i++) {
                    HashMap<String, Object> mapObject = new HashMap<>();
                    // getJSONObject, getString and getJSONArray throw when a field is missing or
                    // has the wrong type. One bad group therefore aborts the whole parse, and
                    // "list" is never stored.
                    JSONObject dataObject = dataList.getJSONObject(i);
                    // 获取第一层key
                    String key = dataObject.getString("Key");
                    mapObject.put("key", key);
                    // 获取第二层key及参数内容
                    JSONArray landmarkList = dataObject.getJSONArray("Landmarks");
                    List<HashMap<String, Object>> landmarkMapList = new ArrayList<>();
                    // For example, a group {Key:"A", Landmarks:[two items]} becomes one map with
                    // key "A" and a landmarkList of two maps.
                    for (int j=0; j<landmarkList.length(); j++) {
                        JSONObject landmarkObject = landmarkList.getJSONObject(j);
                        HashMap<String, Object> landmarkMap = new HashMap<>();
                        // get keeps each value's JSON type instead of converting it to a string,
                        // so callers must cast the values themselves.
                        landmarkMap.put("count", landmarkObject.get("Count"));
                        landmarkMap.put("initials", landmarkObject.get("Initials"));
                        landmarkMap.put("landmarkName", landmarkObject.get("LandmarkName"));
                        landmarkMap.put("lineNos", landmarkObject.get("LineNos"));
                        landmarkMap.put("outboundName", landmarkObject.get("OutboundName"));
                        landmarkMap.put("stationId", landmarkObject.get("StationId"));
                        landmarkMap.put("stationName", landmarkObject.get("StationName"));
                        landmarkMap.put("type", landmarkObject.get("Type"));
                        landmarkMapList.add(landmarkMap);
                    }
                    mapObject.put("landmarkList", landmarkMapList);
                    list.add(mapObject);
                }

            } else if (code == 500) {
                String msg = rootObj.getString("Message");
                // The offline message shows only a toast; other 500 messages are handed on in
                // "message".
                if (msg.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    resultMap.put("message", msg);
                }

            } else if (code == 101) {
                String message = rootObj.getString("Message");
                // Code 101 shows the login-again toast and then routes to the login screen through
                // MyApplication.jumpLogin.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                resultMap.put("message", message);
                MyApplication.jumpLogin(mContext);

            } else {
                String message = rootObj.getString("Message");
                ToastUtils.showToast(mContext, message);
                resultMap.put("message", message);
            }
            // "list" holds the groups on success and is empty for every other code.
            resultMap.put("list",list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The listener also runs after a JSONException, receiving whatever entries were stored
        // before it.
        listener.onGetStationsAndLandmarkWithInitials(resultMap);
    }

    public interface OnGetStationsAndLandmarkWithInitialsListener {
        void onGetStationsAndLandmarkWithInitials(HashMap<String, Object> map);
    }
}
